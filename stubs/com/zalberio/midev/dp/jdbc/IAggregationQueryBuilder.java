// Stand-in for the host framework: builds a database's SQL for an aggregating search.
package com.zalberio.midev.dp.jdbc;

import com.zalberio.midev.data.CursorProperties;
import com.zalberio.midev.data.ITableMetadata;
import com.zalberio.midev.dp.sql.support.internal.BoundParameter;
import com.zalberio.midev.dp.sql.support.internal.SQLFragment;
import com.zalberio.midev.language.aggregation.AggregatingSearch;

import java.util.Map;

public interface IAggregationQueryBuilder {
    SQLFragment<BoundParameter> buildQuery(Map<IJDBCTableDefinition, String> tableDefinitions, ITableMetadata tableMetadata,
            AggregatingSearch search, Map<CursorProperties, Object> cursorProperties);
}

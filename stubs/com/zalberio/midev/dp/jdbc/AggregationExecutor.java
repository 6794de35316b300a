// Stand-in for the host framework: runs the query its builder makes for an aggregating search.
package com.zalberio.midev.dp.jdbc;

import com.zalberio.midev.data.CursorProperties;
import com.zalberio.midev.data.ITableMetadata;
import com.zalberio.midev.dp.jdbc.core.JDBCUtilities;
import com.zalberio.midev.language.aggregation.AggregatingSearch;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Map;

public final class AggregationExecutor implements IAggregationExecutor {
    private final IAggregationQueryBuilder m_queryBuilder;

    public AggregationExecutor(IAggregationQueryBuilder queryBuilder) {
        m_queryBuilder = queryBuilder;
    }

    public ResultSet execute(Connection connection, Map<IJDBCTableDefinition, String> tableDefinitions, ITableMetadata tableMetadata,
            AggregatingSearch search, Map<CursorProperties, Object> cursorProperties) {
        return JDBCUtilities.executeSelect(connection, m_queryBuilder.buildQuery(tableDefinitions, tableMetadata, search, cursorProperties), false);
    }
}

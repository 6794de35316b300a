// Stand-in for the host framework: runs a filter search on JDBC tables.
package com.zalberio.midev.dp.jdbc;

import com.zalberio.midev.data.CursorProperties;
import com.zalberio.midev.data.ITableMetadata;
import com.zalberio.midev.language.filter.IFilter;
import com.zalberio.midev.language.filter.SelectList;
import com.zalberio.midev.util.OrderByDirection;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Map;

public interface IFilterExecutor {
    /** The tables map each definition to its alias (null for none). */
    ResultSet execute(Connection connection, Map<IJDBCTableDefinition, String> tableDefinitions, ITableMetadata tableMetadata, SelectList selectList,
            IFilter filter, String orderBy, OrderByDirection direction, Map<CursorProperties, Object> cursorProperties, Integer limit, Integer offset);
}

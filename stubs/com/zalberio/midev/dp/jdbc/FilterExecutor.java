// Stand-in for the host framework: runs filter searches. It dispatches each filter type to its
// own execute overload, which a database's subclass may override; each overload here renders
// the filter as a WHERE clause for the plain, unpaged base query.
package com.zalberio.midev.dp.jdbc;

import com.zalberio.midev.data.CursorProperties;
import com.zalberio.midev.data.ITableMetadata;
import com.zalberio.midev.dp.jdbc.core.JDBCUtilities;
import com.zalberio.midev.dp.jdbc.utils.JdbcDataAccessUtilities;
import com.zalberio.midev.dp.sql.support.internal.BoundParameter;
import com.zalberio.midev.dp.sql.support.internal.FilterToSQL;
import com.zalberio.midev.dp.sql.support.internal.SQLFragment;
import com.zalberio.midev.language.filter.DistanceFilter;
import com.zalberio.midev.language.filter.EnvelopeFilter;
import com.zalberio.midev.language.filter.GeometryFilter;
import com.zalberio.midev.language.filter.IFilter;
import com.zalberio.midev.language.filter.LogicalFilter;
import com.zalberio.midev.language.filter.NearestFilter;
import com.zalberio.midev.language.filter.SelectList;
import com.zalberio.midev.util.OrderByDirection;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FilterExecutor implements IFilterExecutor {
    protected final FilterToSQL m_filterToSql;

    public FilterExecutor(FilterToSQL filterToSQL) {
        m_filterToSql = filterToSQL;
    }

    public ResultSet execute(Connection connection, Map<IJDBCTableDefinition, String> tableDefinitions, ITableMetadata tableMetadata, SelectList selectList,
            IFilter filter, String orderBy, OrderByDirection direction, Map<CursorProperties, Object> cursorProperties, Integer limit, Integer offset) {
        if (filter instanceof LogicalFilter) {
            return execute(connection, tableDefinitions, tableMetadata, selectList, (LogicalFilter) filter, orderBy, direction, cursorProperties, limit, offset);
        }
        if (filter instanceof GeometryFilter) {
            return execute(connection, tableDefinitions, tableMetadata, selectList, (GeometryFilter) filter, orderBy, direction, cursorProperties, limit, offset);
        }
        if (filter instanceof EnvelopeFilter) {
            return execute(connection, tableDefinitions, tableMetadata, selectList, (EnvelopeFilter) filter, orderBy, direction, cursorProperties, limit, offset);
        }
        if (filter instanceof DistanceFilter) {
            return execute(connection, tableDefinitions, tableMetadata, selectList, (DistanceFilter) filter, orderBy, direction, cursorProperties, limit, offset);
        }
        if (filter instanceof NearestFilter) {
            return execute(connection, tableDefinitions, tableMetadata, selectList, (NearestFilter) filter, orderBy, direction, cursorProperties, limit, offset);
        }
        return execute(connection, tableDefinitions, tableMetadata, selectList, m_filterToSql.toSQL(filter, tableMetadata), orderBy, direction, cursorProperties, limit, offset);
    }

    public ResultSet execute(Connection connection, Map<IJDBCTableDefinition, String> tableDefinitions, ITableMetadata tableMetadata, SelectList selectList,
            LogicalFilter filter, String orderBy, OrderByDirection direction, Map<CursorProperties, Object> cursorProperties, Integer limit, Integer offset) {
        return execute(connection, tableDefinitions, tableMetadata, selectList, m_filterToSql.toSQL(filter, tableMetadata), orderBy, direction, cursorProperties, limit, offset);
    }

    public ResultSet execute(Connection connection, Map<IJDBCTableDefinition, String> tableDefinitions, ITableMetadata tableMetadata, SelectList selectList,
            GeometryFilter filter, String orderBy, OrderByDirection direction, Map<CursorProperties, Object> cursorProperties, Integer limit, Integer offset) {
        return execute(connection, tableDefinitions, tableMetadata, selectList, m_filterToSql.toSQL(filter, tableMetadata), orderBy, direction, cursorProperties, limit, offset);
    }

    public ResultSet execute(Connection connection, Map<IJDBCTableDefinition, String> tableDefinitions, ITableMetadata tableMetadata, SelectList selectList,
            EnvelopeFilter filter, String orderBy, OrderByDirection direction, Map<CursorProperties, Object> cursorProperties, Integer limit, Integer offset) {
        return execute(connection, tableDefinitions, tableMetadata, selectList, m_filterToSql.toSQL(filter, tableMetadata), orderBy, direction, cursorProperties, limit, offset);
    }

    public ResultSet execute(Connection connection, Map<IJDBCTableDefinition, String> tableDefinitions, ITableMetadata tableMetadata, SelectList selectList,
            DistanceFilter filter, String orderBy, OrderByDirection direction, Map<CursorProperties, Object> cursorProperties, Integer limit, Integer offset) {
        return execute(connection, tableDefinitions, tableMetadata, selectList, m_filterToSql.toSQL(filter, tableMetadata), orderBy, direction, cursorProperties, limit, offset);
    }

    public ResultSet execute(Connection connection, Map<IJDBCTableDefinition, String> tableDefinitions, ITableMetadata tableMetadata, SelectList selectList,
            NearestFilter filter, String orderBy, OrderByDirection direction, Map<CursorProperties, Object> cursorProperties, Integer limit, Integer offset) {
        return execute(connection, tableDefinitions, tableMetadata, selectList, m_filterToSql.toSQL(filter, tableMetadata), orderBy, direction, cursorProperties, limit, offset);
    }

    /** The unpaged base query: SELECT ... FROM ... [WHERE ...] [ORDER BY ...]. */
    public ResultSet execute(Connection connection, Map<IJDBCTableDefinition, String> tableDefinitions, ITableMetadata tableMetadata, SelectList selectList,
            SQLFragment<BoundParameter> whereClause, String orderBy, OrderByDirection direction, Map<CursorProperties, Object> cursorProperties,
            Integer limit, Integer offset) {
        SQLFragment.Builder<BoundParameter> query = new SQLFragment.Builder<>();
        query.append("SELECT ").append(m_filterToSql.toString(selectList, tableMetadata)).append(" FROM ").append(buildFromClause(tableDefinitions));
        if (whereClause != null) {
            query.append(" WHERE ").append(whereClause);
        }
        if (orderBy != null) {
            query.append(" ORDER BY ").append(orderBy);
        }
        return JDBCUtilities.executeSelect(connection, query.toSQLFragment(), false);
    }

    /** The tables, each with its alias, comma separated. */
    protected String buildFromClause(Map<IJDBCTableDefinition, String> tableDefinitions) {
        return JDBCUtilities.buildFromClause(tableDefinitions);
    }

    /** Each order item given the direction (ascending when none), unless it has one. */
    protected String constructOrderBy(SelectList selectList, String orderBy, OrderByDirection direction) {
        List<String> items = new ArrayList<>();
        for (String item : JdbcDataAccessUtilities.splitTopLevel(orderBy)) {
            boolean hasDirection = item.toUpperCase().matches("(?s).*\\s(ASC|DESC)");
            items.add(hasDirection ? item : item + ' ' + (direction == null ? OrderByDirection.ASCENDING : direction));
        }
        return String.join(", ", items);
    }
}

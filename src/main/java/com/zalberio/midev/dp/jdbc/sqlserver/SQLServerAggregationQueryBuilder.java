package com.zalberio.midev.dp.jdbc.sqlserver;

import com.zalberio.midev.data.CursorProperties;
import com.zalberio.midev.data.ITableMetadata;
import com.zalberio.midev.data.PageInfo;
import com.zalberio.midev.dp.jdbc.IAggregationQueryBuilder;
import com.zalberio.midev.dp.jdbc.IJDBCTableDefinition;
import com.zalberio.midev.dp.jdbc.core.JDBCUtilities;
import com.zalberio.midev.dp.sql.support.internal.BoundParameter;
import com.zalberio.midev.dp.sql.support.internal.SQLFragment;
import com.zalberio.midev.language.aggregation.AggregatingSearch;
import com.zalberio.midev.util.OrderByDirection;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Builds the T-SQL of an aggregating search: the grouped columns and aggregates, the filter as
 * WHERE, GROUP BY and ORDER BY, paged through SQLServerPaginationQueryBuilder when page info is
 * given.
 */
final class SQLServerAggregationQueryBuilder implements IAggregationQueryBuilder {

    private final SQLServerFilterToSQL m_filterToSQL;

    SQLServerAggregationQueryBuilder(final SQLServerFilterToSQL filterToSQL) {
        m_filterToSQL = filterToSQL;
    }

    @Override
    public SQLFragment<BoundParameter> buildQuery(final Map<IJDBCTableDefinition, String> tableDefinitions, final ITableMetadata tableMetadata,
            final AggregatingSearch search, final Map<CursorProperties, Object> cursorProperties) {
        final List<String> selectItems = new ArrayList<>();
        final List<String> groupItems = new ArrayList<>();
        // Each group attribute appears twice: as the bare column reference for GROUP BY, and
        // aliased to its quoted name in the select list so the result column carries the
        // attribute's name.
        for (final String attribute : search.getGroupBy()) {
            groupItems.add(m_filterToSQL.toColumnReference(attribute));
            selectItems.add(m_filterToSQL.toColumnReference(attribute) + " AS " + m_filterToSQL.quoteIdentifier(attribute));
        }
        for (final AggregatingSearch.Aggregate aggregate : search.getAggregates()) {
            selectItems.add(toSQL(aggregate) + " AS " + m_filterToSQL.quoteIdentifier(aggregate.getAlias()));
        }
        final String select = String.join(", ", selectItems);
        final String from = JDBCUtilities.buildFromClause(tableDefinitions);
        // Null, not an empty string, marks "no grouping"; both the paging call and the GROUP BY
        // append below test for null.
        final String groupBy = groupItems.isEmpty() ? null : String.join(", ", groupItems);
        // Without an order of its own, the groups are ordered by their columns, or by the first
        // aggregate when there is no grouping.
        String orderBy = search.getOrderBy();
        if (orderBy == null) {
            // The first aggregate's expression is repeated here rather than its alias. With
            // neither grouping nor aggregates, get(0) throws, so a search must have at least one
            // of them.
            orderBy = groupBy != null ? groupBy : toSQL(search.getAggregates().get(0));
        }
        final SQLFragment<BoundParameter> whereClause = m_filterToSQL.toSQL(search.getFilter(), tableMetadata);

        // With page info, the pagination builder gets the clauses separately and assembles the
        // statement itself, always in ascending order.
        if (PageInfo.getPageInfo(cursorProperties) != null) {
            return SQLServerPaginationQueryBuilder.buildQuery(select, from, orderBy, groupBy, OrderByDirection.ASCENDING, whereClause,
                    cursorProperties, null, null);
        }
        final SQLFragment.Builder<BoundParameter> builder = new SQLFragment.Builder<>();
        builder.append("SELECT ").append(select).append(" FROM ").append(from);
        // A null fragment means the search has no filter, so no WHERE is written.
        if (whereClause != null) {
            builder.append(" WHERE ").append(whereClause);
        }
        if (groupBy != null) {
            builder.append(" GROUP BY ").append(groupBy);
        }
        return builder.append(" ORDER BY ").append(orderBy).toSQLFragment();
    }

    /**
     * COUNT(*) for a count of rows, the envelope of a geometry column as WKB for MBR, else the
     * function of the column.
     */
    private String toSQL(final AggregatingSearch.Aggregate aggregate) {
        // An aggregate without an attribute counts rows, e.g. COUNT(*).
        if (aggregate.getAttribute() == null) {
            return aggregate.getFunction().name() + "(*)";
        }
        final String column = m_filterToSQL.toColumnReference(aggregate.getAttribute());
        if (aggregate.getFunction() == AggregatingSearch.Function.MBR) {
            // The envelope is returned as WKB, as other geometry columns are read, e.g.
            // geometry::EnvelopeAggregate(col).STAsBinary().
            return "geometry::EnvelopeAggregate(" + column + ").STAsBinary()";
        }
        // The enum name is used verbatim, e.g. SUM(col), so each function name must also be a
        // T-SQL aggregate.
        return aggregate.getFunction().name() + '(' + column + ')';
    }
}

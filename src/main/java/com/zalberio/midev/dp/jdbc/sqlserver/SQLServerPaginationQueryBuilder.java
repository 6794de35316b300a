/*
 * Wraps SQL Server queries in ROW_NUMBER-numbered subselects so that only a range of rows comes
 * back. Both buildQuery overloads derive the outer select list from select and pass an inner query
 * to applyPaginationLimitAndOffset. The first takes an inner query already built, which must
 * expose PSEUDO_COLUMN because the wrapper filters on it. The second builds one whose rows are
 * numbered over orderBy. Explicit limit and offset give one row window; PageInfo from the cursor
 * properties either supplies them or, when both are present, adds a second window over the first.
 * Offsets are zero-based and become one-based row number ranges.
 */
package com.zalberio.midev.dp.jdbc.sqlserver;

import com.zalberio.midev.data.CursorProperties;
import com.zalberio.midev.data.PageInfo;
import com.zalberio.midev.dp.jdbc.utils.JdbcDataAccessUtilities;
import com.zalberio.midev.dp.sql.support.internal.BoundParameter;
import com.zalberio.midev.dp.sql.support.internal.SQLFragment;
import com.zalberio.midev.util.OrderByDirection;

import java.util.Map;

/*
 * Creates paginated queries for SQLServer using the ROW_NUMBER function
 * over a sub select.
 */
final class SQLServerPaginationQueryBuilder {
   

    /**
     * The surrounding spaces let this be appended straight between other tokens.
     */
    private static final String ROW_NUMBER = " ROW_NUMBER() ";
    /**
     * Alias of each derived table, which SQL Server requires.
     */
    private static final String PSEUDO_TABLE_NAME = "PSEUDO_TABLE";
    /**
     * Alias of the row number column that each wrapping query filters on.
     */
    private static final String PSEUDO_COLUMN_NAME = "PSEUDO_COLUMN";
    
    private SQLServerPaginationQueryBuilder() {
        // no-op constructor to prevent construction.
    }
    
    /*
     * Builds a query around an already built inner query, applying the
     * optional limit, offset and pageInfo.
     */
    static SQLFragment<BoundParameter> 
    buildQuery(final String select, final SQLFragment<BoundParameter> query, 
                final String orderBy, 
                final Map<CursorProperties, Object> cursorProperties, 
                final Integer limit, final Integer offset) {
        final String outerSelectQuery =
            JdbcDataAccessUtilities.stripTableNameAndUseAlias(select);       
        // Direction is fixed to ascending here; it only matters when a page window is applied on
        // top of a limit or offset.
        return applyPaginationLimitAndOffset(query, cursorProperties, limit,
                                offset, outerSelectQuery, 
                                OrderByDirection.ASCENDING);
    }
    
    /*
     * Builds a query from the given select, from, order by, group by and
     * where parts, applying the optional limit, offset and pageInfo.
     */
    static SQLFragment<BoundParameter> 
    buildQuery(final String select, final String from, final String orderBy, 
                final String groupBy, final OrderByDirection direction, 
                final SQLFragment<BoundParameter> whereClause, 
                final Map<CursorProperties, Object> cursorProperties, 
                final Integer limit, final Integer offset) {
               
        final String outerSelectQuery = 
            JdbcDataAccessUtilities.stripTableNameAndUseAlias(select);    
            
        final SQLFragment<BoundParameter> query = 
            createInnerQuery(select, from, orderBy, groupBy, whereClause);
        
        return applyPaginationLimitAndOffset(query, cursorProperties, limit,
                                                offset, outerSelectQuery, 
                                                direction);
    }
    
    private static SQLFragment<BoundParameter> 
    applyPaginationLimitAndOffset(SQLFragment<BoundParameter> query,
            final Map<CursorProperties, Object> cursorProperties,
            Integer limit, Integer offset, final String outerSelectQuery, 
            final OrderByDirection direction) {
        
        // No PageInfo means only limit and offset apply; PageInfo with neither gives its own
        // range; PageInfo with either one adds a second window.
        final PageInfo pageInfo = PageInfo.getPageInfo(cursorProperties);
        if (pageInfo == null) {
            return applyLimitAndOffset(limit, offset, query, outerSelectQuery);
        } else if (limit == null && offset == null) {   
            // For example, 20 records per page at start index 40 becomes rows 41 to 60.
            limit = pageInfo.getRecordsPerPage();
            offset = pageInfo.getStartIndex();
            return applyLimitAndOffset(limit, offset, query, outerSelectQuery);
        } 
        return applyPageInfo(limit, offset, pageInfo, query, outerSelectQuery, 
                             direction);
    }
    
    
    private static SQLFragment<BoundParameter> createInnerQuery(
            final String select, final String from, 
            final String orderBy, 
            final String groupBy,
            final SQLFragment<BoundParameter> whereClause) {
                
        final SQLFragment.Builder<BoundParameter> builder = 
            new SQLFragment.Builder<BoundParameter>();
        
        // Numbering rows over orderBy makes PSEUDO_COLUMN follow that order, so the wrapping
        // filter takes a range in that order.
        builder.append("SELECT ").append(select).append(",")
               .append(ROW_NUMBER)
               .append(" OVER ").append('(').append(" ORDER BY ")
               .append(orderBy).append(')').append(" AS ")
               .append(PSEUDO_COLUMN_NAME).append(" FROM ").append(from);
        
        if (whereClause != null) {
            // The where clause is appended as a fragment so that its bound parameters travel with
            // the built query.
            builder.append(" WHERE ").append(whereClause);
        }
        
        if (groupBy != null) {
            builder.append(" GROUP BY ").append(groupBy);
        }
        
        return builder.toSQLFragment();
    }
    
    private static SQLFragment<BoundParameter> 
    applyPageInfo(Integer limit, 
                  Integer offset, 
                  final PageInfo pageInfo,
                  final SQLFragment<BoundParameter> innerQuery, 
                  final String outerSelectClause, 
                  final OrderByDirection direction) {
    
        // Rows kept by the first window are renumbered by their original number in the given
        // direction, reusing the alias so the outer filter applies to the new numbers.
        final String innerViewSelectClause = 
            new StringBuilder().append(outerSelectClause).append(",")
            .append(ROW_NUMBER)
            .append(" OVER ").append('(').append(" ORDER BY ")
            .append(PSEUDO_COLUMN_NAME).append(' ')
            .append(direction).append(')').append(" AS ")
            .append(PSEUDO_COLUMN_NAME).toString();
        
        // The first window applies the explicit limit and offset to the inner query.
        final SQLFragment<BoundParameter> innerView = 
            applyLimitAndOffset(limit, offset, innerQuery, 
                    innerViewSelectClause);
        
        // The page range then counts from the start of the renumbered window; for example, limit
        // 100, offset 0, descending, start 0 and 10 per page keep original rows 100 down to 91.
        offset = pageInfo.getStartIndex();
        limit = pageInfo.getRecordsPerPage();

        return applyLimitAndOffset(limit, offset, innerView, outerSelectClause);
    }
    
    private static SQLFragment<BoundParameter> 
        applyLimitAndOffset(final Integer limit, 
                            final Integer offset,
                            final SQLFragment<BoundParameter> innerQuery, 
                            final String selectClause) {
        
        final SQLFragment.Builder<BoundParameter> result =
            new SQLFragment.Builder<BoundParameter>();
        
        // Produces SELECT list FROM (inner) AS PSEUDO_TABLE WHERE PSEUDO_COLUMN followed by the
        // range condition.
        result.append("SELECT ").append(selectClause).append(" FROM ")
                .append('(').append(innerQuery).append(") AS ")
                .append(PSEUDO_TABLE_NAME)
                .append(" WHERE ").append(PSEUDO_COLUMN_NAME);
        
        // If both limit and offset are null, every numbered row is kept.
        if (limit != null && offset != null) {    
            // Row numbers start at 1, so offset 40 with limit 20 becomes BETWEEN 41 AND 60.
            result.append(" BETWEEN ").append(offset + 1).append(" AND ")
                .append(limit + offset);
        } else if (limit != null) {
            // A limit alone keeps the first limit rows.
            result.append("<=").append(limit);
        } else if (offset != null) {
            // An offset alone skips that many rows; offset 5 keeps rows from 6 on.
            result.append(">=").append(offset + 1);
        } else {
            result.append(" IS NOT NULL");
        }
          
        return result.toSQLFragment();
    }
}

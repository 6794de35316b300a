/*
 * Builds and runs SQL Server SELECT statements for feature queries, choosing between the
 * superclass's generic path and SQL Server specific SQL. Each public execute overload first checks
 * whether paging is requested (page info in the cursor properties, a limit or an offset). Without
 * paging it builds or delegates a plain SELECT ... FROM ... WHERE ... ORDER BY; with paging it
 * hands select, from, order and where parts to SQLServerPaginationQueryBuilder. Spatial filters go
 * through executeQuery, which places an index SQL string from SQLServerDataProviderUtilities after
 * the FROM tables. Nearest filters get a TOP(n) subquery that computes STDistance, which is then
 * wrapped for ordering or ROW_NUMBER paging.
 */
package com.zalberio.midev.dp.jdbc.sqlserver;

import com.zalberio.midev.coordsys.util.CoordSysUtilities;
import com.zalberio.midev.data.CursorProperties;
import com.zalberio.midev.data.ITableMetadata;
import com.zalberio.midev.data.PageInfo;
import com.zalberio.midev.dp.jdbc.FilterExecutor;
import com.zalberio.midev.dp.jdbc.IJDBCTableDefinition;
import com.zalberio.midev.dp.jdbc.IJDBCTableMetadata;
import com.zalberio.midev.dp.jdbc.JDBCTableMetadata;
import com.zalberio.midev.dp.jdbc.core.JDBCUtilities;
import com.zalberio.midev.dp.jdbc.utils.JdbcDataAccessUtilities;
import com.zalberio.midev.dp.sql.support.internal.BoundParameter;
import com.zalberio.midev.dp.sql.support.internal.FilterToSQL;
import com.zalberio.midev.dp.sql.support.internal.SQLFragment;
import com.zalberio.midev.feature.IAttributeDefinition;
import com.zalberio.midev.feature.IGeometryAttributeDefinition;
import com.zalberio.midev.feature.PrimaryKeyMetadata;
import com.zalberio.midev.feature.util.AttributeDefinitionCollection;
import com.zalberio.midev.language.filter.DistanceFilter;
import com.zalberio.midev.language.filter.DistanceFilterType;
import com.zalberio.midev.language.filter.EnvelopeFilter;
import com.zalberio.midev.language.filter.GeometryFilter;
import com.zalberio.midev.language.filter.IFilter;
import com.zalberio.midev.language.filter.LogicalFilter;
import com.zalberio.midev.language.filter.NearestFilter;
import com.zalberio.midev.language.filter.SelectList;
import com.zalberio.midev.unit.LinearUnit;
import com.zalberio.midev.util.OrderByDirection;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

final class SQLServerFilterExecutor extends FilterExecutor
{
    /**
     * Alias for the computed distance column, used when the nearest filter names no distance
     * column of its own.
     */
    private static final String PSEUDO_DIST_COLUMN = "PSEUDO_DIST_COLUMN";
    /**
     * Alias given to the derived table that wraps the nearest-neighbour subquery, since SQL Server
     * requires a derived table in FROM to be named.
     */
    private static final String AS_PSEUDO_TABLE = " AS PSEUDO_TABLE ";
    /**
     * Alias for the ROW_NUMBER column that the paged nearest-neighbour query adds beside the
     * subquery's columns.
     */
    private static final String AS_PSEUDO_COLUMN = " AS PSEUDO_COLUMN ";


    /**
     * The FilterToSQL reaches the superclass here and is used by every method below through
     * m_filterToSql to render select lists, where clauses and identifiers.
     */
    SQLServerFilterExecutor( FilterToSQL filterToSQL )
    {
        super( filterToSQL);
    }

    /**
     * Runs a query whose where clause is already rendered. With no paging the order is rewritten
     * for null placement and the superclass runs it; with any paging input the SQL Server
     * pagination path is used.
     */
    @Override
    public ResultSet execute(
            Connection connection,
            Map<IJDBCTableDefinition, String> tableDefinitions,
            ITableMetadata tableMetadata,
            SelectList selectList,
            SQLFragment<BoundParameter> whereClause,
            String orderBy,
            OrderByDirection direction,
            Map<CursorProperties, Object> cursorProperties,
            Integer limit,
            Integer offset)
    {

        // Paging is requested if any one of page info, limit or offset is present; only when all
        // three are null does the plain path run.
        PageInfo pageInfo = PageInfo.getPageInfo(cursorProperties);
        if (pageInfo == null && limit == null && offset == null)
        {
            orderBy = modifyOrderByForNullsAtBottom(selectList, orderBy, direction, tableMetadata);
            return super.execute( connection,
                    tableDefinitions,
                    tableMetadata,
                    selectList,
                    whereClause,
                    orderBy,
                    direction,
                    cursorProperties,
                    limit,
                    offset);
        }
        // No index SQL is passed because this overload has no filter object from which to derive
        // one.
        return applyPagination(connection,
                               tableDefinitions,
                               tableMetadata,
                               selectList,
                               whereClause,
                               orderBy,
                               direction,
                               cursorProperties,
                               limit,
                               offset,
                               null
        );
    }

    /**
     * Only logical filters that contain a spatial part take the SQL Server specific path; purely
     * attribute-based ones go to the superclass unchanged.
     */
    @Override
    public ResultSet execute( Connection connection,
                              Map<IJDBCTableDefinition, String> tableDefinitions,
                              ITableMetadata tableMetadata,
                              SelectList selectList,
                              LogicalFilter filter,
                              String orderBy,
                              OrderByDirection direction,
                              Map<CursorProperties, Object> cursorProperties,
                              Integer limit,
                              Integer offset)
    {
        if ( !SQLServerDataProviderUtilities.hasSpatialFilter( filter ) )
        {
            return super.execute( connection,
                                  tableDefinitions,
                                  tableMetadata,
                                  selectList,
                                  filter,
                                  orderBy,
                                  direction,
                                  cursorProperties,
                                  limit,
                                  offset);
        }
        return executeQuery( connection,
                             tableDefinitions,
                             tableMetadata,
                             selectList,
                             filter,
                             orderBy,
                             direction,
                             cursorProperties,
                             limit,
                             offset);
    }

    /**
     * Geometry filters always take executeQuery, so they get the spatial index SQL and SQL Server
     * paging.
     */
    public ResultSet execute(Connection connection,
                             Map<IJDBCTableDefinition, String> tableDefinitions,
                             ITableMetadata tableMetadata,
                             SelectList selectList,
                             GeometryFilter filter,
                             String orderBy,
                             OrderByDirection direction,
                             Map<CursorProperties, Object> cursorProperties,
                             Integer limit,
                             Integer offset)
    {
        return executeQuery( connection,
                             tableDefinitions,
                             tableMetadata,
                             selectList,
                             filter,
                             orderBy,
                             direction,
                             cursorProperties,
                             limit,
                             offset);
    }

    /**
     * Envelope filters follow the same executeQuery route as geometry filters.
     */
    public ResultSet execute( Connection connection,
                              Map<IJDBCTableDefinition, String> tableDefinitions,
                              ITableMetadata tableMetadata,
                              SelectList selectList,
                              EnvelopeFilter filter,
                              String orderBy,
                              OrderByDirection direction,
                              Map<CursorProperties, Object> cursorProperties,
                              Integer limit,
                              Integer offset)
    {
        return executeQuery( connection,
                             tableDefinitions,
                             tableMetadata,
                             selectList,
                             filter,
                             orderBy,
                             direction,
                             cursorProperties,
                             limit,
                             offset);
    }

    /**
     * Distance filters also follow the executeQuery route.
     */
    public ResultSet execute( Connection connection,
                              Map<IJDBCTableDefinition, String> tableDefinitions,
                              ITableMetadata tableMetadata,
                              SelectList selectList,
                              DistanceFilter filter,
                              String orderBy,
                              OrderByDirection direction,
                              Map<CursorProperties, Object> cursorProperties,
                              Integer limit,
                              Integer offset)
    {
        return executeQuery( connection,
                             tableDefinitions,
                             tableMetadata,
                             selectList,
                             filter,
                             orderBy,
                             direction,
                             cursorProperties,
                             limit,
                             offset);
    }

    /**
     * Runs a nearest-neighbour search by computing a distance for every candidate in a TOP(n)
     * subquery, then wraps it for caller ordering or paging.
     */
    @Override
    public ResultSet execute( Connection connection,
                              Map<IJDBCTableDefinition, String> tableDefinitions,
                              ITableMetadata tableMetadata,
                              SelectList selectList,
                              NearestFilter filter,
                              String orderBy,
                              OrderByDirection direction,
                              Map<CursorProperties, Object> cursorProperties,
                              Integer limit,
                              Integer offset)
    {
        // Only the combination of no distance with a CENTROID_BEYOND or ENTIRELY_BEYOND type goes
        // to the superclass; every other case, including no distance with another type, uses the
        // TOP(n) query below.
        if ( filter.getDistance() == null && ( filter.getDistanceFilterType() == DistanceFilterType.CENTROID_BEYOND ||
                                               filter.getDistanceFilterType() == DistanceFilterType.ENTIRELY_BEYOND ) )
        {
            return super.execute( connection,
                                  tableDefinitions,
                                  tableMetadata,
                                  selectList,
                                  filter,
                                  orderBy,
                                  direction,
                                  cursorProperties,
                                  limit,
                                  offset);

        }

        String distanceColumnName = filter.getDistanceColumnName();
        // StringUtils.isEmpty treats both null and an empty string as missing, so either case
        // falls back to the pseudo distance alias.
        if ( StringUtils.isEmpty( distanceColumnName ) )
        {
            distanceColumnName =  PSEUDO_DIST_COLUMN;
        }

        // The select list is rendered once and reused both inside the neighbour subquery and as
        // the column list for the paging builder.
        String select = m_filterToSql.toString( selectList, tableMetadata );

        SQLFragment<BoundParameter> neighbourQuery = nearestNeighbourQuery( tableDefinitions,
                                                                            select,
                                                                            distanceColumnName,
                                                                            filter,
                                                                            ( JDBCTableMetadata ) tableMetadata );

        SQLFragment<BoundParameter> query;

        PageInfo pageInfo = PageInfo.getPageInfo(cursorProperties);
        if (pageInfo == null && limit == null && offset == null)
        {
            // With no caller order the neighbour query is already sorted by distance ascending, so
            // it is run as it is.
            if ( orderBy == null )
            {
                query = neighbourQuery;
            }
            else
            {
                // The inner ORDER BY decides which TOP(n) rows are kept, and this outer ORDER BY
                // decides the order in which those kept rows are returned.
                query = new SQLFragment.Builder()
                        .append("SELECT ").append('*')
                        .append(" FROM ")
                        .append('(').append(neighbourQuery).append(')')
                        .append(AS_PSEUDO_TABLE)
                        .append(" ORDER BY ").append(constructOrderBy(selectList, orderBy, direction))
                        .toSQLFragment();
            }
        }
        else
        {
            // For paging, a ROW_NUMBER column is added over the wrapped neighbour query so that
            // rows can be numbered and sliced.
            SQLFragment.Builder<BoundParameter> queryBuilder = new SQLFragment.Builder<>();
            queryBuilder.append("SELECT ").append("*, ");
            queryBuilder.append("ROW_NUMBER() OVER (ORDER BY ");
            // Without a caller order the rows are numbered by distance ascending, nearest first;
            // otherwise they are numbered by the caller's order and direction.
            if ( orderBy == null )
            {
                queryBuilder.append(distanceColumnName);
                queryBuilder.append(" ASC)");
            }
            else
            {
                queryBuilder.append(constructOrderBy(selectList, orderBy, direction));
                queryBuilder.append(')');
            }
            queryBuilder.append(AS_PSEUDO_COLUMN);
            queryBuilder.append(" FROM ");
            queryBuilder.append('(').append(neighbourQuery).append(')');
            queryBuilder.append(AS_PSEUDO_TABLE);

            // The column list given to the builder is the select list followed by the distance
            // alias, matching what the subquery returns; for example "A,B" and "DIST" become
            // "A,B,DIST".
            query = SQLServerPaginationQueryBuilder.buildQuery( select + ',' + distanceColumnName,
                                                                queryBuilder.toSQLFragment(),
                                                                orderBy,
                                                                cursorProperties,
                                                                limit,
                                                                offset);
        }
        return JDBCUtilities.executeSelect( connection, query, false );
	}

    /**
     * Shared route for spatial filters. Without paging it builds the plain query in the private
     * execute; with paging it renders the where clause and index SQL and passes them to
     * applyPagination.
     */
    private ResultSet executeQuery(Connection connection,
                                   Map<IJDBCTableDefinition, String> tableDefinitions,
                                   ITableMetadata tableMetadata,
                                   SelectList selectList,
                                   IFilter filter,
                                   String orderBy,
                                   OrderByDirection direction,
                                   Map<CursorProperties, Object> cursorProperties,
                                   Integer limit,
                                   Integer offset)
    {
        PageInfo pageInfo = PageInfo.getPageInfo(cursorProperties);
        if (pageInfo == null && limit == null && offset == null)
        {
            return execute(connection,
                           tableDefinitions,
                           tableMetadata,
                           selectList,
                           filter,
                           orderBy,
                           direction
            );
        }

        // The metadata must be an IJDBCTableMetadata, otherwise this cast throws
        // ClassCastException.
        IJDBCTableMetadata jdbcTableMetadata = (IJDBCTableMetadata) tableMetadata;

        SQLFragment<BoundParameter> whereClauseFragment = m_filterToSql.toSQL(filter, jdbcTableMetadata);
        // The index SQL may be null, and applyPagination appends it to the FROM text only when it
        // is not null.
        String indexSql = SQLServerDataProviderUtilities.createSpatialIndexSql(jdbcTableMetadata, filter);
        return applyPagination( connection,
                                tableDefinitions,
                                tableMetadata,
                                selectList,
                                whereClauseFragment,
                                orderBy,
                                direction,
                                cursorProperties,
                                limit,
                                offset,
                                indexSql
        );
	}

    /**
     * Builds SELECT select FROM tables, then the optional index SQL, the WHERE and the ORDER BY in
     * that fixed order, and runs it without any paging.
     */
    private ResultSet execute(Connection connection,
                              Map<IJDBCTableDefinition, String> tableDefinitions,
                              ITableMetadata tableMetadata,
                              SelectList selectList,
                              IFilter filter,
                              String orderBy,
                              OrderByDirection direction)
    {
        String select = m_filterToSql.toString(selectList, tableMetadata);
        String from = buildFromClause(tableDefinitions);

        // The order is rewritten before being appended so that null placement and direction are
        // already inside the ORDER BY text.
        orderBy = modifyOrderByForNullsAtBottom( selectList, orderBy, direction, tableMetadata );

        SQLFragment.Builder<BoundParameter> query = new SQLFragment.Builder<>();
        query.append("SELECT ").append(select);
        query.append(" FROM ").append(from);

        // add index SQL string if needed
        String indexSql = SQLServerDataProviderUtilities.createSpatialIndexSql((IJDBCTableMetadata) tableMetadata, filter);
        // The index SQL is appended right after the FROM tables and before WHERE, so it must be
        // valid SQL at that position.
        if (indexSql != null)
        {
            query.append(indexSql);
        }

        SQLFragment<BoundParameter> whereClause = m_filterToSql.toSQL(filter, tableMetadata);
        // A null where clause leaves out the WHERE keyword, so every row of the FROM tables is
        // returned.
        if (whereClause != null)
        {
            query.append(" WHERE ").append(whereClause);
        }
        // A null order, which the rewrite above passes through unchanged, means no ORDER BY is
        // emitted.
        if (orderBy != null)
        {
            query.append(" ORDER BY ").append(orderBy);
        }
        return JDBCUtilities.executeSelect(connection, query.toSQLFragment(), false);
    }


    /**
     * Generates a SQL statement to return all features that are considered neighbours of the search geometry
     *
     * @param tableDefinitions the table definitions used for building the from clause in the final query
     * @param selectClause can be set to the select * or any specific attributes of interest
     * @param distanceColumnName the name which will be used as a alias in the SQL statement for the calculated distances
     * @param filter the nearest filter holding the search geometry and candidate count
     * @param tableMetadata   a JDBC table metadata instance
     * @return the nearest neighbour query
     */
    private SQLFragment<BoundParameter> nearestNeighbourQuery(Map<IJDBCTableDefinition, String> tableDefinitions, String selectClause, String distanceColumnName, NearestFilter filter, JDBCTableMetadata tableMetadata)
    {
        // Produces SELECT TOP(n) columns, geometry.STDistance(search) with optional unit scaling
        // AS alias FROM tables WHERE nearest condition ORDER BY alias.
        final SQLFragment.Builder<BoundParameter> builder = new SQLFragment.Builder<>();
        builder.append("SELECT ").append("TOP(").append(filter.getNumberOfCandidates()).append(") ").append(selectClause).append(',');
        // The distance comes from STDistance on the quoted geometry column against the search
        // geometry converted for this table and column, so it is measured in the table coordinate
        // system's linear unit.
        builder.append(m_filterToSql.quoteIdentifier(filter.getGeometryAttributeName())).append(".STDistance(").append(SQLServerDataProviderUtilities.convertGeometry(filter.getSearchGeometry(), tableMetadata, filter.getGeometryAttributeName())).append(")");

        final IGeometryAttributeDefinition geomAttDefinition = SQLServerDataProviderUtilities.getGeometryAttributeDefinition(tableMetadata, filter.getGeometryAttributeName());
        // The table unit is read from the geometry attribute's coordinate system so that it can be
        // compared with the unit the caller asked for.
        LinearUnit tableUnit = CoordSysUtilities.getLinearUnit(geomAttDefinition.getSpatialInfo().getCoordSys());
        LinearUnit returnedDistanceUnit = filter.getReturnedDistanceUnit();

        // The units are compared by reference; when they differ the distance is scaled by the
        // ratio of meters per unit. For example, a table in feet (0.3048) and a request in meters
        // (1.0) gives *(0.3048/1.0), so 100 becomes 30.48.
        if (tableUnit != returnedDistanceUnit)
        {
            builder.append('*');
            builder.append('(').append(tableUnit.getMetersPerUnit()).append('/').append(returnedDistanceUnit.getMetersPerUnit()).append(')');
        }

        // This alias is what the ORDER BY below and the outer wrapping queries refer to.
        builder.append(" AS ").append(distanceColumnName);
        builder.append(" FROM ").append(buildFromClause(tableDefinitions));
        // The nearest filter itself is rendered as the WHERE condition that limits the candidate
        // rows.
        builder.append(" WHERE ").append(m_filterToSql.toSQL(filter, tableMetadata));

        // No direction is given, so SQL's default ascending order applies and TOP(n) keeps the n
        // smallest distances.
        builder.append(" ORDER BY ").append(distanceColumnName);

        return builder.toSQLFragment();
    }

    /**
     * Builds the parts of a paged query, making sure an ORDER BY exists, and lets
     * SQLServerPaginationQueryBuilder assemble the final SQL.
     */
    private ResultSet applyPagination( Connection connection,
                                       final Map<IJDBCTableDefinition, String> tableDefinitions,
                                       ITableMetadata tableMetadata,
                                       SelectList selectList,
                                       SQLFragment<BoundParameter> whereClause,
                                       String orderBy,
                                       OrderByDirection direction,
                                       Map<CursorProperties, Object> cursorProperties,
                                       Integer limit,
                                       Integer offset,
                                       String indexSql)
    {
        String from = buildFromClause(tableDefinitions);

        // The index SQL is joined onto the FROM text, so the builder treats it as part of the
        // table expression.
        if ( indexSql != null )
        {
            from = from + ( indexSql );
        }
        String select = m_filterToSql.toString(selectList, tableMetadata);

        // ensures that orderBy always returns a value
        if (orderBy == null)
        {
            // createOrderByClause never returns null when attribute names are not null, so paging
            // always has something to order by.
            orderBy = createOrderByClause(tableMetadata);
        }
        // The fallback order also passes through the null and direction rewrite, just like a
        // caller-supplied order.
        orderBy = modifyOrderByForNullsAtBottom(selectList, orderBy, direction, tableMetadata);

        // Here the direction is passed separately from the order text, and the where clause stays
        // a fragment so its bound parameters are kept.
        SQLFragment<BoundParameter> finalQuery = SQLServerPaginationQueryBuilder.buildQuery(select,
         from,
         orderBy,
         null,
         direction,
         whereClause,
         cursorProperties,
         limit,
         offset
        );

        return JDBCUtilities.executeSelect(connection, finalQuery , false);
    }

    /**
     * Picks the first non-geometry primary-key attribute when key metadata exists. Only when there
     * is no key metadata does it fall back to the first non-geometry attribute of the table. A key
     * made only of geometry, or an empty key, yields CURRENT_TIMESTAMP without consulting the
     * table's attributes.
     */
    private String createOrderByClause(ITableMetadata tableMetadata)
    {
        PrimaryKeyMetadata primaryKeyMetadata = tableMetadata.getPrimaryKeyMetadata();
        String orderByAttribute = null;
        if ( primaryKeyMetadata != null )
        {
            List<IAttributeDefinition> attributes = primaryKeyMetadata.getAttributes();
            AttributeDefinitionCollection attributeDefinitions = new AttributeDefinitionCollection(attributes);
            orderByAttribute = getAttributeName(attributeDefinitions);
        }
        if ( orderByAttribute != null )
        {
            return orderByAttribute;
        }
        AttributeDefinitionCollection attributeDefinitions = tableMetadata.getAttributeDefinitions();
        orderByAttribute = getAttributeName(attributeDefinitions);
        return orderByAttribute;
    }

    /**
     * Returns the name of the first non-geometry attribute in the collection's iteration order.
     */
    private String getAttributeName(AttributeDefinitionCollection attributeDefinitions)
    {
        for (IAttributeDefinition attributeDefinition: attributeDefinitions)
        {
            if (!(attributeDefinition instanceof IGeometryAttributeDefinition))
            {
                return attributeDefinition.getName();
            }
        }
        // When every attribute is geometry, or there are none, this constant expression, which is
        // the same for every row, is used so that the ORDER BY is still valid SQL.
        return "CURRENT_TIMESTAMP";
    }

    /**
     * Rewrites a caller order so it carries an explicit direction and has its nulls adjusted; a
     * null order is passed through unchanged so callers can test it.
     */
    private String modifyOrderByForNullsAtBottom(final SelectList selectList,
                                                 String orderBy,
                                                 final OrderByDirection direction,
                                                 final ITableMetadata tableMetadata )
    {
        if (orderBy == null)
        {
            return orderBy;
        }
        // add the direction before adjusting the null ordering
        if ( !SQLServerDataProviderUtilities.isOrderByDirectionPresent(orderBy) )
        {
            orderBy = constructOrderBy(selectList, orderBy, direction);
        }

        // The rendered select list is passed with the order text so that JdbcDataAccessUtilities
        // can adjust null placement for the selected columns.
        return JdbcDataAccessUtilities.adjustNulls( m_filterToSql.toString(selectList, tableMetadata), orderBy);
    }

}

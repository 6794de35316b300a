/*
 * Builds legend metadata for a SQL Server table by grouping its rows on style value and geometry
 * type, optionally only inside an envelope, then merging groups that resolve to the same style and
 * geometry type. getLegendMetadata finds the geometry and style columns and builds the grouping
 * query with getStyleQuery. It runs that query on one connection and, when a description column is
 * given, runs one getDescriptionQuery query per group on the same connection. A group's style
 * comes from its MapBasic string, else the geometry's default style, else the map catalog entry's
 * style, else an emptied composite style. Type names from STGeometryType are mapped to
 * GeometryType, and the connection and each result set are closed in finally blocks.
 */
package com.zalberio.midev.dp.jdbc.sqlserver;

import com.zalberio.midev.data.DataSourceEntityDescription;
import com.zalberio.midev.data.LegendAggregate;
import com.zalberio.midev.data.LegendMetadata;
import com.zalberio.midev.dp.jdbc.IJDBCTable;
import com.zalberio.midev.dp.jdbc.IJDBCTableMetadata;
import com.zalberio.midev.dp.jdbc.JDBCNamedTableDefinition;
import com.zalberio.midev.dp.jdbc.core.JDBCUtilities;
import com.zalberio.midev.dp.jdbc.mapcatalog.MapCatalog;
import com.zalberio.midev.dp.mapcatalog.Entry;
import com.zalberio.midev.dp.sql.support.internal.BoundParameter;
import com.zalberio.midev.dp.sql.support.internal.SQLFragment;
import com.zalberio.midev.dp.sql.support.internal.FilterToSQL;
import com.zalberio.midev.feature.IGeometryAttributeDefinition;
import com.zalberio.midev.feature.util.FeatureUtilities;
import com.zalberio.midev.geometry.Envelope;
import com.zalberio.midev.geometry.GeometryType;
import com.zalberio.midev.language.filter.EnvelopeFilter;
import com.zalberio.midev.logging.Logger;
import com.zalberio.midev.logging.LoggerFactory;
import com.zalberio.midev.style.CompositeStyle;
import com.zalberio.midev.style.IStyle;
import com.zalberio.midev.style.mapbasic.MapBasicStyleConvertor;
import com.zalberio.midev.util.LegendUtilities;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.dbutils.DbUtils;
import org.apache.commons.lang3.StringUtils;

/**
   Utility class for querying legend information.
*/
final class SQLServerLegendProvider {
    private static final Logger LOG = LoggerFactory
    .getLogger(SQLServerLegendProvider.class);
    
    private SQLServerLegendProvider() {
       // no-op
    }
    
    
    /**
    * Return a LegendMetadata object for this table that describes 
    * unique styles and geometryTypes, with counts and descriptions if the
    * descriptionColumn is supplied and a description field exists other than 
    * a geometry field.
    * @param table the table.
    * @param descriptionColumn the description column.
    * @param view if not null then only rows within the view are processed.
    * @return a LegendMetadata object for this table.
    */
    static LegendMetadata getLegendMetadata(final IJDBCTable table, 
                                            final String descriptionColumn,
                                            final Envelope view) {
        final IJDBCTableMetadata metadata = table.getMetadata();
        final int geometryIndex = 
            FeatureUtilities.getDefaultGeometryIndex(metadata
                                                        .getAttributeDefinitions());
        
        // With no geometry attribute there is nothing to group by, so an empty legend is returned
        // before any connection is opened.
        if (geometryIndex < 0) {
            return new LegendMetadata(Collections.<LegendAggregate> emptyList());
        }
        final String geometryColumn = 
            metadata.getAttributeDefinitions().get(geometryIndex).getName();
        
        // The attribute at geometryIndex is cast to a geometry definition to read its default
        // style, which is the second fallback for groups whose style value is null.
        final IStyle defaultStyle = 
            ((IGeometryAttributeDefinition) metadata
                .getAttributeDefinitions().get(geometryIndex))
                .getDefaultStyle();
        final int styleIndex = 
            FeatureUtilities.getDefaultStyleIndex(metadata, geometryIndex);
        // A styleIndex of -1 means there is no style column; a null styleColumn then leaves style
        // out of the select list, the GROUP BY and the description filters.
        final String styleColumn = 
            styleIndex == -1 ? null : 
                    metadata.getAttributeDefinitions().get(styleIndex).getName();
        
        // The entity description names the table in every FROM clause and is also the key for the
        // map catalog lookup.
        final JDBCNamedTableDefinition tableDefinition = 
            (JDBCNamedTableDefinition) table.getDefinition();
        final DataSourceEntityDescription entityDescription = 
            tableDefinition.getEntityDescription();
        final FilterToSQL filterToSQL = table.getDefinition().getFilterToSQL();
        // The envelope filter is built once; its SQL is inlined into the grouping query and every
        // description query, and the same parameter list is bound to each.
        final SQLFragment<BoundParameter> viewFilter = view == null ? null
            : filterToSQL.toSQL(new EnvelopeFilter(geometryColumn, view), metadata);
        final List<BoundParameter> viewParameters = viewFilter == null ? null : viewFilter.getParameters();
        final String styleQuery = 
            getStyleQuery(styleColumn, geometryColumn, entityDescription,
                            filterToSQL, viewFilter);
        LOG.debug("Finding unique style/geometry type combinations: "
                    + styleQuery);
        
        LegendMetadata legendMetadata = null;
        // One connection serves the catalog lookup, the grouping query and all description
        // queries, and is closed only in the outer finally.
        final Connection connection = table.getDataSource().obtainConnection();
        try {
            final Entry entry = 
                MapCatalog.getEntrySilently(entityDescription, connection);
            // The catalog entry's default style is the third fallback; a missing entry leaves it
            // null.
            final IStyle mapCatalogStyle = 
                entry == null ? null : entry.getDefaultStyle();
            final ResultSet resultSet = 
                JDBCUtilities.executeSelect(connection,styleQuery, viewParameters, false);
            try {
                final List<LegendAggregate> aggregates = 
                    new ArrayList<LegendAggregate>();
                // A single CompositeStyle instance is reused, so every group that falls through
                // all fallbacks shares the same emptied object.
                final CompositeStyle compositeStyle = new CompositeStyle();
                while (resultSet.next()) {
                     
                    String mapbasic = null;
                    if (styleColumn != null) {
                        // These column labels must match the aliases written by getStyleQuery.
                        mapbasic = resultSet.getString("STYLE_COLUMN");
                    }                
                    
                    final String geometryType = 
                        resultSet.getString("GEOMETRY_TYPE_COLUMN");
                    
                    // Rows whose geometry is NULL give a NULL type in SQL, so their group is
                    // skipped and its rows are counted in no aggregate.
                    if (StringUtils.isEmpty(geometryType)) {
                        continue;
                    }                
                    final long count = resultSet.getLong("COUNT_COLUMN");    
                    
                    String description;
                    if (descriptionColumn != null) {
                        // Each group costs one more query, so description lookup grows with the
                        // number of distinct style and geometry type pairs.
                        final String descriptionQuery = 
                            getDescriptionQuery(styleColumn, 
                                            geometryColumn,
                                            descriptionColumn, 
                                            mapbasic, 
                                            geometryType, 
                                            count,
                                            entityDescription, 
                                            filterToSQL, viewFilter);
                        LOG.debug("Finding most used description for a unique "
                                     + "style/geometry type combination: "
                                     + descriptionQuery);
                        final ResultSet rs = 
                            JDBCUtilities.executeSelect(connection, 
                                                        descriptionQuery, 
                                                        viewParameters, 
                                                        false);
                        try {
                            // The first row is the answer: for a count of 1 it is the group's only
                            // row, otherwise rows are ordered by frequency, so it is the most
                            // common non-null description; no rows gives null.
                            description = rs.next() ? rs.getString(1) : null; 
                        } finally {
                            DbUtils.closeQuietly(rs);
                        }                       
                    } else {
                        description = null;
                    }  
                    
                    IStyle style;
                    if (mapbasic == null) {
                        if (defaultStyle == null) {
                            if (mapCatalogStyle == null) {
                                clearStyle(compositeStyle);
                                style = compositeStyle;
                            } else {
                                style = mapCatalogStyle;
                            }
                        } else {
                            style = defaultStyle;
                        }
                    } else {
                        style = MapBasicStyleConvertor.getStyle(mapbasic);
                    }
                   
                    // An unknown type name throws SQLServerDataAccessException, which is not an
                    // SQLException, so it passes the catch below while the finally blocks still
                    // close the result set and connection.
                    final GeometryType dataSourceGeometryType = 
                    geometryTypeFromDataSourceGeometryType(geometryType);
        
                    // Different MapBasic strings can convert to equal styles, so groups are merged
                    // on the converted style plus geometry type rather than on the raw string.
                    final int indexOfDuplicateStyle = 
                        LegendUtilities.indexOfDuplicateStyle(style, 
                                                dataSourceGeometryType,
                                                aggregates);
                    
                    if (indexOfDuplicateStyle == -1) {
                        final LegendAggregate aggregate = 
                            new LegendAggregate(style, dataSourceGeometryType, 
                                                    count, description);
                        aggregates.add(aggregate);
                        continue;
                    }
                    final LegendAggregate oldLegendAggregate = 
                        aggregates.get(indexOfDuplicateStyle);                  
                    
                    // For example, groups of 3 and 5 rows that convert to the same style give one
                    // aggregate with count 8, keeping the first group's style and description.
                    final long updatedCount = 
                        oldLegendAggregate.getCount() + count;                  
                    final LegendAggregate aggregate = new LegendAggregate(
                            oldLegendAggregate.getStyle(),
                            oldLegendAggregate.getGeometryType(),
                            updatedCount,
                            oldLegendAggregate.getDescription());
        
                    // Removing and re-adding moves the merged aggregate to the end of the list.
                    aggregates.remove(indexOfDuplicateStyle);
                    aggregates.add(aggregate);
                }
                legendMetadata = LegendUtilities.createLegendMetadata(aggregates);
            } finally {
                DbUtils.closeQuietly(resultSet);
            }
        } catch (final SQLException e) {
            // SQL failures from any query here are rethrown wrapped, keeping the original as the
            // cause.
            throw new SQLServerDataAccessException(e.getMessage(), e);
        } finally {
            DbUtils.closeQuietly(connection);
        }
        return legendMetadata;
    }
    
    
    /**
     * Sets all six sub-styles to null so the shared composite carries no style from any earlier
     * use.
     */
    private static void clearStyle(final CompositeStyle compositeStyle) {
        compositeStyle.setAreaStyle(null);
        compositeStyle.setGridStyle(null);
        compositeStyle.setLineStyle(null);
        compositeStyle.setPointStyle(null);
        compositeStyle.setRasterStyle(null);
        compositeStyle.setTextStyle(null);
    }
    
    /*
     * Convert from the SQLServer geometry type to the more generic MapInfo one
     */
    private static GeometryType 
        geometryTypeFromDataSourceGeometryType(final String dataSourceGeometryType) {
        // Names are matched ignoring case; GeometryCollection maps to MULTI_FEATURE_GEOMETRY and
        // MultiLineString to MULTI_CURVE.
        if (dataSourceGeometryType.equalsIgnoreCase("Point")) {
            return GeometryType.POINT;
        } else if (dataSourceGeometryType.equalsIgnoreCase("LineString")) {
            return GeometryType.LINE_STRING;
        } else if (dataSourceGeometryType.equalsIgnoreCase("Polygon")) {
            return GeometryType.POLYGON;
        } else if (dataSourceGeometryType.equalsIgnoreCase("GeometryCollection")) {
            return GeometryType.MULTI_FEATURE_GEOMETRY;
        } else if (dataSourceGeometryType.equalsIgnoreCase("MultiPoint")) {
            return GeometryType.MULTI_POINT;
        } else if (dataSourceGeometryType.equalsIgnoreCase("MultiLineString")) { 
            return GeometryType.MULTI_CURVE;
        } else if (dataSourceGeometryType.equalsIgnoreCase("MultiPolygon")) {
            return GeometryType.MULTI_POLYGON;
        }
        // Any name not listed above ends here, with a message key and the offending name.
        throw new SQLServerDataAccessException(
                "SqlServerEx_UnknownGeometryType", dataSourceGeometryType);
    }
    
    /**
     * With style column S, geometry column G, table T and no view, this yields SELECT S AS
     * STYLE_COLUMN, c.G.STGeometryType() AS GEOMETRY_TYPE_COLUMN, COUNT(*) AS COUNT_COLUMN FROM T
     * c GROUP BY S,c.G.STGeometryType(), with names passed through quoteIdentifier.
     */
    private static String getStyleQuery(final String styleColumn,
            final String geometryColumn,
            final DataSourceEntityDescription entityDescription,
            final FilterToSQL filterToSQL,
            final SQLFragment<BoundParameter> viewFilter) {
        final StringBuilder sb = new StringBuilder();
        sb.append("SELECT ");

        if (styleColumn != null) {
            sb.append(filterToSQL.quoteIdentifier(styleColumn))
                .append(" AS ")
                .append("STYLE_COLUMN")
                .append(',');
        }
        // The alias c qualifies the geometry column so STGeometryType() is read as a method call
        // on that column.
        sb.append(" c.")
            .append(filterToSQL.quoteIdentifier(geometryColumn))
            .append(".STGeometryType()")
            .append(" AS ")
            .append("GEOMETRY_TYPE_COLUMN")
            .append(", COUNT(*) AS ")
            .append("COUNT_COLUMN")
            .append(" FROM ")
            .append(filterToSQL.getEntityReferenceFromDescription(entityDescription))
            .append(" c")
            .append(viewFilter == null ? "" : " WHERE " + viewFilter.getSQL());

        // Finally append group by clause for unique style geometry combinations
        sb.append(" GROUP BY ");

        // SQL Server requires every non-aggregated select expression in the GROUP BY, so the style
        // column and the type expression are repeated here.
        if (styleColumn != null) {
            sb.append(filterToSQL.quoteIdentifier(styleColumn));
            sb.append(',');
        }
        sb.append("c.").append(filterToSQL.quoteIdentifier(geometryColumn))
                         .append(".STGeometryType()");
        
        return sb.toString();
    }
    
    
    /**
     * Builds the query whose first row is the description for one group, limited to the same view,
     * style value and geometry type as that group.
     */
    private static String getDescriptionQuery(final String styleColumn, 
            final String geometryColumn,
            final String descriptionColumn, 
            final String mapbasic,
            final String geometryType, 
            final long count,
            final DataSourceEntityDescription entityDescription,
            final FilterToSQL filterToSQL,
            final SQLFragment<BoundParameter> viewFilter) {
        final StringBuilder query = new StringBuilder();
        // A one-row group needs no ranking, so its description column is selected directly, null
        // or not.
        if (count == 1) {
            query
                .append("SELECT ")
                .append(filterToSQL.quoteIdentifier(descriptionColumn))
                .append(" FROM ")
                .append(filterToSQL.getEntityReferenceFromDescription(entityDescription))
                .append(" c WHERE ")
                .append(viewFilter == null ? "" : viewFilter.getSQL() + " AND ");
            
            // The style expression ends in " AND ", so the geometry type condition can follow it
            // directly.
            if (styleColumn != null) {
                query.append(createStyleExpression(styleColumn, mapbasic, filterToSQL));
            }
            query.append(" c.")
                .append(filterToSQL.quoteIdentifier(geometryColumn))
                .append(".STGeometryType()")
                .append("='")
                .append(geometryType)
                .append('\'');
        } else {
            // For larger groups an inner query counts rows per non-null description within the
            // group, and the outer query orders by that count, highest first; ties come back in no
            // set order.
            query
	            .append("SELECT description FROM (")
	            .append("SELECT ")
	            .append(filterToSQL.quoteIdentifier(descriptionColumn))
	            .append(" AS description, COUNT(*) as cnt FROM ")
	            .append(filterToSQL.getEntityReferenceFromDescription(entityDescription))
	            .append(" c WHERE ")
	            .append(filterToSQL.quoteIdentifier(descriptionColumn))
	            .append("  IS NOT NULL AND ")
	            .append(viewFilter == null ? "" : viewFilter.getSQL() + " AND ");
	            
            if (styleColumn != null) {
                query.append(createStyleExpression(styleColumn, mapbasic, filterToSQL));
            }

            query.append("c.")
		        .append(filterToSQL.quoteIdentifier(geometryColumn))
		        .append(".STGeometryType()")
		        .append("=")
		        .append('\'')
		        .append(geometryType)
		        .append('\'')
		        .append(" GROUP BY ");
		        
		            // Style and type are fixed by the WHERE clause, so grouping on them as well
		            // still gives one row per description value.
		            if (styleColumn != null) {
		                query.append(filterToSQL.quoteIdentifier(styleColumn)).append(",");
		            }
		            // SQL Server needs an alias on a derived table, hence "foo", and the ordering
		            // is applied in the outer query.
		            query.append("c.")
		            .append(filterToSQL.quoteIdentifier(geometryColumn))
		            .append(".STGeometryType()")
		            .append(",")
		            .append(filterToSQL.quoteIdentifier(descriptionColumn))
		            .append(") as foo ORDER BY cnt DESC");
        }  
        return query.toString();
    }
    
    
    /**
     * Returns a condition that matches the group's style value and ends in " AND " so further
     * conditions can follow.
     */
    private static String createStyleExpression(final String styleColumn,
                                                final String mapbasic,
		                                        final FilterToSQL filterToSQL) {
    	StringBuilder styleExpression = new StringBuilder();
    	styleExpression.append(filterToSQL.quoteIdentifier(styleColumn));      
		// A null style is matched with IS NULL because = NULL matches no row in SQL.
		if (mapbasic == null) {
		    styleExpression.append(" IS NULL AND ");
		} else {
		    // Single quotes are doubled so the style string stays a literal
		    styleExpression
			   .append("=").append('\'')
			   .append(StringUtils.replace(mapbasic, "'", "''")).append('\'')
		                      .append(" AND ");
		}
		return styleExpression.toString();
    }
}

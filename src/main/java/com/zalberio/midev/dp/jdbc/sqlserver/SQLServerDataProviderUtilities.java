/*
 * Static helpers that turn filters and search geometries into SQL Server SQL text. Search inputs
 * (feature geometries, points, envelopes and buffered geometries) are first brought into the
 * coordinate system of the table's geometry column. They are then rendered by toSQLServerGeometry
 * as a geometry::STGeomFromWKB call, with the WKB as a bound parameter and the SRID written into
 * the text. Filter trees are walked to produce an optional WITH(INDEX(...)) table hint for the
 * filtered column's index, and null is returned wherever no hint applies. Other helpers read a
 * column's SRID from the database, detect GEOGRAPHY columns from data-source metadata, and check
 * order-by text for a direction keyword.
 */
package com.zalberio.midev.dp.jdbc.sqlserver;

import com.zalberio.midev.coordsys.CodeSet;
import com.zalberio.midev.coordsys.CoordSys;
import com.zalberio.midev.coordsys.util.CoordSysUtilities;
import com.zalberio.midev.data.ITableMetadata;
import com.zalberio.midev.dp.jdbc.IJDBCTableMetadata;
import com.zalberio.midev.dp.jdbc.core.JDBCIndex;
import com.zalberio.midev.dp.jdbc.core.JDBCUtilities;
import com.zalberio.midev.dp.sql.support.internal.BoundParameter;
import com.zalberio.midev.dp.sql.support.internal.SQLFragment;
import com.zalberio.midev.feature.IGeometryAttributeDefinition;
import com.zalberio.midev.feature.impl.AllType;
import com.zalberio.midev.feature.util.AttributeDefinitionCollection;
import com.zalberio.midev.geometry.DirectPosition;
import com.zalberio.midev.geometry.Envelope;
import com.zalberio.midev.geometry.GeometryUtilities;
import com.zalberio.midev.geometry.IFeatureGeometry;
import com.zalberio.midev.geometry.impl.GeometryFactory;
import com.zalberio.midev.geometry.operations.GeometryOperations;
import com.zalberio.midev.language.filter.DistanceFilter;
import com.zalberio.midev.language.filter.DistanceFilterType;
import com.zalberio.midev.language.filter.EnvelopeFilter;
import com.zalberio.midev.language.filter.GeometryFilter;
import com.zalberio.midev.language.filter.GeometryOperator;
import com.zalberio.midev.language.filter.IFilter;
import com.zalberio.midev.language.filter.LogicalFilter;
import com.zalberio.midev.language.filter.LogicalOperator;
import com.zalberio.midev.metadata.Metadata;
import com.zalberio.midev.persistence.wkb.WKBUtilities;
import com.zalberio.midev.unit.Length;
import com.zalberio.midev.unit.LinearUnit;
import com.zalberio.midev.unit.Offset;
import com.zalberio.midev.util.Code;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.List;

import org.apache.commons.dbutils.DbUtils;

public final class SQLServerDataProviderUtilities {
    private static final String GEOGRAPHY = "GEOGRAPHY";
    static final String ENTITY_TYPE_TABLE = "TABLE";
    static final String IS_DEFAULT_COORD_SYS_USED = "isDefaultCoordSys";
    private SQLServerDataProviderUtilities() {
    }

    /**
     * Returns true only when the attribute's data-source metadata holds a "columnDataType" entry
     * equal to GEOGRAPHY, ignoring case, so "geography" also matches. A null definition, null
     * metadata or a missing entry all give false, so a raw lookup result can be passed in.
     */
    static boolean isGeographyColumnType(IGeometryAttributeDefinition attributeDefinition) {
        if(attributeDefinition==null) {
            return false;
        }
        final Metadata metadata = attributeDefinition.getDataSourceAttributeMetadata();
        if(metadata==null) {
            return false;
        }

         final Metadata dataType = metadata.get("columnDataType");
        return dataType!=null && GEOGRAPHY.equalsIgnoreCase(dataType.getValue());
    }

    /**
     * Reads the first column of the first row of the SRID query and returns 0 when no row comes
     * back. Any failure is wrapped in SQLServerDataAccessException. Only the result set is closed
     * here; the connection stays open for the caller.
     */
    static int getEPSGCodeForSpatialColumn(Connection connection, String columnName, String tableName, String schema) {
        ResultSet resultSet = null;
        try {
            resultSet = JDBCUtilities.executeSelect(connection, SQLServerQueries.getSRIDQuery(columnName, schema, tableName), null, false);
            if(!resultSet.next()) {
                return 0;
            }
            return resultSet.getInt(1);
        } catch (Exception e) {
            throw new SQLServerDataAccessException(e.getMessage(), e);
        } finally {
            DbUtils.closeQuietly(resultSet);
        }
    }

    static boolean isOrderByDirectionPresent(String orderBy) {

        if(orderBy == null) return false;
        // The keywords are matched case-insensitively with a leading space and must start after
        // index 0. For example, "name DESC" lowercases to "name desc", where " desc" is found at
        // 4, so the result is true; "name" alone gives false.
        return  orderBy.toLowerCase().indexOf(" asc") > 0 ||  orderBy.toLowerCase().indexOf(" desc") > 0;
    }

    public static int getEPSGCode(IFeatureGeometry featureGeometry) {
        return CoordSysUtilities.getEPSGCode(featureGeometry.getCoordSys());
    }

    /**
     * Dispatches on the filter's runtime type. An OR filter never yields a hint. Other logical
     * filters try their operands in order and return the first non-null hint, recursing into
     * nested logical filters. Any other filter type gives null.
     */
    static String createSpatialIndexSql(IJDBCTableMetadata jdbcTableMetadata, IFilter filter) {
        if(filter instanceof DistanceFilter) {
            return createSpatialIndexSql(jdbcTableMetadata, (DistanceFilter)filter);
        }
        if(filter instanceof GeometryFilter) {
            return createSpatialIndexSql(jdbcTableMetadata, (GeometryFilter)filter);
        }
        if(filter instanceof EnvelopeFilter) {
            return createSpatialIndexSql(jdbcTableMetadata, (EnvelopeFilter)filter);
        }

        if(filter instanceof LogicalFilter) {
            LogicalFilter logicalFilter = (LogicalFilter) filter;
            if(logicalFilter.getLogicalOperator() == LogicalOperator.OR) {
                return null;
            } else {
                for (IFilter childFilter : logicalFilter.getOperands()) {
                    // Operands of any other type are skipped, so they cannot stop the search for a
                    // later spatial operand.
                    if (childFilter instanceof GeometryFilter || childFilter instanceof DistanceFilter ||  childFilter instanceof EnvelopeFilter || childFilter instanceof LogicalFilter) {
                        String indexSql = createSpatialIndexSql(jdbcTableMetadata, childFilter);
                        if(indexSql != null) {
                            return indexSql;
                        }
                    }
                }
            }
        }
        return null;
    }

    private static String createSpatialIndexSql(IJDBCTableMetadata jdbcTableMetadata, DistanceFilter filter) {
        return createSpatialIndexSql(jdbcTableMetadata, filter.getDistanceFilterType(), filter.getGeometryAttributeName());
    }

    /**
     * Envelope filters use the column's index whenever one exists, with no further check on the
     * filter.
     */
    private static String createSpatialIndexSql(IJDBCTableMetadata jdbcTableMetadata, EnvelopeFilter filter) {
        JDBCIndex jdbcIndex = jdbcTableMetadata.getIndex(filter.getGeometryAttributeName());
        if(jdbcIndex==null) {
            return null;
        }
        return toSQL(jdbcIndex);
    }

    private static String createSpatialIndexSql(IJDBCTableMetadata jdbcTableMetadata, DistanceFilterType distanceFilterType, String geometryColumnName) {
        JDBCIndex jdbcIndex = jdbcTableMetadata.getIndex(geometryColumnName);
        if(jdbcIndex==null) {
            return null;
        }

        // CENTROID_BEYOND and ENTIRELY_BEYOND give no hint; every other distance type uses the
        // column's index when one exists.
        switch (distanceFilterType) {
            case CENTROID_BEYOND:
            case ENTIRELY_BEYOND:
                return null;
            default:
                return toSQL(jdbcIndex);
        }
    }

    private static String createSpatialIndexSql(IJDBCTableMetadata jdbcTableMetadata, GeometryFilter filter) {
        final String geometryColumnName = filter.getGeometryAttributeName();
        final IGeometryAttributeDefinition geomAttDef = (IGeometryAttributeDefinition) jdbcTableMetadata.getAttributeDefinitions().get(geometryColumnName);
        // Geography columns get no hint from this path, even if an index exists; a null definition
        // is not treated as geography here.
        if(isGeographyColumnType(geomAttDef)) {
            return null;
        }
        final JDBCIndex jdbcIndex = jdbcTableMetadata.getIndex(geomAttDef.getName());
        if(jdbcIndex==null) {
            return null;
        }

        final GeometryOperator geometryOperator = filter.getGeometryOperator();
        // CROSSES and DISJOINT give no hint; all other geometry operators use the index.
        switch (geometryOperator) {
            case CROSSES:
            case DISJOINT:
                return null;
            default:
                return toSQL(jdbcIndex);
        }
    }

    private static String toSQL(JDBCIndex jdbcIndex) {
        // The index name is double-quoted, with embedded quotes doubled: an index named my"idx
        // becomes ` WITH(INDEX("my""idx"))`. The leading space lets the hint be appended directly
        // after a table reference.
        return " WITH(INDEX(\"" + jdbcIndex.getIndexName().replace("\"", "\"\"") + "\"))";
    }

    /**
     * Depth-first search that returns true as soon as any operand, at any nesting depth, is a
     * geometry, distance or envelope filter. Unlike createSpatialIndexSql, OR filters are searched
     * too. An empty operand list gives false.
     */
    static boolean hasSpatialFilter(LogicalFilter filter) {
        final List<IFilter> operands = filter.getOperands();
        for (IFilter childFilter : operands) {
            if(childFilter instanceof GeometryFilter || childFilter instanceof DistanceFilter || childFilter instanceof EnvelopeFilter) {
                return true;
            }
            if(childFilter instanceof LogicalFilter) {
                if(hasSpatialFilter((LogicalFilter)childFilter)) {
                    return true;
                }
            }
        }
        return false;
    }

    static SQLFragment<BoundParameter> convertGeometry(IFeatureGeometry searchGeometry, ITableMetadata tableMetadata, String geomColumn) {
        final IGeometryAttributeDefinition geomAttDefinition = getGeometryAttributeDefinition(tableMetadata, geomColumn);

        final CoordSys dbTableCoordSys = geomAttDefinition.getSpatialInfo().getCoordSys();
        // The search geometry is converted into the column's coordinate system before rendering,
        // so the SRID written later matches the table.
        searchGeometry = GeometryUtilities.convertIfNecessary(searchGeometry, dbTableCoordSys);

        return toSQLServerGeometry(searchGeometry);

    }

    static SQLFragment<BoundParameter> convertGeometry(DirectPosition representativePoint, ITableMetadata tableMetadata, String geomColumn) {
        final IGeometryAttributeDefinition geomAttDefinition = getGeometryAttributeDefinition(tableMetadata, geomColumn);
        // The point is built directly with the column's SpatialInfo, so the position is taken to
        // be in the column's coordinate system already; no conversion is done.
        final GeometryFactory geometryFactory = new GeometryFactory(geomAttDefinition.getSpatialInfo());
        return toSQLServerGeometry(geometryFactory.newPoint(representativePoint));
    }

    static SQLFragment<BoundParameter> convertGeometry(Envelope envelope, ITableMetadata tableMetadata, String geomColumn) {
        final IGeometryAttributeDefinition geomAttDefinition = getGeometryAttributeDefinition(tableMetadata, geomColumn);

        // A copy is made only when the coordinate systems are not equivalent; otherwise the
        // caller's envelope is used as is.
        if(!geomAttDefinition.getSpatialInfo().getCoordSys().equivalent(envelope.getSpatialInfo().getCoordSys())){
           envelope = envelope.getCopy(geomAttDefinition.getSpatialInfo());
        }
        return toSQLServerGeometry(GeometryUtilities.convertToFeatureGeometry(envelope));
    }


    static SQLFragment<BoundParameter> convertGeometry(IFeatureGeometry searchGeometry, ITableMetadata tableMetadata, String geomColumn, Length maxdistance) {
        final IGeometryAttributeDefinition geomAttDefinition = getGeometryAttributeDefinition(tableMetadata, geomColumn);

        // For distance searches the rendered geometry is the search geometry buffered by
        // maxdistance, not the geometry itself.
        searchGeometry = createBuffer(searchGeometry, geomAttDefinition, maxdistance);
        return toSQLServerGeometry(searchGeometry);

    }

    static IFeatureGeometry createBuffer(IFeatureGeometry searchGeometry, IGeometryAttributeDefinition geomAttDefinition, Length maxdistance) {
        final CoordSys dbTableCoordSys = geomAttDefinition.getSpatialInfo().getCoordSys();
        // The conversion is done before buffering, so the buffer is built in the table's
        // coordinate system.
        searchGeometry = GeometryUtilities.convertIfNecessary(searchGeometry, dbTableCoordSys);
        // The distance is normalised to meters whatever its input unit; for example, 2 kilometers
        // becomes an Offset of 2000 meters.
        Offset distance = new Offset(maxdistance.getValue(LinearUnit.METER), LinearUnit.METER);
        return GeometryOperations.buffer(searchGeometry, distance, 50);
    }

    /**
     * Produces geometry::STGeomFromWKB(<bound WKB>,<srid>). The geometry bytes travel as a bound
     * parameter, while the SRID is literal text from getSRID. For a geometry whose coordinate
     * system carries EPSG code 4326, the SRID text is 4326.
     */
    static SQLFragment<BoundParameter> toSQLServerGeometry(IFeatureGeometry featureGeometry) {
        final SQLFragment.Builder<BoundParameter> geometryBuilder = new SQLFragment.Builder<BoundParameter>();
        final CoordSys coordSys = featureGeometry.getCoordSys();

        final AllType paramValue =  new AllType(WKBUtilities.toWKB(featureGeometry));
        final BoundParameter boundParameter = new BoundParameter(paramValue);
        geometryBuilder.append("geometry::STGeomFromWKB");
        geometryBuilder.append('(');
        geometryBuilder.append(boundParameter);
        geometryBuilder.append(',');
        geometryBuilder.append(getSRID(coordSys));
        geometryBuilder.append(')');
        return geometryBuilder.toSQLFragment();

    }
    
    
    
    /**
     * The lookup result is cast, so an attribute under that name that is not a geometry definition
     * fails with ClassCastException.
     */
    static IGeometryAttributeDefinition getGeometryAttributeDefinition(ITableMetadata tableMetadata, String geomColumn) {
        final AttributeDefinitionCollection attDefCollection = tableMetadata.getAttributeDefinitions();

        return  (IGeometryAttributeDefinition) attDefCollection.get(geomColumn);
    }

    private static String getSRID(final CoordSys coordSys) {
        final CodeSet codeSet = coordSys.getCodes();
        final Code code = codeSet.getFirstCode("EPSG");
        // A coordinate system with no EPSG code renders SRID 0; otherwise the first EPSG code's
        // text is used as is.
        if(code==null) {
            return String.valueOf(0);
        }
        return code.getCode();
    }
}

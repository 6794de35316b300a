/*
 * Generates SQL Server flavoured SQL for the JDBC layer. Geometry values are written as
 * STGeomFromWKB constructor calls that carry the column's EPSG code, attribute types are mapped to
 * SQL Server column types, and CREATE SPATIAL INDEX statements are built. One eagerly created
 * instance is shared through getInstance. buildCreateQuery runs validate before handing off to the
 * parent, so bad key setups are rejected before any SQL text exists. When a spatial index is
 * requested without bounds, they come from the coordinate system's MBR, or failing that from the
 * WGS84 world extent converted into the column's spatial info.
 */
package com.zalberio.midev.dp.jdbc.sqlserver;

import com.zalberio.midev.coordsys.CoordSys;
import com.zalberio.midev.coordsys.CoordSysConstants;
import com.zalberio.midev.coordsys.util.CoordSysUtilities;
import com.zalberio.midev.dp.jdbc.JDBCQueryBuilder;
import com.zalberio.midev.dp.jdbc.utils.JdbcDataAccessUtilities;
import com.zalberio.midev.dp.sql.support.internal.BoundParameter;
import com.zalberio.midev.dp.sql.support.internal.FilterToSQL;
import com.zalberio.midev.dp.sql.support.internal.SQLFragment;
import com.zalberio.midev.feature.AttributeType;
import com.zalberio.midev.feature.IAttributeDefinition;
import com.zalberio.midev.feature.IGeometryAttributeDefinition;
import com.zalberio.midev.feature.PrimaryKeyMetadata;
import com.zalberio.midev.feature.util.AttributeDefinitionCollection;
import com.zalberio.midev.feature.util.FeatureUtilities;
import com.zalberio.midev.geometry.Envelope;
import com.zalberio.midev.geometry.GeometryUtilities;
import com.zalberio.midev.geometry.SpatialInfo;
import com.zalberio.midev.util.DoubleRect;

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * SQL Server specific implementation of query builder.
 */
final class SQLServerQueryBuilder extends JDBCQueryBuilder {

  /**
   * Single shared instance handed out by getInstance; the private constructor stops other code
   * from creating more.
   */
  private static final SQLServerQueryBuilder INSTANCE = new SQLServerQueryBuilder();

  private SQLServerQueryBuilder() {

  }

  static SQLServerQueryBuilder getInstance() {

    return INSTANCE;
  }

  @Override
  protected void appendAttributeForInsert(final StringBuilder queryBuilder,
      final StringBuilder valueBuilder, final IAttributeDefinition ad,
      final FilterToSQL filterToSQL) {

    // The column name goes to queryBuilder while the value expression goes to valueBuilder, so
    // both must grow in step with the parent's handling of other columns. For example, a geometry
    // column in EPSG 4326 adds geometry::STGeomFromWKB(?,4326) to the values, and the WKB bytes
    // are bound to that one placeholder.
    if (ad.getDataType() == AttributeType.FEATURE_GEOMETRY) {
      final IGeometryAttributeDefinition geometryDef = (IGeometryAttributeDefinition) ad;
      queryBuilder.append(filterToSQL.quoteIdentifier(geometryDef.getName()));
      // This one flag chooses both the constructor type and whether MakeValid is appended.
      final boolean isGeography = SQLServerDataProviderUtilities.isGeographyColumnType(geometryDef);

      if (isGeography) {
        valueBuilder.append("geography::STGeomFromWKB");
      } else {
        valueBuilder.append("geometry::STGeomFromWKB");
      }
      valueBuilder.append("(?,");
      valueBuilder.append(CoordSysUtilities.getEPSGCode(geometryDef.getSpatialInfo().getCoordSys()));
      valueBuilder.append(')');

      // Only geography values are passed through MakeValid, which turns invalid input shapes into
      // valid geography instances before they are stored.
      if (isGeography) {
        valueBuilder.append(".MakeValid()");
      }
    } else {
      super.appendAttributeForInsert(queryBuilder, valueBuilder, ad, filterToSQL);
    }
  }

  @Override
  protected void appendAttribute(final StringBuilder queryBuilder,
      final IAttributeDefinition ad, final FilterToSQL filterToSQL) {

    // Assignment form of the same expression, for example "geom"=geometry::STGeomFromWKB(?,4326),
    // written into a single builder.
    if (ad.getDataType() == AttributeType.FEATURE_GEOMETRY) {
      final IGeometryAttributeDefinition geometryDef = (IGeometryAttributeDefinition) ad;
      queryBuilder.append(filterToSQL.quoteIdentifier(geometryDef.getName())).append('=');
      final boolean isGeography = SQLServerDataProviderUtilities.isGeographyColumnType(geometryDef);

      if (isGeography) {
        queryBuilder.append("geography::STGeomFromWKB");
      } else {
        queryBuilder.append("geometry::STGeomFromWKB");
      }
      queryBuilder.append("(?,");
      queryBuilder.append(CoordSysUtilities.getEPSGCode(geometryDef.getSpatialInfo().getCoordSys()));
      queryBuilder.append(')');

      if (isGeography) {
        queryBuilder.append(".MakeValid()");
      }
    } else {
      super.appendAttribute(queryBuilder, ad, filterToSQL);
    }
  }

  @Override
  protected void appendAttribute(final SQLFragment.Builder<BoundParameter> queryBuilder,
      final IAttributeDefinition ad, final FilterToSQL filterToSQL,
      final BoundParameter param) {

    // Same as the assignment form, but the placeholder is the supplied BoundParameter appended
    // into the fragment, so the value stays tied to its position in the statement.
    if (ad.getDataType() == AttributeType.FEATURE_GEOMETRY) {
      final IGeometryAttributeDefinition geometryDef = (IGeometryAttributeDefinition) ad;
      queryBuilder.append(filterToSQL.quoteIdentifier(geometryDef.getName())).append('=');
      final boolean isGeography = SQLServerDataProviderUtilities.isGeographyColumnType(geometryDef);

      if (isGeography) {
        queryBuilder.append("geography::STGeomFromWKB");
      } else {
        queryBuilder.append("geometry::STGeomFromWKB");
      }
      queryBuilder.append('(');
      queryBuilder.append(param);
      queryBuilder.append(',');
      queryBuilder.append(CoordSysUtilities.getEPSGCode(geometryDef.getSpatialInfo().getCoordSys()));
      queryBuilder.append(')');

      if (isGeography) {
        queryBuilder.append(".MakeValid()");
      }
    } else {
      super.appendAttribute(queryBuilder, ad, filterToSQL, param);
    }
  }

  @Override
  public String buildCreateQuery(final AttributeDefinitionCollection attributeDefinitions,
      final PrimaryKeyMetadata primaryKeyMetadata, final String schema,
      final String tableName, final FilterToSQL filterToSQL) {
    // validate throws before the parent builds any CREATE text, so invalid definitions never reach
    // the database.
    validate(attributeDefinitions, primaryKeyMetadata);
    return super.buildCreateQuery(attributeDefinitions, primaryKeyMetadata, schema, tableName, filterToSQL);
  }

  /**
   * The bounds argument may be null and is then derived from the column. For example, schema
   * "dbo", table "Roads" and column "Geom" give the index name SIndx_dbo_Roads_Geom; with an empty
   * schema the name is SIndx_Roads_Geom and the table is not schema-qualified.
   */
  public String buildSpatialIndexQuery(final IGeometryAttributeDefinition geometryAttributeDefinition,
      final String schema, final String tableName, DoubleRect bounds,
      final FilterToSQL filterToSQL) {

    final String geometryColumnName = geometryAttributeDefinition.getName();

    if (bounds == null) {
      bounds = getBoundsForSpatialIndex(geometryAttributeDefinition);
    }

    final StringBuilder queryBuilder = new StringBuilder();
    final boolean hasSchema = StringUtils.isNotEmpty(schema);

    // The name is assembled from raw, unquoted parts and then quoted as one identifier.
    String spatialIndexName = "SIndx_";

    if (hasSchema) {
      spatialIndexName += schema + '_';
    }
    spatialIndexName += tableName + '_' + geometryColumnName;

    queryBuilder.append("CREATE SPATIAL INDEX ")
       .append(filterToSQL.quoteIdentifier(spatialIndexName))
       .append(" ON ");

    if (hasSchema) {
      queryBuilder.append(filterToSQL.quoteIdentifier(schema)).append('.');
    }

    queryBuilder.append(filterToSQL.quoteIdentifier(tableName))
       .append('(')
       .append(filterToSQL.quoteIdentifier(geometryColumnName))
       .append(')')
       .append(" WITH (BOUNDING_BOX = (")
       .append(bounds.getMinX()).append(',')
       .append(bounds.getMinY()).append(',')
       .append(bounds.getMaxX()).append(',')
       .append(bounds.getMaxY())
       .append("))");

    return queryBuilder.toString();
  }

  /**
   * Width decides variable-size types. A STRING with width 0 or less becomes NVARCHAR(MAX), while
   * a positive width defers to the parent; BINARY follows the same rule with VARBINARY(MAX).
   * Unlisted types also go to the parent.
   */
  @Override
  protected void appendDataSourceDataType(final String attributeName,
      final AttributeType attributeType, final int attributeWidth,
      final StringBuilder queryBuilder) {

    switch (attributeType) {
    case BOOLEAN:
      queryBuilder.append("BIT");
      break;

    // In SQL Server, REAL is single precision and FLOAT defaults to double precision, so
    // single-precision FLOAT maps to REAL while DOUBLE and DBASE_DECIMAL map to FLOAT.
    case FLOAT:
      queryBuilder.append("REAL");
      break;

    case DOUBLE:
    case DBASE_DECIMAL:
      queryBuilder.append("FLOAT");
      break;

    case STRING:
      if (attributeWidth > 0) {
        super.appendDataSourceDataType(attributeName, attributeType, attributeWidth, queryBuilder);
      } else {
        queryBuilder.append("NVARCHAR(MAX)");
      }
      break;

    case BINARY:
      if (attributeWidth > 0) {
        super.appendDataSourceDataType(attributeName, attributeType, attributeWidth, queryBuilder);
      } else {
        queryBuilder.append("VARBINARY(MAX)");
      }
      break;

    case FEATURE_GEOMETRY:
      queryBuilder.append("GEOMETRY");
      break;

    case DATE_TIME_ZONE:
      queryBuilder.append("DATETIMEOFFSET");
      break;

    default:
      super.appendDataSourceDataType(attributeName, attributeType, attributeWidth, queryBuilder);
    }
  }

  /**
   * Identity numbering starts at 1 and steps by 1.
   */
  protected void appendAutoIncrementKey(final StringBuilder queryBuilder) {

    queryBuilder.append("IDENTITY(1, 1)");
  }

  /**
   * The checks run in this order. A default geometry column with no primary key attributes fails
   * first. Then a missing key, an empty key, or a key with no read-only attributes passes. More
   * than one read-only key attribute fails. A single read-only attribute must be BYTE,
   * SHORT_INTEGER, INTEGER or LONG_INTEGER.
   */
  private void validate(final AttributeDefinitionCollection adc, final PrimaryKeyMetadata primaryKeyMetadata) {

    final IGeometryAttributeDefinition geometryAttributeDefinition =
        FeatureUtilities.getDefaultGeometryAttributeDefinition(adc);

    if (geometryAttributeDefinition != null &&
        (primaryKeyMetadata == null || CollectionUtils.isEmpty(primaryKeyMetadata.getAttributes()))) {
      throw new SQLServerDataAccessException("Table should have primary key column to create spatial index.");
    }

    // Reached with a null key only when there is no default geometry column, so tables without
    // geometry may have no key.
    if (primaryKeyMetadata == null) {
      return;
    }

    final List<IAttributeDefinition> pkAttributes = primaryKeyMetadata.getAttributes();

    if (CollectionUtils.isEmpty(pkAttributes)) {
      return;
    }

    final List<IAttributeDefinition> primaryKeyReadOnlyAttributes = JdbcDataAccessUtilities
        .getReadOnlyAttributes(pkAttributes);

    if (primaryKeyReadOnlyAttributes.isEmpty()) {
      return;
    }

    // For example, a key (id, seq) where both attributes are read-only is rejected here.
    if (primaryKeyReadOnlyAttributes.size() > 1) {
      throw new IllegalArgumentException("Composite Key can't have more than one auto-increment column.");
    }

    final AttributeType attributeType = primaryKeyReadOnlyAttributes.get(0).getDataType();

    if (attributeType != AttributeType.BYTE &&
        attributeType != AttributeType.SHORT_INTEGER &&
        attributeType != AttributeType.INTEGER &&
        attributeType != AttributeType.LONG_INTEGER) {
      throw new IllegalArgumentException("Auto-increment Primary Key should be of either type - BYTE, SHORT, INTEGER or LONG.");
    }
  }

  /**
   * The coordinate system's own MBR is preferred; only a null MBR triggers the world-extent
   * fallback.
   */
  private DoubleRect getBoundsForSpatialIndex(final IGeometryAttributeDefinition geometryAttributeDefinition) {

    final DoubleRect coordSysBounds = geometryAttributeDefinition.getSpatialInfo().getCoordSys().getMBR();

    if (coordSysBounds != null) {
      return coordSysBounds;
    }
    return getWorldBounds(geometryAttributeDefinition.getSpatialInfo());
  }

  /**
   * An envelope of the WGS84 MBR, tagged as WGS84, is converted into the column's spatial info
   * when needed. Its lower-left and upper-right corners are then copied into the DoubleRect used
   * for BOUNDING_BOX.
   */
  private DoubleRect getWorldBounds(final SpatialInfo spatialInfo) {

    final CoordSys wgs84 = CoordSysConstants.longLatWGS84;

    final Envelope envelope = new Envelope(wgs84.getMBR(), SpatialInfo.create(wgs84));
    final Envelope worldBounds = GeometryUtilities.convertIfNecessary(envelope, spatialInfo);

    return new DoubleRect(worldBounds.getLLX(), worldBounds.getLLY(), worldBounds.getURX(), worldBounds.getURY());
  }

}

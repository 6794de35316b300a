package com.zalberio.midev.dp.jdbc.sqlserver;

import com.zalberio.midev.coordsys.CoordSys;
import com.zalberio.midev.coordsys.CoordSysConstants;
import com.zalberio.midev.coordsys.util.CoordSysUtilities;
import com.zalberio.midev.dp.common.ColumnHint;
import com.zalberio.midev.dp.jdbc.IAttributeDefinitionProvider;
import com.zalberio.midev.feature.AttributeType;
import com.zalberio.midev.feature.IAttributeDefinition;
import com.zalberio.midev.feature.KeyType;
import com.zalberio.midev.feature.PrimaryKeyMetadata;
import com.zalberio.midev.feature.impl.AttributeDefinitionFactory;
import com.zalberio.midev.feature.util.AttributeDefinitionCollection;
import com.zalberio.midev.geometry.SpatialInfo;
import com.zalberio.midev.metadata.Metadata;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

/**
 * Reads the attribute definitions and primary key of a SQL Server table from the catalog.
 */
final class SQLServerAttributeDefinitionProvider implements IAttributeDefinitionProvider {

    private static final SQLServerAttributeDefinitionProvider INSTANCE = new SQLServerAttributeDefinitionProvider();

    /**
     * Ordering by column_id keeps the definitions in table order. Joining on user_type_id yields a
     * user-defined type's own name, which toAttributeType maps to STRING.
     */
    private static final String COLUMNS_QUERY = "SELECT c.name, t.name, c.max_length, c.is_nullable, c.is_identity"
            + " FROM sys.columns c JOIN sys.types t ON t.user_type_id = c.user_type_id"
            + " WHERE c.object_id = OBJECT_ID(?) ORDER BY c.column_id";

    /**
     * The coordinate system of a column with SRID 0: longitude and latitude on WGS 84, with no
     * EPSG code, so that values written through it keep SRID 0.
     */
    static final CoordSys DEFAULT_COORD_SYS = new CoordSys(CoordSysConstants.longLatWGS84.getCRS(), 0);

    private SQLServerAttributeDefinitionProvider() {
    }

    static SQLServerAttributeDefinitionProvider getInstance() {
        return INSTANCE;
    }

    @Override
    public AttributeDefinitionCollection getAttributeDefinitions(final Connection connection, final String schema, final String table,
            final List<ColumnHint> columnHints) throws SQLException {
        final List<IAttributeDefinition> attributeDefinitions = new ArrayList<>();
        try (PreparedStatement statement = connection.prepareStatement(COLUMNS_QUERY)) {
            // The quoted, schema-qualified name is bound as a parameter for OBJECT_ID.
            statement.setString(1, SQLServerQueries.getObjectName(schema, table));
            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    final String name = resultSet.getString(1);
                    final String typeName = resultSet.getString(2);
                    // nvarchar and nchar lengths are in bytes, two a character; -1 stands for MAX.
                    int width = resultSet.getInt(3);
                    // For example, nvarchar(50) has max_length 100, so its width is 50; MAX stays
                    // -1 because only positive widths are halved.
                    if (width > 0 && ("nvarchar".equalsIgnoreCase(typeName) || "nchar".equalsIgnoreCase(typeName))) {
                        width /= 2;
                    }
                    // A spatial column that no hint gives a coordinate system gets one from its
                    // SRID. It is inserted at the front of the caller's list, which must accept
                    // additions. At the front, the lookup without the coordinate-system condition
                    // also finds it ahead of any caller hint for the same column.
                    if (isSpatialType(typeName) && findHint(columnHints, name, true) == null) {
                        final int srid = SQLServerDataProviderUtilities.getEPSGCodeForSpatialColumn(connection, name, table, schema);
                        columnHints.add(0, createGeometryHint(name, srid));
                    }
                    // Column 4 is is_nullable; column 5, is_identity, becomes readOnly, so
                    // identity columns are never written.
                    attributeDefinitions.add(createAttributeDefinition(name, typeName, width, resultSet.getBoolean(4),
                            resultSet.getBoolean(5), columnHints));
                }
            }
        }
        return new AttributeDefinitionCollection(attributeDefinitions);
    }

    @Override
    public PrimaryKeyMetadata getPrimaryKeyMetadata(final Connection connection, final String schema, final String table,
            final AttributeDefinitionCollection attributeDefinitions) throws SQLException {
        // Keyed by KEY_SEQ, so the key columns come out in key order whatever order the driver
        // returns them in; rows with KEY_SEQ 2 then 1 give columns 1, 2.
        final TreeMap<Integer, IAttributeDefinition> keyColumns = new TreeMap<>();
        // Here schema and table are passed unquoted to the JDBC metadata call, unlike the catalog
        // queries that use getObjectName.
        try (ResultSet resultSet = connection.getMetaData().getPrimaryKeys(null, schema, table)) {
            while (resultSet.next()) {
                keyColumns.put(resultSet.getInt("KEY_SEQ"), attributeDefinitions.get(resultSet.getString("COLUMN_NAME")));
            }
        }
        // A table without a key has no key metadata, so paging orders by its first column.
        return keyColumns.isEmpty() ? null : new PrimaryKeyMetadata(KeyType.EXPLICIT, new ArrayList<>(keyColumns.values()));
    }

    /**
     * Type names are matched case-insensitively.
     */
    static boolean isSpatialType(final String typeName) {
        return "geometry".equalsIgnoreCase(typeName) || "geography".equalsIgnoreCase(typeName);
    }

    /**
     * The hint of a geometry column: the coordinate system of its SRID; for SRID 0 a default
     * coordinate system, flagged by the IS_DEFAULT_COORD_SYS_USED metadata.
     */
    static ColumnHint createGeometryHint(final String column, final int srid) {
        final Metadata metadata = new Metadata(column, null);
        // SRID 0 carries no EPSG code, so the default coordinate system is used and flagged in the
        // metadata for later writes.
        if (srid == 0) {
            metadata.add(new Metadata(SQLServerDataProviderUtilities.IS_DEFAULT_COORD_SYS_USED, "true"));
            return new ColumnHint(column, AttributeType.FEATURE_GEOMETRY, DEFAULT_COORD_SYS, metadata);
        }
        return new ColumnHint(column, AttributeType.FEATURE_GEOMETRY, CoordSysUtilities.getCoordSys(srid), metadata);
    }

    /**
     * The hint for the column, or with a coordinate system only, the one that gives it one.
     */
    static ColumnHint findHint(final List<ColumnHint> columnHints, final String column, final boolean withCoordSys) {
        // Names match case-insensitively and the first match wins, so the order of the list
        // decides between hints for one column.
        return columnHints.stream().filter(hint -> hint.getName().equalsIgnoreCase(column) && (!withCoordSys || hint.getCoordSys() != null))
                .findFirst().orElse(null);
    }

    /**
     * Creates the definition of a column of a SQL Server type. A column hinted as STYLE is a style
     * column; a geometry column takes the coordinate system of its hint, the first style column as
     * its default style attribute and the column type as the columnDataType metadata.
     */
    static IAttributeDefinition createAttributeDefinition(final String name, final String typeName, final int width, final boolean nullable,
            final boolean readOnly, final List<ColumnHint> columnHints) {
        final ColumnHint hint = findHint(columnHints, name, false);
        // Only a STYLE hint overrides the SQL type; any other hinted type is ignored here.
        final AttributeType type = hint != null && hint.getAttributeType() == AttributeType.STYLE ? AttributeType.STYLE : toAttributeType(typeName);
        if (type != AttributeType.FEATURE_GEOMETRY) {
            return AttributeDefinitionFactory.createAttributeDefinition(name, type, width, nullable, readOnly, null);
        }
        // The first STYLE hint in the list, for any column, names the default style attribute.
        final ColumnHint styleHint = columnHints.stream().filter(h -> h.getAttributeType() == AttributeType.STYLE).findFirst().orElse(null);
        // For example, "GEOMETRY" or "GEOGRAPHY".
        final Metadata metadata = new Metadata(name, null).add(new Metadata("columnDataType", typeName.toUpperCase(Locale.ROOT)));
        // A geometry column must have a hint with a coordinate system by now, or this dereferences
        // null; both hint providers add one for each spatial column.
        return AttributeDefinitionFactory.createFeatureGeometryAttributeDefinition(name, SpatialInfo.create(findHint(columnHints, name, true).getCoordSys()),
                nullable, readOnly, null, styleHint == null ? null : styleHint.getName(), metadata);
    }

    /**
     * Maps a SQL Server type name to an attribute type, the reverse of
     * SQLServerQueryBuilder.appendDataSourceDataType.
     */
    static AttributeType toAttributeType(final String typeName) {
        // Lower-cased with " identity" removed, so "INT IDENTITY" maps like "int". Every name not
        // listed, including character types, maps to STRING.
        switch (typeName.toLowerCase(Locale.ROOT).replace(" identity", "")) {
            case "bit":
                return AttributeType.BOOLEAN;
            case "tinyint":
                return AttributeType.BYTE;
            case "smallint":
                return AttributeType.SHORT_INTEGER;
            case "int":
                return AttributeType.INTEGER;
            case "bigint":
                return AttributeType.LONG_INTEGER;
            case "real":
                return AttributeType.FLOAT;
            // T-SQL real is 4-byte and float is 8-byte by default, hence FLOAT and DOUBLE.
            case "float":
                return AttributeType.DOUBLE;
            case "decimal":
            case "numeric":
            case "money":
                return AttributeType.DBASE_DECIMAL;
            case "date":
                return AttributeType.DATE;
            case "time":
                return AttributeType.TIME;
            case "datetime":
            case "datetime2":
            case "smalldatetime":
                return AttributeType.DATE_TIME;
            case "datetimeoffset":
                return AttributeType.DATE_TIME_ZONE;
            case "binary":
            case "varbinary":
                return AttributeType.BINARY;
            case "geometry":
            case "geography":
                return AttributeType.FEATURE_GEOMETRY;
            default:
                return AttributeType.STRING;
        }
    }
}

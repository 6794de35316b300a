/*
 * Exercises SQLServerDataSource against the database prepared by SQLServerTestSupport, covering
 * pooled connections and closing, opening tables by name, by view and by query, table caching,
 * creating and deleting tables, uploading and replacing rows, the static metadata check that
 * guards a replace, and the extents of a geometry column. Each test builds its tables through the
 * support helpers (uploadPoints, execute, feature, iterate) and then reads them back through the
 * shared dataSource field. Tables made by uploadPoints hold row i with id i, name "p" + i and a
 * WGS84 point at (i i).
 */
package com.zalberio.midev.dp.jdbc.sqlserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalberio.midev.coordsys.util.CoordSysUtilities;
import com.zalberio.midev.data.DataAccessException;
import com.zalberio.midev.data.IDataSourceTable;
import com.zalberio.midev.dp.common.ColumnHint;
import com.zalberio.midev.dp.jdbc.IJDBCTableDefinition;
import com.zalberio.midev.dp.jdbc.IJDBCTableMetadata;
import com.zalberio.midev.dp.jdbc.JDBCTableMetadata;
import com.zalberio.midev.dp.jdbc.NonCacheableTableWrapper;
import com.zalberio.midev.feature.AttributeType;
import com.zalberio.midev.feature.IAttributeDefinition;
import com.zalberio.midev.feature.IFeature;
import com.zalberio.midev.feature.IGeometryAttributeDefinition;
import com.zalberio.midev.feature.KeyType;
import com.zalberio.midev.feature.PrimaryKeyMetadata;
import com.zalberio.midev.feature.impl.AttributeDefinitionFactory;
import com.zalberio.midev.feature.impl.FeatureMetadata;
import com.zalberio.midev.feature.util.AttributeDefinitionCollection;
import com.zalberio.midev.geometry.Envelope;
import com.zalberio.midev.language.filter.FilterSearch;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.junit.jupiter.api.Test;

class SQLServerDataSourceTest extends SQLServerTestSupport {

    @Test
    void connectsThroughAPoolAndClosesWithItsTables() throws Exception {
        // An open data source is listed by the provider singleton, and closing it must remove it
        // from that list.
        assertTrue(SQLServerDataProvider.getInstance().getDataSources().contains(dataSource));
        try (Connection connection = dataSource.obtainConnection()) {
            // A class name containing "dbcp2" shows the connection comes from the DBCP2 pool
            // rather than straight from the JDBC driver.
            assertTrue(connection.getClass().getName().contains("dbcp2"));
        }
        // This table is opened before the close so the test can check that closing the data source
        // also closes its tables.
        SQLServerTable table = uploadPoints("t", 1);
        dataSource.close();
        assertTrue(table.isClosed() && dataSource.isClosed());
        assertFalse(SQLServerDataProvider.getInstance().getDataSources().contains(dataSource));
        // Once closed, the data source does not reopen its pool: both getting a connection and
        // opening a table throw DataAccessException.
        assertThrows(DataAccessException.class, dataSource::obtainConnection);
        assertThrows(DataAccessException.class, () -> dataSource.openTable("dbo", "t"));
    }

    @Test
    void opensANamedTableWithItsMetadataAndCachesIt() throws Exception {
        // Together the columns cover a key, a bounded string, a date, a float, a plain string that
        // a hint will turn into a style, and a geometry.
        execute("CREATE TABLE dbo.t (id INT NOT NULL PRIMARY KEY, name NVARCHAR(30), born DATE, score FLOAT, style NVARCHAR(100), geom GEOMETRY)");
        // The geometry is stored with SRID 4326, so the column's coordinate system can be read
        // from the stored row.
        execute("INSERT INTO dbo.t VALUES (1, 'a', '2020-01-02', NULL, NULL, geometry::STGeomFromWKB(STAsBinary(geometry::STGeomFromWKB(X'0101000000000000000000F03F0000000000000040', 4326)), 4326))");
        // The spatial index gets an explicit name so the metadata lookup further down can be
        // matched against it.
        execute("CREATE SPATIAL INDEX six ON dbo.t(geom) WITH (BOUNDING_BOX = (0, 0, 10, 10))");
        // Only the hint makes the NVARCHAR column "style" come back as AttributeType.STYLE.
        List<ColumnHint> hints = List.of(new ColumnHint("style", AttributeType.STYLE, null, null));
        IDataSourceTable table = dataSource.openTable(dataSource.createNamedTableDefinition("dbo", "t", hints));
        IJDBCTableMetadata metadata = (IJDBCTableMetadata) table.getMetadata();
        AttributeDefinitionCollection adc = metadata.getAttributeDefinitions();
        // Types follow the column order: INT to INTEGER, NVARCHAR to STRING, DATE to DATE, FLOAT
        // to DOUBLE, the hinted column to STYLE, and GEOMETRY to FEATURE_GEOMETRY.
        assertEquals(List.of(AttributeType.INTEGER, AttributeType.STRING, AttributeType.DATE, AttributeType.DOUBLE, AttributeType.STYLE,
                AttributeType.FEATURE_GEOMETRY), adc.toList().stream().map(IAttributeDefinition::getDataType).toList());
        assertEquals(30, adc.get("name").getWidth());
        assertFalse(adc.get("id").isNullable());
        assertEquals("id", metadata.getPrimaryKeyMetadata().getAttributes().get(0).getName());
        IGeometryAttributeDefinition geom = (IGeometryAttributeDefinition) adc.get("geom");
        // EPSG 4326 comes from the SRID of the stored row, because the column declaration itself
        // carries none.
        assertEquals(4326, CoordSysUtilities.getEPSGCode(geom.getSpatialInfo().getCoordSys()));
        assertEquals("GEOMETRY", geom.getDataSourceAttributeMetadata().get("columnDataType").getValue());
        // The column hinted as STYLE becomes the default style attribute of the geometry column.
        assertEquals("style", geom.getDefaultStyleAttribute());
        assertEquals("six", metadata.getIndex("geom").getIndexName());
        assertFalse(((SQLServerTable) table).isModified());
        // The second definition is a new object with an equal hint list, yet the same table
        // instance comes back, so the cache matches equal definitions and not only identical ones.
        assertSame(table, dataSource.openTable(dataSource.createNamedTableDefinition("dbo", "t",
                List.of(new ColumnHint("style", AttributeType.STYLE, null, null)))));
    }

    @Test
    void flagsTheDefaultCoordinateSystemAndGeographyAndViews() throws Exception {
        // The table has no rows, so there is no stored geometry to read an SRID from.
        execute("CREATE TABLE dbo.e (id INT NOT NULL PRIMARY KEY, geom GEOGRAPHY)");
        execute("CREATE VIEW dbo.v AS SELECT * FROM dbo.e");
        SQLServerTable empty = (SQLServerTable) dataSource.openTable("dbo", "e");
        IGeometryAttributeDefinition geom = (IGeometryAttributeDefinition) empty.getMetadata().getAttributeDefinitions().get("geom");
        // With nothing to read, the coordinate system falls back to a default whose EPSG code
        // reads as 0. The column hint marks the fallback with isDefaultCoordSys "true".
        assertEquals(0, CoordSysUtilities.getEPSGCode(geom.getSpatialInfo().getCoordSys()));
        assertEquals("GEOGRAPHY", geom.getDataSourceAttributeMetadata().get("columnDataType").getValue());
        assertEquals("true", empty.getMetadata().getColumnHints().get(0).getMetadata().get("isDefaultCoordSys").getValue());
        IDataSourceTable view = dataSource.openTable("dbo", "v");
        // Views come back wrapped in NonCacheableTableWrapper, so each open creates a new object
        // instead of reusing a cached one.
        assertTrue(view instanceof NonCacheableTableWrapper);
        assertNotSame(view, dataSource.openTable("dbo", "v"));
        assertThrows(SQLServerDataAccessException.class, () -> dataSource.openTable("dbo", "missing"));
        // The proxy returns null from every method except hashCode, which must return 0 because a
        // null could not be unboxed to int. The result is a definition that is neither a named nor
        // a query definition.
        IJDBCTableDefinition unknown = (IJDBCTableDefinition) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {IJDBCTableDefinition.class}, (proxy, method, args) -> method.getName().equals("hashCode") ? 0 : null);
        // The message begins with the key SqlServerEx_UnknownTableDefinition.
        assertTrue(assertThrows(SQLServerDataAccessException.class, () -> dataSource.openTable(unknown)).getMessage()
                .startsWith("SqlServerEx_UnknownTableDefinition"));
    }

    @Test
    void opensAReadOnlyQueryTableReopenedWhenVolatile() {
        uploadPoints("t", 3);
        String query = "SELECT id, geom FROM dbo.t WHERE id > 1";
        // The third argument false marks the query as not volatile, and the empty list passes no
        // column hints. Tables opened from a query are read-only.
        IDataSourceTable table = dataSource.openTable(query, List.of(), false);
        assertTrue(table.isReadOnly());
        // Attribute names and their order follow the SELECT list, not the column order of the base
        // table.
        assertEquals(List.of("id", "geom"), table.getMetadata().getAttributeDefinitions().toList().stream().map(IAttributeDefinition::getName).toList());
        IGeometryAttributeDefinition geom = (IGeometryAttributeDefinition) table.getMetadata().getAttributeDefinitions().get("geom");
        assertEquals(4326, CoordSysUtilities.getEPSGCode(geom.getSpatialInfo().getCoordSys()));
        // Of the three uploaded ids, the WHERE clause id > 1 keeps 2 and 3.
        assertEquals(List.of(2, 3), values(table.search(FilterSearch.searchALL()), "id"));
        // A non-volatile query table is cached under its query text, so the same instance comes
        // back.
        assertSame(table, dataSource.openTable(query, List.of(), false));
        // A volatile query table reports itself as modified, and each open builds a new instance.
        IDataSourceTable volatileTable = dataSource.openTable(query, List.of(), true);
        assertTrue(volatileTable.isModified());
        assertNotSame(volatileTable, dataSource.openTable(query, List.of(), true));
    }

    @Test
    void readsAllRowsWithValuesAndGeometry() {
        SQLServerTable table = uploadPoints("t", 2);
        // The iterator is cast to ICursor so the read helper can drain it. Each feature's toString
        // lists its values with the geometry as WKT plus its EPSG code.
        List<Object> rows = read((com.zalberio.midev.data.ICursor) table.iterator()).stream().map(Object::toString).map(Object.class::cast).toList();
        assertEquals(List.of("{id=1, name=p1, geom=POINT (1 1) (EPSG:4326)}", "{id=2, name=p2, geom=POINT (2 2) (EPSG:4326)}"), rows);
    }

    @Test
    void createsATableWithASpatialIndexAndValidatesItsKey() {
        // The factory arguments for id match those for id2 and code below. The read-only flag they
        // set is checked after the table is reopened.
        IAttributeDefinition id = AttributeDefinitionFactory.createAttributeDefinition("id", AttributeType.LONG_INTEGER, 0, false, true, null);
        // "note" is given width 0 and comes back as -1 after creation, which is the unbounded
        // width.
        AttributeDefinitionCollection adc = new AttributeDefinitionCollection(List.of(id, attribute("flag", AttributeType.BOOLEAN, 0, true),
                attribute("note", AttributeType.STRING, 0, true), geometry("geom", WGS84)));
        PrimaryKeyMetadata key = new PrimaryKeyMetadata(KeyType.EXPLICIT, List.of(id));
        dataSource.createTable(adc, key, dataSource.createNamedTableDefinition("dbo", "c"));
        IJDBCTableMetadata metadata = (IJDBCTableMetadata) dataSource.openTable("dbo", "c").getMetadata();
        assertTrue(metadata.getAttributeDefinitions().get("id").isReadOnly());
        assertEquals(AttributeType.BOOLEAN, metadata.getAttributeDefinitions().get("flag").getDataType());
        assertEquals(-1, metadata.getAttributeDefinitions().get("note").getWidth());
        // The created spatial index is named SIndx_ followed by schema, table and column joined by
        // underscores, here SIndx_dbo_c_geom.
        assertEquals("SIndx_dbo_c_geom", metadata.getIndex("geom").getIndexName());

        // A missing primary key is refused.
        assertThrows(DataAccessException.class, () -> dataSource.createTable(adc, null, dataSource.createNamedTableDefinition("dbo", "d")));
        IAttributeDefinition id2 = AttributeDefinitionFactory.createAttributeDefinition("id2", AttributeType.INTEGER, 0, false, true, null);
        AttributeDefinitionCollection twoKeys = new AttributeDefinitionCollection(List.of(id, id2));
        // A two-column primary key is refused.
        assertThrows(DataAccessException.class, () -> dataSource.createTable(twoKeys, new PrimaryKeyMetadata(KeyType.EXPLICIT, List.of(id, id2)),
                dataSource.createNamedTableDefinition("dbo", "d")));
        IAttributeDefinition text = AttributeDefinitionFactory.createAttributeDefinition("code", AttributeType.STRING, 5, false, true, null);
        // A STRING primary key is refused even though it has a fixed width of 5.
        assertThrows(DataAccessException.class, () -> dataSource.createTable(new AttributeDefinitionCollection(List.of(text)),
                new PrimaryKeyMetadata(KeyType.EXPLICIT, List.of(text)), dataSource.createNamedTableDefinition("dbo", "d")));
        // After the three refused calls, no table dbo.d exists.
        assertThrows(SQLServerDataAccessException.class, () -> dataSource.openTable("dbo", "d"));
    }

    @Test
    void deletesATableAndIgnoresAMissingOne() {
        SQLServerTable table = uploadPoints("t", 1);
        // Deleting the table object drops it from the database, so a plain SELECT on it then
        // fails.
        dataSource.deleteTable(table);
        assertThrows(SQLException.class, () -> execute("SELECT 1 FROM dbo.t"));
        // Deleting by name a table that no longer exists throws nothing.
        dataSource.deleteTable("dbo", "t");
    }

    @Test
    void uploadsEveryFeatureAndRefusesAnEmptyIterator() {
        SQLServerTable table = uploadPoints("t", 250);
        // All 250 features come back, and the upload also creates a spatial index on "geom".
        assertEquals(250, read(table.search(FilterSearch.searchALL())).size());
        assertNotNull(table.getMetadata().getIndex("geom"));
        // An iterator with no features is refused with SQLServerDataAccessException.
        assertThrows(SQLServerDataAccessException.class, () -> dataSource.uploadData(iterate(), "dbo", "u"));
    }

    @Test
    void replacesRowsAndWidensStringColumns() throws Exception {
        uploadPoints("t", 3).close();
        // The feature metadata declares "name" 100 wide and then supplies a 60-character value.
        FeatureMetadata wider = metadata(attribute("id", AttributeType.INTEGER, 0, false), attribute("name", AttributeType.STRING, 100, true),
                geometry("geom", WGS84));
        // replaceData returns the number of rows written, here 2. The second feature has a null
        // geometry.
        assertEquals(2, dataSource.replaceData(iterate(feature(wider, 7, "x".repeat(60), wkt("POINT (7 7)")), feature(wider, 8, "y", null)), "dbo", "t"));
        SQLServerTable table = (SQLServerTable) dataSource.openTable("dbo", "t");
        // Only the new ids 7 and 8 remain, so the three old rows were removed.
        assertEquals(List.of(7, 8), values(table.search(FilterSearch.searchALL()), "id"));
        // The string column is widened to match the feature metadata's width of 100.
        assertEquals(100, table.getMetadata().getAttributeDefinitions().get("name").getWidth());
        // The spatial index survives the replace.
        assertNotNull(table.getMetadata().getIndex("geom"));
        // Both columns are declared NVARCHAR(MAX), and "v" will receive a DOUBLE value.
        execute("CREATE TABLE dbo.m (id INT PRIMARY KEY, name NVARCHAR(MAX), v NVARCHAR(MAX))");
        dataSource.replaceData(iterate(feature(metadata(attribute("id", AttributeType.INTEGER, 0, false), attribute("name", AttributeType.STRING, 10, true),
                attribute("v", AttributeType.DOUBLE, 0, true)), 1, "x", 2.5)), "dbo", "m");
        AttributeDefinitionCollection unbounded = dataSource.openTable("dbo", "m").getMetadata().getAttributeDefinitions();
        // The incoming width of 10 for "name" and the DOUBLE for "v" both leave the MAX columns at
        // width -1.
        assertEquals(List.of(-1, -1), List.of(unbounded.get("name").getWidth(), unbounded.get("v").getWidth()));
    }

    @Test
    void rollsBackTheRowsOfAFailedUpload() throws Exception {
        // Uploading the same feature twice repeats primary key 1, so the second insert must fail.
        IFeature twice = feature(places(), 1, "a", null);
        assertThrows(DataAccessException.class, () -> dataSource.uploadData(iterate(twice, twice), "dbo", "u"));
        // H2 commits the CREATE TABLE itself, so on the stand-in the table stays, without rows.
        try (Connection connection = dataSource.obtainConnection(); ResultSet rows = connection.createStatement().executeQuery("SELECT COUNT(*) FROM dbo.u")) {
            // A count of zero shows that the row inserted before the failure was rolled back.
            assertTrue(rows.next() && rows.getInt(1) == 0);
        }
    }

    @Test
    void refusesAMismatchedReplaceAndKeepsTheRows() {
        uploadPoints("t", 3);
        // "label" stands where the table has "name", so the metadata check must fail.
        FeatureMetadata noName = metadata(attribute("id", AttributeType.INTEGER, 0, false), attribute("label", AttributeType.STRING, 20, true),
                geometry("geom", WGS84));
        // The refusal comes before any row is removed: all three original rows are still there
        // afterwards.
        assertThrows(SQLServerDataAccessException.class, () -> dataSource.replaceData(iterate(feature(noName, 9, "z", null)), "dbo", "t"));
        assertEquals(3, read(dataSource.openTable("dbo", "t").search(FilterSearch.searchALL())).size());
    }

    @Test
    void validatesTheFeatureMetadataAgainstTheTable() {
        IAttributeDefinition id = attribute("id", AttributeType.INTEGER, 0, false);
        IAttributeDefinition name = attribute("name", AttributeType.STRING, 10, false);
        JDBCTableMetadata table = new JDBCTableMetadata(new AttributeDefinitionCollection(List.of(id, name)),
                new PrimaryKeyMetadata(KeyType.EXPLICIT, List.of(id)), List.of());
        // A DOUBLE attribute may feed a STRING column that is not part of the key.
        SQLServerDataSource.validateMetadata(table, metadata(id, attribute("name", AttributeType.DOUBLE, 0, false)));
        // An implicit key is one column the features lack.
        SQLServerDataSource.validateMetadata(table, new FeatureMetadata(new AttributeDefinitionCollection(List.of(name)),
                new PrimaryKeyMetadata(KeyType.IMPLICIT, List.of(id))));
        // Each case breaks exactly one rule, and the exact message is compared: attribute count,
        // missing name, nullability, type, missing key, key column count, and the key's read-only
        // flag.
        assertRefused(table, metadata(id), "Difference in number of attributes");
        assertRefused(table, metadata(id, attribute("title", AttributeType.STRING, 10, false)), "Attribute not found: name");
        // Nullability must match exactly; a nullable feature attribute is refused for a NOT NULL
        // column.
        assertRefused(table, metadata(id, attribute("name", AttributeType.STRING, 10, true)), "Nullable mismatch: name: name, expected nullable: false");
        // A LONG_INTEGER value is refused for the INTEGER key because it would have to narrow.
        assertRefused(table, metadata(attribute("id", AttributeType.LONG_INTEGER, 0, false), name), "Attribute type mismatch: name: id, expected attribute type: INTEGER");
        assertRefused(table, new FeatureMetadata(new AttributeDefinitionCollection(List.of(id, name)), null), "Primary key metadata missing");
        assertRefused(table, new FeatureMetadata(new AttributeDefinitionCollection(List.of(id, name)),
                new PrimaryKeyMetadata(KeyType.EXPLICIT, List.of(id, name))), "Number of primary key column(s) is different");
        // This key attribute has the same name and type as the table's key and differs only in the
        // read-only flag set by the factory.
        assertRefused(table, new FeatureMetadata(new AttributeDefinitionCollection(List.of(id, name)), new PrimaryKeyMetadata(KeyType.EXPLICIT,
                List.of(AttributeDefinitionFactory.createAttributeDefinition("id", AttributeType.INTEGER, 0, false, true, null)))),
                "Primary key attribute read-only mismatch: id");
    }

    @Test
    void widensNumbersOnlyIntoWiderColumns() {
        // Each pair lists the column type first and the feature type second. A column may take a
        // narrower number of its kind, and STRING takes DATE and STYLE.
        AttributeType[][] accepted = {{AttributeType.DOUBLE, AttributeType.FLOAT}, {AttributeType.DOUBLE, AttributeType.DBASE_DECIMAL},
            {AttributeType.LONG_INTEGER, AttributeType.INTEGER}, {AttributeType.INTEGER, AttributeType.BYTE},
            {AttributeType.SHORT_INTEGER, AttributeType.BYTE}, {AttributeType.STRING, AttributeType.DATE}, {AttributeType.STRING, AttributeType.STYLE}};
        // Narrowing is refused, for example LONG_INTEGER into INTEGER or DOUBLE into FLOAT. So are
        // FLOAT into LONG_INTEGER, INTEGER into SHORT_INTEGER, and STRING into INTEGER.
        AttributeType[][] refused = {{AttributeType.INTEGER, AttributeType.LONG_INTEGER}, {AttributeType.FLOAT, AttributeType.DOUBLE},
            {AttributeType.LONG_INTEGER, AttributeType.FLOAT}, {AttributeType.SHORT_INTEGER, AttributeType.INTEGER}, {AttributeType.INTEGER, AttributeType.STRING}};
        for (AttributeType[] pair : accepted) {
            SQLServerDataSource.validateMetadata(single(pair[0]), metadata(attribute("v", pair[1], 0, false)));
        }
        for (AttributeType[] pair : refused) {
            // The failure label shows the pair, for example "INTEGER <- LONG_INTEGER".
            assertThrows(SQLServerDataAccessException.class, () -> SQLServerDataSource.validateMetadata(single(pair[0]),
                    metadata(attribute("v", pair[1], 0, false))), pair[0] + " <- " + pair[1]);
        }
    }

    @Test
    void givesTheExtentsOfAGeometryColumn() throws Exception {
        SQLServerTable table = uploadPoints("t", 3);
        Envelope extents = table.getMetadata().getExtents("geom");
        // Points at (1 1), (2 2) and (3 3) give the bounding box from 1,1 to 3,3.
        assertEquals(List.of(1.0, 1.0, 3.0, 3.0), List.of(extents.getLLX(), extents.getLLY(), extents.getURX(), extents.getURY()));
        Envelope point = uploadPoints("t2", 1).getMetadata().getExtents("geom");
        // A single point at (1 1) has a box of zero size, which comes back padded by 0.5 on every
        // side, from 0.5,0.5 to 1.5,1.5.
        assertEquals(List.of(0.5, 0.5, 1.5, 1.5), List.of(point.getLLX(), point.getLLY(), point.getURX(), point.getURY()));
        try (Connection connection = dataSource.obtainConnection()) {
            // Asking for the extents of the non-geometry column "name" is refused.
            assertThrows(SQLServerDataAccessException.class, () -> SQLServerExtentsProvider.getInstance().getExtents("dbo", "t2", "name", WGS84, connection));
            execute("DELETE FROM dbo.t2");
            // With no rows left, the extents are null rather than an empty box.
            assertEquals(null, SQLServerExtentsProvider.getInstance().getExtents("dbo", "t2", "geom", WGS84, connection));
        }
    }

    /**
     * Builds a one-column table whose only attribute "v" is also its key, so each widening check
     * runs against that single column.
     */
    private static JDBCTableMetadata single(AttributeType type) {
        return new JDBCTableMetadata(new AttributeDefinitionCollection(List.of(attribute("v", type, 0, false))),
                new PrimaryKeyMetadata(KeyType.EXPLICIT, List.of(attribute("v", type, 0, false))), List.of());
    }

    /**
     * Fails unless validation throws and its message equals the expected text.
     */
    private static void assertRefused(JDBCTableMetadata table, FeatureMetadata features, String message) {
        assertEquals(message, assertThrows(SQLServerDataAccessException.class, () -> SQLServerDataSource.validateMetadata(table, features)).getMessage());
    }
}

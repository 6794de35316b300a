/*
 * Checks SQLServerTable on a fresh data source per test: row changes through insert, update,
 * delete, remove and clear, generated keys and geography validity, change detection, and legends
 * built from a style column or from a mapcatalog row. Rows come from the helpers of
 * SQLServerTestSupport and are read back through search cursors. Raw SQL through execute creates
 * the tables and rows that the table API does not, such as an IDENTITY column or the catalog
 * table.
 */
package com.zalberio.midev.dp.jdbc.sqlserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalberio.midev.data.IDataSourceTable;
import com.zalberio.midev.data.LegendAggregate;
import com.zalberio.midev.data.LegendMetadata;
import com.zalberio.midev.dp.common.ColumnHint;
import com.zalberio.midev.feature.AttributeType;
import com.zalberio.midev.feature.IFeature;
import com.zalberio.midev.feature.impl.FeatureCollection;
import com.zalberio.midev.feature.impl.FeatureMetadata;
import com.zalberio.midev.geometry.Envelope;
import com.zalberio.midev.geometry.GeometryType;
import com.zalberio.midev.geometry.IFeatureGeometry;
import com.zalberio.midev.language.Update;
import com.zalberio.midev.language.filter.ComparisonFilter;
import com.zalberio.midev.language.filter.ComparisonOperator;
import com.zalberio.midev.language.filter.FilterSearch;
import com.zalberio.midev.language.filter.GeometryFilter;
import com.zalberio.midev.language.filter.GeometryOperator;
import com.zalberio.midev.style.CompositeStyle;
import com.zalberio.midev.style.mapbasic.MapBasicStyleConvertor;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class SQLServerTableTest extends SQLServerTestSupport {

    @Test
    void insertsUpdatesAndDeletesRows() {
        // Ids 1 to 3, named p1 to p3, sit at (1 1), (2 2) and (3 3).
        SQLServerTable table = uploadPoints("t", 3);
        List<IDataSourceTable> closed = new ArrayList<>();
        // The method reference serves as a close listener, so closed records each table that it is
        // told has closed.
        table.add(closed::add);
        assertEquals(List.of(4), table.insert(feature(places(), 4, "p4", wkt("POINT (4 4)"))).getValues());
        FeatureCollection more = new FeatureCollection();
        more.add(feature(places(), 5, "p5", wkt("POINT (5 5)")));
        more.add(feature(places(), 6, "p6", null));
        // A commit interval of 1 still returns one key per feature; id 6 has no geometry.
        assertEquals(2, table.insert(more, 1).size());
        Map<String, Object> values = new LinkedHashMap<>();
        values.put("name", "moved");
        // 1113194.9 m over 111319.49 m per degree at the 6378137 m Web Mercator radius is 10, so
        // the point must read back in EPSG:4326 with x = 10.
        values.put("geom", wkt("POINT (1113194.9 1118890.0)", MERCATOR));
        assertEquals(1, table.update(new Update(new ComparisonFilter("id", ComparisonOperator.EQUAL, 2), values)));
        IFeature moved = read(table.search(new FilterSearch(new ComparisonFilter("name", ComparisonOperator.EQUAL, "moved")))).get(0);
        assertEquals(10, ((IFeatureGeometry) moved.getValue("geom")).getJTSGeometry().getCoordinate().x, 1e-6);
        // The square up to 4.5 holds ids 1, 3 and 4; id 2 is now at (10 10), id 5 is at (5 5) and
        // id 6 has no geometry, so 3 rows go.
        assertEquals(3, table.delete(() -> new GeometryFilter("geom", GeometryOperator.WITHIN, wkt("POLYGON ((0 0, 4.5 0, 4.5 4.5, 0 4.5, 0 0))"))));
        // Removal goes by key alone: id 5 is deleted although its name and geometry are null.
        table.remove(feature(places(), 5, null, null));
        assertEquals(List.of(2, 6), values(table.search(FilterSearch.searchALL()), "id"));
        // A null filter updates every row, here ids 2 and 6.
        assertEquals(2, table.update(new Update(null, Map.of("name", "all"))));
        table.clear();
        assertEquals(List.of(), read(table.search(FilterSearch.searchALL())));
        table.close();
        assertEquals(List.of(table), closed);
    }

    @Test
    void returnsGeneratedKeysAndStoresValidGeography() throws Exception {
        execute("CREATE TABLE dbo.g (id INT IDENTITY(1, 1) NOT NULL PRIMARY KEY, name NVARCHAR(10), geom GEOGRAPHY)");
        SQLServerTable table = (SQLServerTable) dataSource.openTable("dbo", "g");
        FeatureMetadata shapes = metadata(attribute("name", AttributeType.STRING, 10, true), geometry("geom", WGS84));
        // This row takes identity 1, so the next insert must report the generated key 2.
        table.add(feature(shapes, "a", null));
        // The bowtie's edges cross at (1 1), so the polygon as given is not valid; the test
        // expects it to come back valid.
        assertEquals(List.of(2), table.insert(feature(shapes, "bowtie", wkt("POLYGON ((0 0, 2 2, 2 0, 0 2, 0 0))"))).getValues());
        IFeature bowtie = read(table.search(new FilterSearch(new ComparisonFilter("id", ComparisonOperator.EQUAL, 2)))).get(0);
        assertTrue(((IFeatureGeometry) bowtie.getValue("geom")).getJTSGeometry().isValid());
    }

    @Test
    void detectsChanges() throws Exception {
        SQLServerTable table = uploadPoints("t", 1);
        assertFalse(table.isModified());
        table.insert(feature(places(), 2, "p2", null));
        assertTrue(table.isModified());

        // A table that is not volatile counts as modified only once its default coordinate system
        // is replaced by an SRID.
        execute("CREATE TABLE dbo.e (id INT NOT NULL PRIMARY KEY, name NVARCHAR(20), geom GEOMETRY)");
        SQLServerTable empty = (SQLServerTable) dataSource.openTable(dataSource.createNamedTableDefinition("dbo", "e", List.of(), false, false));
        empty.insert(feature(places(), 1, "p1", null));
        // The row went in through the table, but with a null geometry, so isModified stays false.
        assertFalse(empty.isModified());
        execute("INSERT INTO dbo.e VALUES (2, NULL, geometry::STGeomFromWKB(X'0101000000000000000000F03F0000000000000040', 4326))");
        assertTrue(empty.isModified());
    }

    @Test
    void buildsTheLegendFromStylesAndMergesEqualOnes() {
        FeatureMetadata styled = metadata(attribute("id", AttributeType.INTEGER, 0, false), attribute("name", AttributeType.STRING, 10, true),
                attribute("style", AttributeType.STRING, 50, true), geometry("geom", WGS84));
        // Ids 1, 2, 3 and 6 are points whose style texts differ only in case and spacing, and id 4
        // is an unstyled line; ids 1, 2 and 6 are named b, id 3 is a and id 4 is c.
        dataSource.uploadData(iterate(feature(styled, 1, "b", "Pen (1,2,0)", wkt("POINT (1 1)")), feature(styled, 2, "b", "pen(1, 2, 0)", wkt("POINT (2 2)")),
                feature(styled, 3, "a", "Pen (1,2,0)", wkt("POINT (3 3)")), feature(styled, 6, "b", "Pen (1,2,0)", wkt("POINT (6 6)")), feature(styled, 4, "c", null, wkt("LINESTRING (0 0, 1 1)"))), "dbo", "s");
        SQLServerTable table = (SQLServerTable) dataSource.openTable(dataSource.createNamedTableDefinition("dbo", "s",
                List.of(new ColumnHint("style", AttributeType.STYLE, null, null))));
        // Rows are grouped by style and geometry type, with name as the description: the four
        // points share one Pen entry even though id 3 is named a, and the unstyled line gets an
        // empty CompositeStyle.
        LegendMetadata legend = table.getLegendMetadata("name", null);
        assertEquals(List.of(new LegendAggregate(new CompositeStyle(), GeometryType.LINE_STRING, 1, "c"),
                new LegendAggregate(MapBasicStyleConvertor.getStyle("Pen (1,2,0)"), GeometryType.POINT, 4, "b")), sorted(legend));
        assertSame(legend, table.getLegendMetadata("name", null));
        table.insert(feature(styled, 5, "d", "Brush (2,3,0)", wkt("POINT (5 5)")));
        // After an insert, the next request builds a new instance instead of returning the cached
        // one.
        assertNotSame(legend, table.getLegendMetadata("name", null));
        assertEquals(null, table.getLegendMetadata(null, null).getAggregates().get(0).getDescription());
        // Only id 2 at (2 2) lies in the 1.5 to 2.5 envelope, and its lower-case pen text still
        // gives the Pen style.
        assertEquals(List.of(new LegendAggregate(MapBasicStyleConvertor.getStyle("Pen (1,2,0)"), GeometryType.POINT, 1, "b")),
                table.getLegendMetadata("name", new Envelope(1.5, 1.5, 2.5, 2.5, WGS84)).getAggregates());
    }

    @Test
    void takesTheLegendStyleFromTheMapCatalogWithoutAStyleColumn() throws Exception {
        uploadPoints("t", 2);
        execute("CREATE TABLE mapcatalog (schema_name NVARCHAR(20), table_name NVARCHAR(20), style NVARCHAR(50))");
        execute("INSERT INTO mapcatalog VALUES ('dbo', 't', 'Symbol (35,0,12)')");
        // With no style column and no description column, both points form one entry with the
        // catalog style and a null description.
        LegendMetadata legend = ((SQLServerTable) dataSource.openTable("dbo", "t")).getLegendMetadata(null, null);
        assertEquals(List.of(new LegendAggregate(MapBasicStyleConvertor.getStyle("Symbol (35,0,12)"), GeometryType.POINT, 2, null)), legend.getAggregates());
    }

    /**
     * Sorts a copy by geometry type in descending enum order, so the comparison does not rest on
     * the legend's own order.
     */
    private static List<LegendAggregate> sorted(LegendMetadata legend) {
        List<LegendAggregate> aggregates = new ArrayList<>(legend.getAggregates());
        aggregates.sort((a, b) -> a.getGeometryType().compareTo(b.getGeometryType()) * -1);
        return aggregates;
    }
}

/*
 * Checks how SQLServerTable and SQLServerDataSource turn searches into SQL and what comes back:
 * spatial filters alone and combined, the spatial-index hint, nearest searches with distance
 * columns, row windows and ordering, grouping with aggregates, and joins across two tables. Most
 * tests search tables made by uploadPoints, where row i has id i, name "p" + i and a WGS84 point
 * at (i i). Because every result comes from these known rows, the expected id lists can be worked
 * out by hand from the filter geometry.
 */
package com.zalberio.midev.dp.jdbc.sqlserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalberio.midev.data.CursorProperties;
import com.zalberio.midev.data.IDataSourceTable;
import com.zalberio.midev.data.ITable;
import com.zalberio.midev.data.PageInfo;
import com.zalberio.midev.feature.AttributeType;
import com.zalberio.midev.feature.IFeature;
import com.zalberio.midev.feature.impl.FeatureMetadata;
import com.zalberio.midev.geometry.Envelope;
import com.zalberio.midev.language.aggregation.AggregatingSearch;
import com.zalberio.midev.language.aggregation.AggregatingSearch.Aggregate;
import com.zalberio.midev.language.aggregation.AggregatingSearch.Function;
import com.zalberio.midev.language.filter.AttributeJoinFilter;
import com.zalberio.midev.language.filter.ComparisonOperator;
import com.zalberio.midev.language.filter.DistanceFilter;
import com.zalberio.midev.language.filter.DistanceFilterType;
import com.zalberio.midev.language.filter.EnvelopeFilter;
import com.zalberio.midev.language.filter.FilterCapabilities;
import com.zalberio.midev.language.filter.FilterSearch;
import com.zalberio.midev.language.filter.GeometryFilter;
import com.zalberio.midev.language.filter.GeometryJoinFilter;
import com.zalberio.midev.language.filter.GeometryOperator;
import com.zalberio.midev.language.filter.IFilter;
import com.zalberio.midev.language.filter.LogicalFilter;
import com.zalberio.midev.language.filter.LogicalOperator;
import com.zalberio.midev.language.filter.NearestFilter;
import com.zalberio.midev.language.filter.SelectList;
import com.zalberio.midev.language.misql.TableSpecificationList;
import com.zalberio.midev.unit.Length;
import com.zalberio.midev.unit.LinearUnit;
import com.zalberio.midev.util.OrderByDirection;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class SQLServerSearchTest extends SQLServerTestSupport {
    /**
     * The square spans 0.5 to 3.5 on both axes, so it covers exactly the points of rows 1, 2 and
     * 3.
     */
    private static final String SQUARE = "POLYGON ((0.5 0.5, 3.5 0.5, 3.5 3.5, 0.5 3.5, 0.5 0.5))";

    /**
     * Searches with the given filter, orders by "id", and returns the id of each row in that
     * order.
     */
    private List<Object> ids(SQLServerTable table, IFilter filter) {
        return values(table.search(new FilterSearch(null, filter, "id", null, null, null)), "id");
    }

    @Test
    void findsTheRowsThatMeetEachSpatialCondition() {
        SQLServerTable table = uploadPoints("t", 10);
        assertEquals(List.of(1, 2, 3), ids(table, new GeometryFilter("geom", GeometryOperator.INTERSECTS, wkt(SQUARE))));
        // The same square, given in MERCATOR metres, selects the same rows, so the filter geometry
        // is compared in the column's coordinate system.
        assertEquals(List.of(1, 2, 3), ids(table, new GeometryFilter("geom", GeometryOperator.WITHIN,
                wkt("POLYGON ((55659.7 55660.1, 389618.0 55660.1, 389618.0 389860.6, 55659.7 389860.6, 55659.7 55660.1))", MERCATOR))));
        // The line from (1 1) to (3 3) has its centroid at (2 2), and only row 2's point contains
        // it.
        assertEquals(List.of(2), ids(table, new GeometryFilter("geom", GeometryOperator.CONTAINS_CENTROID, wkt("LINESTRING (1 1, 3 3)"))));
        // The diagonal line only touches (2 2), but its envelope spans 0 to 4 on both axes, so
        // rows 1 to 4 match.
        assertEquals(List.of(1, 2, 3, 4), ids(table, new GeometryFilter("geom", GeometryOperator.INTERSECTS_ENVELOPE, wkt("LINESTRING (0 4, 4 0)"))));
        assertEquals(List.of(1, 2, 3, 4), ids(table, new GeometryFilter("geom", GeometryOperator.ENVELOPES_INTERSECT, wkt("LINESTRING (0 4, 4 0)"))));
        // The envelope from 2.5 to 4.5 covers the points (3 3) and (4 4).
        assertEquals(List.of(3, 4), ids(table, new EnvelopeFilter("geom", new Envelope(2.5, 2.5, 4.5, 4.5, WGS84))));
        // The neighbours one degree away diagonally lie roughly 157 km from (5 5), inside 160 km.
        // Rows two degrees away lie about twice as far.
        assertEquals(List.of(4, 5, 6), ids(table, new DistanceFilter("geom", wkt("POINT (5 5)"), new Length(160, LinearUnit.KILOMETER), DistanceFilterType.PARTIALLY_WITHIN)));
        // Within 100 km, only the point (5 5) itself qualifies.
        assertEquals(List.of(5), ids(table, new DistanceFilter("geom", wkt("POINT (5 5)"), new Length(100000, LinearUnit.METER), DistanceFilterType.CENTROID_WITHIN)));
        // ENTIRELY_BEYOND returns exactly the rows that PARTIALLY_WITHIN left out for the same 160
        // km.
        assertEquals(List.of(1, 2, 3, 7, 8, 9, 10), ids(table, new DistanceFilter("geom", wkt("POINT (5 5)"), new Length(160, LinearUnit.KILOMETER), DistanceFilterType.ENTIRELY_BEYOND)));
        // Of the square's rows 1, 2 and 3, the NOT EQUALS drops row 2.
        assertEquals(List.of(1, 3), ids(table, new LogicalFilter(LogicalOperator.AND, new GeometryFilter("geom", GeometryOperator.INTERSECTS, wkt(SQUARE)),
                new LogicalFilter(LogicalOperator.NOT, new GeometryFilter("geom", GeometryOperator.EQUALS, wkt("POINT (2 2)"))))));
        // The small envelope around (10 10) adds row 10 to the square's rows.
        assertEquals(List.of(1, 2, 3, 10), ids(table, new LogicalFilter(LogicalOperator.OR, new GeometryFilter("geom", GeometryOperator.INTERSECTS, wkt(SQUARE)),
                new EnvelopeFilter("geom", new Envelope(9.5, 9.5, 10.5, 10.5, WGS84)))));
    }

    @Test
    void hintsTheSpatialIndexOnlyWhereItServes() throws Exception {
        SQLServerTable table = uploadPoints("t", 1);
        IFilter intersects = new GeometryFilter("geom", GeometryOperator.INTERSECTS, wkt(SQUARE));
        // The hint names the index that upload created, SIndx_dbo_t_geom, in double quotes.
        String hint = " WITH(INDEX(\"SIndx_dbo_t_geom\"))";
        assertEquals(hint, SQLServerDataProviderUtilities.createSpatialIndexSql(table.getMetadata(), intersects));
        // The hint still applies when the intersects filter sits inside an AND, even under a NOT.
        assertEquals(hint, SQLServerDataProviderUtilities.createSpatialIndexSql(table.getMetadata(), new LogicalFilter(LogicalOperator.AND,
                new LogicalFilter(LogicalOperator.NOT, intersects))));
        // No hint is given for an OR, for DISJOINT, or for CENTROID_BEYOND.
        assertNull(SQLServerDataProviderUtilities.createSpatialIndexSql(table.getMetadata(), new LogicalFilter(LogicalOperator.OR, intersects, intersects)));
        assertNull(SQLServerDataProviderUtilities.createSpatialIndexSql(table.getMetadata(), new GeometryFilter("geom", GeometryOperator.DISJOINT, wkt(SQUARE))));
        assertNull(SQLServerDataProviderUtilities.createSpatialIndexSql(table.getMetadata(),
                new DistanceFilter("geom", wkt("POINT (1 1)"), new Length(1, LinearUnit.METER), DistanceFilterType.CENTROID_BEYOND)));
        execute("CREATE TABLE dbo.g (id INT NOT NULL PRIMARY KEY, geom GEOGRAPHY)");
        execute("CREATE SPATIAL INDEX gix ON dbo.g(geom)");
        SQLServerTable geography = (SQLServerTable) dataSource.openTable("dbo", "g");
        // On a GEOGRAPHY column, intersects gets no hint, while an envelope filter does get the
        // index hint.
        assertNull(SQLServerDataProviderUtilities.createSpatialIndexSql(geography.getMetadata(), intersects));
        assertEquals(" WITH(INDEX(\"gix\"))", SQLServerDataProviderUtilities.createSpatialIndexSql(geography.getMetadata(), new EnvelopeFilter("geom", new Envelope(0, 0, 1, 1, WGS84))));
    }

    @Test
    void findsTheNearestRowsWithTheirDistances() {
        SQLServerTable table = uploadPoints("t", 10);
        // Asks for the 3 rows nearest (4.9 4.9), with their distance in kilometres placed in a
        // column named "km".
        List<IFeature> nearest = read(table.search(new FilterSearch(new NearestFilter("geom", wkt("POINT (4.9 4.9)"), 3, null,
                DistanceFilterType.PARTIALLY_WITHIN, LinearUnit.KILOMETER, "km"))));
        // The rows come back nearest first: row 5 is 0.1√2 degrees away, row 4 is 0.9√2 and row 6
        // is 1.1√2.
        assertEquals(List.of(5, 4, 6), nearest.stream().map(f -> f.getValue("id")).toList());
        // The expected value converts 0.1√2 degrees to metres through DEGREE's metres per unit,
        // then divides by 1000 to get kilometres.
        assertEquals(0.1 * Math.sqrt(2) * LinearUnit.DEGREE.getMetersPerUnit() / 1000, Double.parseDouble(nearest.get(0).getValue("km").toString()), 1e-6);
        // A 200 km limit, distance in degrees, and no name for the distance column.
        NearestFilter withinReach = new NearestFilter("geom", wkt("POINT (4.9 4.9)"), 3, new Length(200, LinearUnit.KILOMETER),
                DistanceFilterType.PARTIALLY_WITHIN, LinearUnit.DEGREE, null);
        // An explicit descending order on id replaces the nearest-first order.
        List<IFeature> byId = read(table.search(new FilterSearch(null, withinReach, "id", OrderByDirection.DESCENDING, null, null)));
        assertEquals(List.of(6, 5, 4), byId.stream().map(f -> f.getValue("id")).toList());
        // With no name given, the distance lands in PSEUDO_DIST_COLUMN in degrees; row 5 shows
        // 0.1√2.
        assertEquals(0.1 * Math.sqrt(2), Double.parseDouble(byId.get(1).getValue("PSEUDO_DIST_COLUMN").toString()), 1e-9);
        // The last two arguments are a limit of 1 and an offset of 2. Over the nearest order 5, 4,
        // 6, they leave only row 6.
        assertEquals(List.of(6), values(table.search(new FilterSearch(null, withinReach, null, null, 1, 2)), "id"));
        // With ENTIRELY_BEYOND, all 10 rows come back even though 3 were asked for.
        assertEquals(10, read(table.search(new FilterSearch(new NearestFilter("geom", wkt("POINT (1 1)"), 3, null,
                DistanceFilterType.ENTIRELY_BEYOND, LinearUnit.METER, null)))).size());
    }

    @Test
    void returnsTheAskedWindowOfRowsWithNullsLast() {
        SQLServerTable table = uploadPoints("t", 10);
        // Sets the names of rows 1 and 2 to null so the name ordering further down can show where
        // nulls go.
        table.update(new com.zalberio.midev.language.Update(new com.zalberio.midev.language.filter.ComparisonFilter("id", ComparisonOperator.LESS_THAN, 3),
                java.util.Collections.singletonMap("name", null)));
        // PageInfo(3, 3) starts after the first three rows and takes three more, giving rows 4, 5
        // and 6.
        Map<CursorProperties, Object> page2 = Map.of(CursorProperties.PAGE_INFO, new PageInfo(3, 3));
        assertEquals(List.of(4, 5, 6), values(table.search(FilterSearch.searchALL(), page2), "id"));
        // A limit of 3 alone gives rows 1 to 3. An offset of 8 alone gives rows 9 and 10. A limit
        // of 2 with an offset of 5 gives rows 6 and 7.
        assertEquals(List.of(1, 2, 3), values(table.search(new FilterSearch(null, null, null, null, 3, null)), "id"));
        assertEquals(List.of(9, 10), values(table.search(new FilterSearch(null, null, null, null, null, 8)), "id"));
        assertEquals(List.of(6, 7), values(table.search(new FilterSearch(null, null, null, null, 2, 5)), "id"));
        // The limit of 6 with offset 4 selects rows 5 to 10 first, and PageInfo(3, 2) then takes
        // the fourth and fifth of those, rows 8 and 9.
        assertEquals(List.of(8, 9), values(table.search(new FilterSearch(null, null, null, null, 6, 4), Map.of(CursorProperties.PAGE_INFO, new PageInfo(3, 2))), "id"));
        // The window follows the order, though the paged rows come back in no set order.
        List<Object> lastTwo = values(table.search(new FilterSearch(null, new GeometryFilter("geom", GeometryOperator.INTERSECTS, wkt(SQUARE)),
                "id", OrderByDirection.DESCENDING, null, null), Map.of(CursorProperties.PAGE_INFO, new PageInfo(0, 2))), "id");
        // Descending over rows 3, 2 and 1, the window of two keeps 3 and 2. They are compared as a
        // set.
        assertEquals(java.util.Set.of(2, 3), new java.util.HashSet<>(lastTwo));
        List<Object> byName = values(table.search(new FilterSearch(null, null, "name", OrderByDirection.ASCENDING, null, null)), "name");
        // Names compare as text, so "p10" sorts before "p3".
        assertEquals(List.of("p10", "p3"), byName.subList(0, 2));
        // The two null names sort last, after all eight non-null names.
        assertEquals(java.util.Arrays.asList(null, null), byName.subList(8, 10));
        // With no direction given, a limit of 2 on "name" still yields the two lowest names,
        // compared as a set.
        assertEquals(java.util.Set.of("p10", "p3"), new java.util.HashSet<>(values(table.search(new FilterSearch(null, null, "name", null, 2, null)), "name")));
    }

    @Test
    void aggregatesGroupsAndTheirBounds() {
        FeatureMetadata kinds = metadata(attribute("id", AttributeType.INTEGER, 0, false), attribute("kind", AttributeType.STRING, 5, true),
                attribute("size", AttributeType.DOUBLE, 0, true), geometry("geom", WGS84));
        // Kind "a" holds rows 1 and 3, with sizes 1.5 and 4.0 at points (1 1) and (3 2). Kind "b"
        // holds row 2 only.
        dataSource.uploadData(iterate(feature(kinds, 1, "a", 1.5, wkt("POINT (1 1)")), feature(kinds, 2, "b", 2.0, wkt("POINT (2 5)")),
                feature(kinds, 3, "a", 4.0, wkt("POINT (3 2)"))), "dbo", "k");
        SQLServerTable table = (SQLServerTable) dataSource.openTable("dbo", "k");
        AggregatingSearch byKind = new AggregatingSearch(List.of("kind"), List.of(new Aggregate(Function.COUNT, null, "n"),
                new Aggregate(Function.SUM, "size", "total"), new Aggregate(Function.MBR, "geom", "bounds")), null, null);
        List<IFeature> groups = read(table.search(byKind));
        assertEquals(List.of("a", "b"), groups.stream().map(f -> f.getValue("kind")).toList());
        assertEquals("2", groups.get(0).getValue("n").toString());
        // The "a" group sums to 1.5 + 4.0 = 5.5 and counts 2 rows.
        assertEquals(5.5, Double.parseDouble(groups.get(0).getValue("total").toString()));
        Envelope bounds = (Envelope) groups.get(0).getValue("bounds");
        // The MBR of (1 1) and (3 2) spans 1,1 to 3,2.
        assertEquals(List.of(1.0, 1.0, 3.0, 2.0), List.of(bounds.getLLX(), bounds.getLLY(), bounds.getURX(), bounds.getURY()));
        AggregatingSearch counts = new AggregatingSearch(List.of("kind"), List.of(new Aggregate(Function.MAX, "id", "top")),
                new com.zalberio.midev.language.filter.ComparisonFilter("size", ComparisonOperator.GREATER_THAN, 1.7), null);
        // The filter size > 1.7 keeps rows 2 ("b") and 3 ("a"). PageInfo(1, 1) skips the first
        // group, "a", and returns "b".
        assertEquals(List.of("b"), values(table.search(counts, Map.of(CursorProperties.PAGE_INFO, new PageInfo(1, 1))), "kind"));
    }

    @Test
    void joinsTwoTablesByAttributeAndByGeometry() {
        SQLServerTable points = uploadPoints("p", 4);
        // The single zone has pid 4 and covers the SQUARE area.
        FeatureMetadata zones = metadata(attribute("zid", AttributeType.INTEGER, 0, false), attribute("pid", AttributeType.INTEGER, 0, true), geometry("area", WGS84));
        dataSource.uploadData(iterate(feature(zones, 1, 4, wkt(SQUARE))), "dbo", "z");
        IDataSourceTable zone = dataSource.openTable("dbo", "z");
        assertTrue(dataSource.supportsSearch(List.of(points, zone)));
        SelectList select = new SelectList();
        select.addAll(List.of("a.id", "b.zid", "a.geom"));
        // Aliases "a" and "b" pair in order with points and zone in the tables list.
        TableSpecificationList aliases = new TableSpecificationList(List.of("a", "b"));
        List<ITable> tables = List.of(points, zone);
        List<IFeature> byKey = read(dataSource.search(new FilterSearch(select, new AttributeJoinFilter("a.id", ComparisonOperator.EQUAL, "b.pid"),
                null, null, null, null), aliases, List.of(), null, tables, Map.of()));
        // Only point 4 matches the zone's pid of 4.
        assertEquals("{a.id=4, b.zid=1, a.geom=POINT (4 4) (EPSG:4326)}", byKey.toString().replaceAll("^\\[|\\]$", ""));
        List<Object> within = values(dataSource.search(new FilterSearch(select, new GeometryJoinFilter("a.geom", GeometryOperator.WITHIN, "b.area"),
                "a.id", null, null, null), aliases, List.of(), null, tables, Map.of()), "a.id");
        // Points 1 to 3 lie within the square, while (4 4) falls outside it.
        assertEquals(List.of(1, 2, 3), within);
        FilterCapabilities capabilities = dataSource.modifyFilterCapabilities(new FilterCapabilities.Builder().build());
        // Eleven geometry operators are offered for joins, and attribute joins offer every
        // comparison operator in declaration order.
        assertEquals(11, capabilities.getGeometryJoinFilterCapability().getOperators().size());
        assertEquals(List.of(ComparisonOperator.values()), capabilities.getAttributeJoinFilterCapability().getOperators());
    }
}

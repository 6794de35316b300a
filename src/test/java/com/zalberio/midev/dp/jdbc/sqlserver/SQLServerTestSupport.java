/*
 * Each test gets a data source on its own database URL, opened before the test and closed after
 * it. Features are built from positional values over metadata made by these helpers. Geometries
 * are parsed from WKT in a given coordinate system, WGS84 unless one is passed. uploadPoints fills
 * a table and opens it, and read and values drain cursors into lists.
 */
package com.zalberio.midev.dp.jdbc.sqlserver;

import com.zalberio.midev.coordsys.util.CoordSysUtilities;
import com.zalberio.midev.data.ICursor;
import com.zalberio.midev.dbms.jdbc.DriverManagerConnectionDefinition;
import com.zalberio.midev.dp.jdbc.JDBCDataSourceDefinition;
import com.zalberio.midev.feature.AttributeType;
import com.zalberio.midev.feature.IAttributeDefinition;
import com.zalberio.midev.feature.IFeature;
import com.zalberio.midev.feature.IFeatureIterator;
import com.zalberio.midev.feature.KeyType;
import com.zalberio.midev.feature.PrimaryKeyMetadata;
import com.zalberio.midev.feature.impl.AttributeDefinitionFactory;
import com.zalberio.midev.feature.impl.Feature;
import com.zalberio.midev.feature.impl.FeatureMetadata;
import com.zalberio.midev.feature.util.AttributeDefinitionCollection;
import com.zalberio.midev.geometry.IFeatureGeometry;
import com.zalberio.midev.geometry.SpatialInfo;
import com.zalberio.midev.geometry.impl.GeometryFactory;

import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

/** A fresh data source on the SQL Server stand-in for each test, and feature helpers. */
abstract class SQLServerTestSupport {
    /**
     * Geographic WGS 84 and Web Mercator, which the update test uses to move a point across
     * coordinate systems.
     */
    static final SpatialInfo WGS84 = SpatialInfo.create(CoordSysUtilities.getCoordSys(4326));
    static final SpatialInfo MERCATOR = SpatialInfo.create(CoordSysUtilities.getCoordSys(3857));
    /**
     * Numbers the database URLs so that no two data sources made in this JVM share one.
     */
    private static final AtomicInteger DATABASES = new AtomicInteger();

    SQLServerDataSource dataSource;

    @BeforeEach
    void openDataSource() {
        dataSource = SQLServerDataProvider.getInstance().createDataSource(new JDBCDataSourceDefinition(
                new DriverManagerConnectionDefinition("jdbc:sqlserver-standin:mem:test" + DATABASES.incrementAndGet(), "sa", "")));
    }

    @AfterEach
    void closeDataSource() {
        dataSource.close();
    }

    static IAttributeDefinition attribute(String name, AttributeType type, int width, boolean nullable) {
        return AttributeDefinitionFactory.createAttributeDefinition(name, type, width, nullable, false, null);
    }

    static IAttributeDefinition geometry(String name, SpatialInfo spatialInfo) {
        return AttributeDefinitionFactory.createFeatureGeometryAttributeDefinition(name, spatialInfo, true, false, null, null, null);
    }

    /** Metadata keyed by its first attribute. */
    static FeatureMetadata metadata(IAttributeDefinition... attributes) {
        // The key is always the first attribute, so a call with no attributes throws
        // ArrayIndexOutOfBoundsException; for the shapes metadata in SQLServerTableTest, the key
        // is name.
        return new FeatureMetadata(new AttributeDefinitionCollection(Arrays.asList(attributes)),
                new PrimaryKeyMetadata(KeyType.EXPLICIT, List.of(attributes[0])));
    }

    /** id (key), name, geom in EPSG:4326. */
    static FeatureMetadata places() {
        return metadata(attribute("id", AttributeType.INTEGER, 0, false), attribute("name", AttributeType.STRING, 20, true), geometry("geom", WGS84));
    }

    static IFeatureGeometry wkt(String wkt) {
        return wkt(wkt, WGS84);
    }

    static IFeatureGeometry wkt(String wkt, SpatialInfo spatialInfo) {
        return new GeometryFactory(spatialInfo).fromWKT(wkt);
    }

    /**
     * Values go in the metadata's attribute order; for example, places() takes id, name and
     * geometry.
     */
    static IFeature feature(FeatureMetadata metadata, Object... values) {
        return new Feature(metadata, values);
    }

    static IFeatureIterator iterate(IFeature... features) {
        // Walks the given array once; hasNext and next come straight from the list iterator, so
        // calling next past the end throws NoSuchElementException.
        Iterator<IFeature> it = Arrays.asList(features).iterator();
        return new IFeatureIterator() {
            public boolean hasNext() {
                return it.hasNext();
            }

            public IFeature next() {
                return it.next();
            }
        };
    }

    /** Uploads places "p1".."pn" at (i, i), i being the id, and opens their table. */
    SQLServerTable uploadPoints(String table, int count) {
        IFeature[] features = new IFeature[count];
        // Ids start at 1, so index i - 1 holds id i; a count of 0 uploads no features.
        for (int i = 1; i <= count; i++) {
            features[i - 1] = feature(places(), i, "p" + i, wkt("POINT (" + i + " " + i + ")"));
        }
        dataSource.uploadData(iterate(features), "dbo", table);
        return (SQLServerTable) dataSource.openTable("dbo", table);
    }

    static List<IFeature> read(ICursor cursor) {
        List<IFeature> features = new ArrayList<>();
        // Drains every remaining row, then closes the cursor, so callers get a plain list.
        cursor.forEachRemaining(features::add);
        cursor.close();
        return features;
    }

    static List<Object> values(ICursor cursor, String attribute) {
        List<Object> values = new ArrayList<>();
        // Goes through read, so the cursor is closed too, and keeps the row order.
        read(cursor).forEach(f -> values.add(f.getValue(attribute)));
        return values;
    }

    void execute(String sql) throws Exception {
        // Runs SQL on a connection of the data source, beside any table; try-with-resources closes
        // the statement first and then the connection.
        try (Connection connection = dataSource.obtainConnection(); Statement statement = connection.createStatement()) {
            statement.execute(sql);
        }
    }
}

// Stand-in for the host framework: the example does the host's part and no more. It has the SQL
// Server data provider create a data source on the SQL Server stand-in, uploads a few points,
// runs one spatial search and prints the rows it found.
package com.zalberio.midev.example;

import com.zalberio.midev.coordsys.util.CoordSysUtilities;
import com.zalberio.midev.data.ICursor;
import com.zalberio.midev.data.IDataSourceTable;
import com.zalberio.midev.dbms.jdbc.DriverManagerConnectionDefinition;
import com.zalberio.midev.dp.jdbc.JDBCDataSourceDefinition;
import com.zalberio.midev.dp.jdbc.sqlserver.SQLServerDataProvider;
import com.zalberio.midev.dp.jdbc.sqlserver.SQLServerDataSource;
import com.zalberio.midev.feature.AttributeType;
import com.zalberio.midev.feature.IAttributeDefinition;
import com.zalberio.midev.feature.IFeature;
import com.zalberio.midev.feature.KeyType;
import com.zalberio.midev.feature.PrimaryKeyMetadata;
import com.zalberio.midev.feature.impl.AttributeDefinitionFactory;
import com.zalberio.midev.feature.impl.Feature;
import com.zalberio.midev.feature.impl.FeatureMetadata;
import com.zalberio.midev.feature.util.AttributeDefinitionCollection;
import com.zalberio.midev.geometry.SpatialInfo;
import com.zalberio.midev.geometry.impl.GeometryFactory;
import com.zalberio.midev.language.filter.FilterSearch;
import com.zalberio.midev.language.filter.GeometryFilter;
import com.zalberio.midev.language.filter.GeometryOperator;

import java.util.List;

public final class Example {
    private Example() {
    }

    public static void main(String[] args) {
        SpatialInfo wgs84 = SpatialInfo.create(CoordSysUtilities.getCoordSys(4326));
        IAttributeDefinition id = AttributeDefinitionFactory.createAttributeDefinition("id", AttributeType.INTEGER, 0, false, false, null);
        FeatureMetadata metadata = new FeatureMetadata(new AttributeDefinitionCollection(List.of(id,
                AttributeDefinitionFactory.createAttributeDefinition("name", AttributeType.STRING, 50, true, false, null),
                AttributeDefinitionFactory.createFeatureGeometryAttributeDefinition("geom", wgs84, true, false, null, null, null))),
                new PrimaryKeyMetadata(KeyType.EXPLICIT, List.of(id)));
        GeometryFactory geometries = new GeometryFactory(wgs84);
        List<IFeature> cities = List.of(
                new Feature(metadata, 1, "Paris", geometries.fromWKT("POINT (2.35 48.86)")),
                new Feature(metadata, 2, "Berlin", geometries.fromWKT("POINT (13.40 52.52)")),
                new Feature(metadata, 3, "Madrid", geometries.fromWKT("POINT (-3.70 40.42)")),
                new Feature(metadata, 4, "Rome", geometries.fromWKT("POINT (12.50 41.90)")));

        JDBCDataSourceDefinition definition = new JDBCDataSourceDefinition(new DriverManagerConnectionDefinition("jdbc:sqlserver-standin:mem:demo", "sa", ""));
        SQLServerDataSource dataSource = SQLServerDataProvider.getInstance().createDataSource(definition);
        try {
            long uploaded = dataSource.uploadData(new FeatureIterator(cities.iterator()), "dbo", "cities");
            System.out.println("Uploaded " + uploaded + " cities");
            IDataSourceTable table = dataSource.openTable("dbo", "cities");
            String area = "POLYGON ((0 45, 15 45, 15 55, 0 55, 0 45))";
            System.out.println("Cities intersecting " + area + ":");
            try (ICursor cursor = table.search(new FilterSearch(new GeometryFilter("geom", GeometryOperator.INTERSECTS, geometries.fromWKT(area))))) {
                while (cursor.hasNext()) {
                    System.out.println("  " + cursor.next());
                }
            }
        } finally {
            dataSource.close();
        }
    }

    private record FeatureIterator(java.util.Iterator<IFeature> features) implements com.zalberio.midev.feature.IFeatureIterator {
        public boolean hasNext() {
            return features.hasNext();
        }

        public IFeature next() {
            return features.next();
        }
    }
}

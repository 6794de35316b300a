// Stand-in for the host framework: creates feature geometries in a spatial reference.
package com.zalberio.midev.geometry.impl;

import com.zalberio.midev.geometry.*;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.io.*;

public class GeometryFactory {
    private static final org.locationtech.jts.geom.GeometryFactory JTS = new org.locationtech.jts.geom.GeometryFactory();
    private final SpatialInfo spatialInfo;

    public GeometryFactory(SpatialInfo spatialInfo) {
        this.spatialInfo = spatialInfo;
    }

    public IFeatureGeometry newPoint(DirectPosition p) {
        return new FeatureGeometry(JTS.createPoint(new Coordinate(p.getX(), p.getY())), spatialInfo);
    }

    public IFeatureGeometry fromWKT(String wkt) {
        try {
            return new FeatureGeometry(new WKTReader(JTS).read(wkt), spatialInfo);
        } catch (ParseException e) {
            throw new IllegalArgumentException("Invalid WKT: " + wkt, e);
        }
    }
}

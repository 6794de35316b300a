// Stand-in for the host framework: a feature geometry wrapping a JTS geometry.
package com.zalberio.midev.geometry.impl;

import com.zalberio.midev.coordsys.CoordSys;
import com.zalberio.midev.coordsys.util.CoordSysUtilities;
import com.zalberio.midev.geometry.*;
import java.util.Objects;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.Point;

public class FeatureGeometry implements IFeatureGeometry {
    private final Geometry jts;
    private final SpatialInfo spatialInfo;

    public FeatureGeometry(Geometry jts, SpatialInfo spatialInfo) {
        this.jts = jts;
        this.spatialInfo = spatialInfo;
    }

    public CoordSys getCoordSys() { return spatialInfo == null ? null : spatialInfo.getCoordSys(); }
    public SpatialInfo getSpatialInfo() { return spatialInfo; }
    public Geometry getJTSGeometry() { return jts; }

    public Envelope getEnvelope() {
        org.locationtech.jts.geom.Envelope e = jts.getEnvelopeInternal();
        if (e.isNull()) return new Envelope(0, 0, 0, 0, spatialInfo);
        Envelope r = new Envelope(e.getMinX(), e.getMinY(), e.getMaxX(), e.getMaxY(), spatialInfo);
        if (r.isEmpty()) r.expand(0, 0); // a real geometry at the origin
        return r;
    }

    public DirectPosition getRepresentativePoint() {
        Point c = jts.getCentroid();
        return c.isEmpty() ? null : new DirectPosition(c.getX(), c.getY());
    }

    public GeometryType getGeometryType() {
        return switch (jts.getGeometryType()) {
            case Geometry.TYPENAME_POINT -> GeometryType.POINT;
            case Geometry.TYPENAME_LINESTRING, Geometry.TYPENAME_LINEARRING -> GeometryType.LINE_STRING;
            case Geometry.TYPENAME_POLYGON -> GeometryType.POLYGON;
            case Geometry.TYPENAME_MULTIPOINT -> GeometryType.MULTI_POINT;
            case Geometry.TYPENAME_MULTILINESTRING -> GeometryType.MULTI_CURVE;
            case Geometry.TYPENAME_MULTIPOLYGON -> GeometryType.MULTI_POLYGON;
            default -> GeometryType.MULTI_FEATURE_GEOMETRY;
        };
    }

    public boolean equals(Object o) {
        return o instanceof FeatureGeometry f && jts.equalsExact(f.jts) && Objects.equals(getCoordSys(), f.getCoordSys());
    }

    public int hashCode() { return Objects.hash(jts, getCoordSys()); }

    public String toString() {
        return jts.toText() + " (EPSG:" + CoordSysUtilities.getEPSGCode(getCoordSys()) + ")";
    }
}

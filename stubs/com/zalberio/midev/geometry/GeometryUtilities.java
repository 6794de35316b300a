// Stand-in for the host framework: coordinate conversion of geometries and envelopes.
package com.zalberio.midev.geometry;

import com.zalberio.midev.coordsys.CoordSys;
import com.zalberio.midev.geometry.impl.FeatureGeometry;
import org.locationtech.jts.geom.*;
import org.locationtech.proj4j.*;

public final class GeometryUtilities {
    private static final GeometryFactory JTS = new GeometryFactory();

    public static IFeatureGeometry convertIfNecessary(IFeatureGeometry g, CoordSys target) {
        CoordSys src = g.getCoordSys();
        if (src == null || target == null || src.equivalent(target)) return g;
        CoordinateTransform t = new BasicCoordinateTransform(src.getCRS(), target.getCRS());
        Geometry copy = g.getJTSGeometry().copy();
        copy.apply(new CoordinateSequenceFilter() {
            public void filter(CoordinateSequence s, int i) {
                ProjCoordinate p = t.transform(new ProjCoordinate(s.getX(i), s.getY(i)), new ProjCoordinate());
                s.setOrdinate(i, 0, p.x);
                s.setOrdinate(i, 1, p.y);
            }
            public boolean isDone() { return false; }
            public boolean isGeometryChanged() { return true; }
        });
        return new FeatureGeometry(copy, SpatialInfo.create(target));
    }

    public static Envelope convertIfNecessary(Envelope e, SpatialInfo target) {
        CoordSys src = e.getSpatialInfo() == null ? null : e.getSpatialInfo().getCoordSys();
        CoordSys dst = target == null ? null : target.getCoordSys();
        if (src == null || dst == null || src.equivalent(dst)) return e;
        Envelope r = new Envelope(0, 0, 0, 0, target);
        if (e.isEmpty()) return r;
        CoordinateTransform t = new BasicCoordinateTransform(src.getCRS(), dst.getCRS());
        int n = 32; // sample points per edge
        for (int i = 0; i <= n; i++) {
            double x = e.getLLX() + e.getExtentX() * i / n, y = e.getLLY() + e.getExtentY() * i / n;
            double[][] pts = {{x, e.getLLY()}, {x, e.getURY()}, {e.getLLX(), y}, {e.getURX(), y}};
            for (double[] p : pts) {
                try {
                    ProjCoordinate c = t.transform(new ProjCoordinate(p[0], p[1]), new ProjCoordinate());
                    if (Double.isFinite(c.x) && Double.isFinite(c.y)) {
                        Envelope pe = new Envelope(c.x, c.y, c.x, c.y, target);
                        pe.expand(0, 0);
                        r.extend(pe);
                    }
                } catch (Proj4jException ignored) {
                    // outside the target's domain
                }
            }
        }
        return r;
    }

    public static IFeatureGeometry convertToFeatureGeometry(Envelope e) {
        Geometry p = e.isEmpty() ? JTS.createPolygon() : JTS.createPolygon(new Coordinate[] {
            new Coordinate(e.getLLX(), e.getLLY()), new Coordinate(e.getURX(), e.getLLY()),
            new Coordinate(e.getURX(), e.getURY()), new Coordinate(e.getLLX(), e.getURY()),
            new Coordinate(e.getLLX(), e.getLLY())});
        return new FeatureGeometry(p, e.getSpatialInfo());
    }
}

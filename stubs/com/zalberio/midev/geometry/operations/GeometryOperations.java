// Stand-in for the host framework: geometry operations such as buffering.
package com.zalberio.midev.geometry.operations;

import com.zalberio.midev.coordsys.CoordSys;
import com.zalberio.midev.coordsys.util.CoordSysUtilities;
import com.zalberio.midev.geometry.*;
import com.zalberio.midev.geometry.impl.FeatureGeometry;
import com.zalberio.midev.unit.*;
import org.locationtech.jts.geom.*;
import org.locationtech.proj4j.CRSFactory;

public final class GeometryOperations {
    private static final CRSFactory CRS = new CRSFactory();

    public static IFeatureGeometry buffer(IFeatureGeometry g, Offset distance, int resolution) {
        CoordSys cs = g.getCoordSys();
        Geometry geom = g.getJTSGeometry();
        Length d = new Length(distance.getValue(), distance.getUnit());
        if (cs == null || !cs.isGeographic() || geom.isEmpty()) {
            double v = cs == null ? d.getValue() : d.getValue(CoordSysUtilities.getLinearUnit(cs));
            return new FeatureGeometry(geom.buffer(v, resolution), g.getSpatialInfo());
        }
        Point c = geom.getCentroid();
        CoordSys aeqd = new CoordSys(CRS.createFromParameters("aeqd", "+proj=aeqd +lat_0=" + c.getY()
                + " +lon_0=" + c.getX() + " +datum=WGS84 +units=m"), 0);
        Geometry b = GeometryUtilities.convertIfNecessary(g, aeqd).getJTSGeometry().buffer(d.getValue(LinearUnit.METER), resolution);
        b = GeometryUtilities.convertIfNecessary(new FeatureGeometry(b, SpatialInfo.create(aeqd)), cs).getJTSGeometry();
        return new FeatureGeometry(b, g.getSpatialInfo());
    }
}

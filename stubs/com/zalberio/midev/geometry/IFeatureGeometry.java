// Stand-in for the host framework: a geometry with its spatial reference.
package com.zalberio.midev.geometry;

import com.zalberio.midev.coordsys.CoordSys;
import org.locationtech.jts.geom.Geometry;

public interface IFeatureGeometry {
    CoordSys getCoordSys();
    SpatialInfo getSpatialInfo();
    Envelope getEnvelope();
    DirectPosition getRepresentativePoint();
    Geometry getJTSGeometry();
    GeometryType getGeometryType();
}

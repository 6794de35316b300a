// Stand-in for the host framework: the spatial reference of geometries.
package com.zalberio.midev.geometry;

import com.zalberio.midev.coordsys.CoordSys;

public class SpatialInfo {
    private final CoordSys coordSys;

    private SpatialInfo(CoordSys coordSys) {
        this.coordSys = coordSys;
    }

    public static SpatialInfo create(CoordSys coordSys) {
        return new SpatialInfo(coordSys);
    }

    public CoordSys getCoordSys() { return coordSys; }
}

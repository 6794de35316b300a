// Stand-in for the host framework: a coordinate system backed by a proj4j CRS.
package com.zalberio.midev.coordsys;

import com.zalberio.midev.util.*;
import org.locationtech.proj4j.CoordinateReferenceSystem;

public class CoordSys {
    private final CoordinateReferenceSystem crs;
    private final int epsg;

    public CoordSys(CoordinateReferenceSystem crs, int epsgCode) {
        this.crs = crs;
        this.epsg = epsgCode;
    }

    public CodeSet getCodes() {
        return epsg > 0 ? new CodeSet(new Code("EPSG", String.valueOf(epsg))) : new CodeSet();
    }

    public boolean equivalent(CoordSys other) {
        if (other == null || other.epsg != epsg) return false;
        return epsg > 0 || crs.getParameterString().equals(other.crs.getParameterString());
    }

    public DoubleRect getMBR() {
        return isGeographic() ? new DoubleRect(-180, -90, 180, 90) : null;
    }

    public boolean isGeographic() {
        return Boolean.TRUE.equals(crs.isGeographic());
    }

    public CoordinateReferenceSystem getCRS() { return crs; }

    @Override
    public boolean equals(Object o) {
        return o instanceof CoordSys && equivalent((CoordSys) o);
    }

    @Override
    public int hashCode() { return epsg; }
}

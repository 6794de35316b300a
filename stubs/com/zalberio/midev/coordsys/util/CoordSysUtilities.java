// Stand-in for the host framework: EPSG lookup and units of coordinate systems.
package com.zalberio.midev.coordsys.util;

import com.zalberio.midev.coordsys.CoordSys;
import com.zalberio.midev.unit.LinearUnit;
import com.zalberio.midev.util.Code;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.locationtech.proj4j.CRSFactory;
import org.locationtech.proj4j.units.Unit;

public final class CoordSysUtilities {
    private static final CRSFactory FACTORY = new CRSFactory();
    private static final Map<Integer, CoordSys> CACHE = new ConcurrentHashMap<>();

    public static CoordSys getCoordSys(int epsgCode) {
        if (epsgCode <= 0) return null;
        return CACHE.computeIfAbsent(epsgCode,
                c -> new CoordSys(FACTORY.createFromName("EPSG:" + c), c));
    }

    public static int getEPSGCode(CoordSys cs) {
        Code c = cs == null ? null : cs.getCodes().getFirstCode("EPSG");
        return c == null ? 0 : Integer.parseInt(c.getCode());
    }

    public static LinearUnit getLinearUnit(CoordSys cs) {
        if (cs.isGeographic()) return LinearUnit.DEGREE;
        Unit u = cs.getCRS().getProjection().getUnits();
        double m = u == null ? 1 : u.value;
        if (Math.abs(m - 1000) < 1e-6) return LinearUnit.KILOMETER;
        if (Math.abs(m - 0.3048) < 1e-5) return LinearUnit.FOOT;
        return LinearUnit.METER;
    }
}

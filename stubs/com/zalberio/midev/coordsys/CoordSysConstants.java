// Stand-in for the host framework: well-known coordinate systems.
package com.zalberio.midev.coordsys;

import com.zalberio.midev.coordsys.util.CoordSysUtilities;

public final class CoordSysConstants {
    public static final CoordSys longLatWGS84 = CoordSysUtilities.getCoordSys(4326);
}

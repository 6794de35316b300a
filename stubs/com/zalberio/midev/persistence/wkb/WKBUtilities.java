// Stand-in for the host framework: WKB encoding and decoding of feature geometries.
package com.zalberio.midev.persistence.wkb;

import com.zalberio.midev.geometry.*;
import com.zalberio.midev.geometry.impl.FeatureGeometry;
import org.locationtech.jts.io.*;

public final class WKBUtilities {
    public static byte[] toWKB(IFeatureGeometry g) {
        return new WKBWriter(2).write(g.getJTSGeometry());
    }

    public static IFeatureGeometry fromWKB(byte[] wkb, SpatialInfo spatialInfo) {
        try {
            return new FeatureGeometry(new WKBReader().read(wkb), spatialInfo);
        } catch (ParseException e) {
            throw new IllegalArgumentException("Invalid WKB", e);
        }
    }
}

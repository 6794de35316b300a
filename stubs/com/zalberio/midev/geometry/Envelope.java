// Stand-in for the host framework: a bounding box in a spatial reference.
package com.zalberio.midev.geometry;

import com.zalberio.midev.util.DoubleRect;

public class Envelope {
    private double minX, minY, maxX, maxY;
    private boolean empty;
    private final SpatialInfo spatialInfo;

    public Envelope(double minX, double minY, double maxX, double maxY, SpatialInfo spatialInfo) {
        this.minX = minX;
        this.minY = minY;
        this.maxX = maxX;
        this.maxY = maxY;
        this.spatialInfo = spatialInfo;
        empty = minX == 0 && minY == 0 && maxX == 0 && maxY == 0;
    }

    public Envelope(DoubleRect r, SpatialInfo spatialInfo) {
        this(r.getMinX(), r.getMinY(), r.getMaxX(), r.getMaxY(), spatialInfo);
    }

    public boolean isEmpty() { return empty; }

    public void extend(Envelope o) {
        if (o == null || o.empty) return;
        if (empty) {
            minX = minY = Double.MAX_VALUE;
            maxX = maxY = -Double.MAX_VALUE;
            empty = false;
        }
        minX = Math.min(minX, o.minX);
        minY = Math.min(minY, o.minY);
        maxX = Math.max(maxX, o.maxX);
        maxY = Math.max(maxY, o.maxY);
    }

    public void expand(double dx, double dy) {
        minX -= dx;
        minY -= dy;
        maxX += dx;
        maxY += dy;
        empty = false;
    }

    public double getExtentX() { return maxX - minX; }
    public double getExtentY() { return maxY - minY; }
    public double getLLX() { return minX; }
    public double getLLY() { return minY; }
    public double getURX() { return maxX; }
    public double getURY() { return maxY; }
    public DoubleRect asDoubleRect() { return new DoubleRect(minX, minY, maxX, maxY); }
    public SpatialInfo getSpatialInfo() { return spatialInfo; }

    public Envelope getCopy(SpatialInfo target) {
        Envelope e = GeometryUtilities.convertIfNecessary(this, target);
        if (e != this) return e;
        e = new Envelope(minX, minY, maxX, maxY, target);
        e.empty = empty;
        return e;
    }
}

// Stand-in for the host framework: an axis-aligned rectangle of doubles.
package com.zalberio.midev.util;

public class DoubleRect {
    private final double minX, minY, maxX, maxY;

    public DoubleRect(double minX, double minY, double maxX, double maxY) {
        this.minX = minX;
        this.minY = minY;
        this.maxX = maxX;
        this.maxY = maxY;
    }

    public double getMinX() { return minX; }
    public double getMinY() { return minY; }
    public double getMaxX() { return maxX; }
    public double getMaxY() { return maxY; }
}

// Stand-in for the host framework: a 2D position.
package com.zalberio.midev.geometry;

public class DirectPosition {
    private final double x, y;

    public DirectPosition(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public double getX() { return x; }
    public double getY() { return y; }
}

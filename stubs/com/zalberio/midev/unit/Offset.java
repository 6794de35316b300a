// Stand-in for the host framework: a distance offset in a linear unit.
package com.zalberio.midev.unit;

public class Offset {
    private final double value;
    private final LinearUnit unit;

    public Offset(double value, LinearUnit unit) {
        this.value = value;
        this.unit = unit;
    }

    public double getValue() { return value; }
    public LinearUnit getUnit() { return unit; }
}

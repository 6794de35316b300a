// Stand-in for the host framework: a length in a linear unit.
package com.zalberio.midev.unit;

public class Length {
    private final double value;
    private final LinearUnit unit;

    public Length(double value, LinearUnit unit) {
        this.value = value;
        this.unit = unit;
    }

    public double getValue(LinearUnit target) {
        return value * unit.getMetersPerUnit() / target.getMetersPerUnit();
    }

    public double getValue() { return value; }
    public LinearUnit getUnit() { return unit; }
}

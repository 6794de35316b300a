// Stand-in for the host framework: a unit of length with its size in metres.
package com.zalberio.midev.unit;

public final class LinearUnit {
    public static final LinearUnit METER = new LinearUnit("meter", 1);
    public static final LinearUnit KILOMETER = new LinearUnit("kilometer", 1000);
    public static final LinearUnit FOOT = new LinearUnit("foot", 0.3048);
    public static final LinearUnit MILE = new LinearUnit("mile", 1609.344);
    public static final LinearUnit DEGREE = new LinearUnit("degree", 111319.49079327357);

    private final String name;
    private final double metersPerUnit;

    private LinearUnit(String name, double metersPerUnit) {
        this.name = name;
        this.metersPerUnit = metersPerUnit;
    }

    public double getMetersPerUnit() { return metersPerUnit; }
    public String getName() { return name; }
}

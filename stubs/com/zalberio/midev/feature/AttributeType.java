// Stand-in for the host framework: the attribute data types.
package com.zalberio.midev.feature;

public enum AttributeType {
    STRING, CHAR, BOOLEAN, BYTE, SHORT_INTEGER, INTEGER, LONG_INTEGER, FLOAT, DOUBLE, DBASE_DECIMAL,
    DATE, TIME, DATE_TIME, DATE_TIME_ZONE, BINARY, FEATURE_GEOMETRY, STYLE;

    public boolean isWholeNumber() {
        return this == BYTE || this == SHORT_INTEGER || this == INTEGER || this == LONG_INTEGER;
    }

    public boolean isRealNumber() {
        return this == FLOAT || this == DOUBLE || this == DBASE_DECIMAL;
    }

    public boolean isNumeric() {
        return isWholeNumber() || isRealNumber();
    }

    public boolean isDateType() {
        return this == DATE || this == TIME || this == DATE_TIME || this == DATE_TIME_ZONE;
    }
}

// Stand-in for the host framework: a value of any attribute type.
package com.zalberio.midev.feature.impl;

public final class AllType {
    private final Object m_value;

    public AllType(Object value) {
        m_value = value;
    }

    public Object getValue() {
        return m_value;
    }
}

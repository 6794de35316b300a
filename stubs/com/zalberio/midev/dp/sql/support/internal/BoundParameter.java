// Stand-in for the host framework: a value bound to a '?' of generated SQL.
package com.zalberio.midev.dp.sql.support.internal;

import com.zalberio.midev.feature.impl.AllType;

public final class BoundParameter {
    private final Object m_value;

    public BoundParameter(Object value) {
        m_value = value;
    }

    /** The value, unwrapped when it was given as an AllType. */
    public Object getValue() {
        return m_value instanceof AllType ? ((AllType) m_value).getValue() : m_value;
    }
}

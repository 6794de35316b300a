// Stand-in for the host framework: sort direction, rendered as its SQL keyword.
package com.zalberio.midev.util;

public enum OrderByDirection {
    ASCENDING("ASC"), DESCENDING("DESC");

    private final String m_sql;

    OrderByDirection(String sql) {
        m_sql = sql;
    }

    @Override
    public String toString() {
        return m_sql;
    }
}

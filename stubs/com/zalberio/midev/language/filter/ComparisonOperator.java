// Stand-in for the host framework: the comparison operators, with their SQL form.
package com.zalberio.midev.language.filter;

public enum ComparisonOperator {
    EQUAL("="), NOT_EQUAL("<>"), LESS_THAN("<"), LESS_THAN_OR_EQUAL("<="), GREATER_THAN(">"), GREATER_THAN_OR_EQUAL(">=");

    private final String m_sql;

    ComparisonOperator(String sql) {
        m_sql = sql;
    }

    public String toSQL() {
        return m_sql;
    }
}

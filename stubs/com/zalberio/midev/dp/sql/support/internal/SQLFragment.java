// Stand-in for the host framework: SQL text with the parameters bound to its '?' markers, in order.
package com.zalberio.midev.dp.sql.support.internal;

import java.util.ArrayList;
import java.util.List;

public final class SQLFragment<T> {
    private final String m_sql;
    private final List<T> m_parameters;

    public SQLFragment(String sql, List<T> parameters) {
        m_sql = sql;
        m_parameters = parameters;
    }

    public String getSQL() {
        return m_sql;
    }

    public List<T> getParameters() {
        return m_parameters;
    }

    @Override
    public String toString() {
        return m_sql;
    }

    /** Appends text, numbers, fragments and parameters (each one a '?'). */
    public static final class Builder<T> {
        private final StringBuilder m_sql = new StringBuilder();
        private final List<T> m_parameters = new ArrayList<>();

        public Builder<T> append(String text) {
            m_sql.append(text);
            return this;
        }

        public Builder<T> append(char c) {
            m_sql.append(c);
            return this;
        }

        public Builder<T> append(int i) {
            m_sql.append(i);
            return this;
        }

        public Builder<T> append(double d) {
            m_sql.append(d);
            return this;
        }

        public Builder<T> append(SQLFragment<T> fragment) {
            m_sql.append(fragment.getSQL());
            m_parameters.addAll(fragment.getParameters());
            return this;
        }

        public Builder<T> append(T parameter) {
            m_sql.append('?');
            m_parameters.add(parameter);
            return this;
        }

        public SQLFragment<T> toSQLFragment() {
            return new SQLFragment<>(m_sql.toString(), new ArrayList<>(m_parameters));
        }
    }
}

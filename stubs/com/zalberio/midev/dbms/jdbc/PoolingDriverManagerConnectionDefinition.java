// Stand-in for the host framework: a DriverManager definition whose connections are pooled
// (commons-dbcp2); it loads the driver class it is given.
package com.zalberio.midev.dbms.jdbc;

import org.apache.commons.dbcp2.BasicDataSource;

public final class PoolingDriverManagerConnectionDefinition implements IJDBCConnectionDefinition {
    private final DriverManagerConnectionDefinition m_definition;

    public PoolingDriverManagerConnectionDefinition(DriverManagerConnectionDefinition definition, String driverClassName) {
        m_definition = definition;
        try {
            Class.forName(driverClassName);
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("Driver not found: " + driverClassName, e);
        }
    }

    public DriverManagerConnectionDefinition getDefinition() {
        return m_definition;
    }

    /** A new pool over the definition's URL and credentials. */
    public BasicDataSource createPool() {
        BasicDataSource pool = new BasicDataSource();
        pool.setUrl(m_definition.getUrl());
        pool.setUsername(m_definition.getUser());
        pool.setPassword(m_definition.getPassword());
        return pool;
    }
}

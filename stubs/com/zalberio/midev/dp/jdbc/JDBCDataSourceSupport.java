// Stand-in for the host framework: the connections of a JDBC data source and its table keys.
package com.zalberio.midev.dp.jdbc;

import com.zalberio.midev.data.IDataSourceTable;
import com.zalberio.midev.dbms.jdbc.DriverManagerConnectionDefinition;
import com.zalberio.midev.dbms.jdbc.IJDBCConnectionDefinition;
import com.zalberio.midev.dbms.jdbc.IJDBCConnectionProvider;
import com.zalberio.midev.dbms.jdbc.JDBCConnectionProperties;
import com.zalberio.midev.dbms.jdbc.PoolingDriverManagerConnectionDefinition;
import com.zalberio.midev.dp.DataSourceSupport;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.dbcp2.BasicDataSource;

public final class JDBCDataSourceSupport {
    private record Key(List<Object> parts) implements DataSourceSupport.IKey {
    }

    private final JDBCConnectionProperties m_connectionProperties;
    private final IJDBCConnectionProvider m_connectionProvider;

    public JDBCDataSourceSupport(JDBCDataSourceDefinition definition, JDBCConnectionProperties connectionProperties, IJDBCConnectionProvider connectionProvider) {
        m_connectionProperties = connectionProperties;
        m_connectionProvider = connectionProvider;
    }

    /** A pool for a pooling definition; plain DriverManager connections otherwise. */
    public static IJDBCConnectionProvider getConnectionProvider(IJDBCConnectionDefinition definition) {
        if (definition instanceof PoolingDriverManagerConnectionDefinition) {
            BasicDataSource pool = ((PoolingDriverManagerConnectionDefinition) definition).createPool();
            return new IJDBCConnectionProvider() {
                public Connection getConnection() throws SQLException {
                    return pool.getConnection();
                }

                public void close() {
                    try {
                        pool.close();
                    } catch (SQLException e) {
                        throw new JDBCDataProviderRuntimeException(e.getMessage(), e);
                    }
                }
            };
        }
        DriverManagerConnectionDefinition plain = (DriverManagerConnectionDefinition) definition;
        return new IJDBCConnectionProvider() {
            public Connection getConnection() throws SQLException {
                return DriverManager.getConnection(plain.getUrl(), plain.getUser(), plain.getPassword());
            }

            public void close() {
                // nothing is held
            }
        };
    }

    public static JDBCConnectionProperties getConnectionProperties(IJDBCConnectionProvider connectionProvider) {
        try (Connection connection = connectionProvider.getConnection()) {
            DatabaseMetaData metaData = connection.getMetaData();
            return new JDBCConnectionProperties(metaData.getDatabaseProductName(), metaData.getIdentifierQuoteString());
        } catch (SQLException e) {
            throw new JDBCDataProviderRuntimeException(e.getMessage(), e);
        }
    }

    public static DataSourceSupport.IKey createKey(IJDBCTableDefinition definition) {
        Object entity = definition instanceof JDBCNamedTableDefinition ? ((JDBCNamedTableDefinition) definition).getEntityDescription()
                : definition instanceof JDBCNamedQueryTableDefinition ? ((JDBCNamedQueryTableDefinition) definition).getQuery() : definition;
        return new Key(Arrays.asList(definition.getClass(), entity, definition.getColumnHints()));
    }

    public Connection obtainConnection() {
        try {
            return m_connectionProvider.getConnection();
        } catch (SQLException e) {
            throw new JDBCDataProviderRuntimeException(e.getMessage(), e);
        }
    }

    public JDBCConnectionProperties getConnectionProperties() {
        return m_connectionProperties;
    }

    /** A table whose definition names X and Y columns would get a point geometry; none do here. */
    public IDataSourceTable createXYTable(IDataSourceTable table) {
        return table;
    }

    public void close() {
        m_connectionProvider.close();
    }
}

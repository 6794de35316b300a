package com.zalberio.midev.dp.jdbc.sqlserver;

import com.zalberio.midev.data.IDataProvider;
import com.zalberio.midev.data.IDataSourceDefinition;
import com.zalberio.midev.dp.jdbc.JDBCDataSourceDefinition;
import com.zalberio.midev.util.ArgumentValidator;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The SQL Server data provider, the class the host calls. It creates the data sources and keeps the
 * open ones until they close.
 */
public final class SQLServerDataProvider implements IDataProvider {

    private static final SQLServerDataProvider INSTANCE = new SQLServerDataProvider();

    /**
     * Copy-on-write lets sources register and unregister from different threads without locking;
     * iteration sees a snapshot.
     */
    private final List<SQLServerDataSource> m_dataSources = new CopyOnWriteArrayList<>();

    private SQLServerDataProvider() {
    }

    public static SQLServerDataProvider getInstance() {
        return INSTANCE;
    }

    /**
     * Creates a data source for a JDBC data source definition.
     *
     * @param definition the JDBC data source definition
     * @return the open data source
     */
    @Override
    public SQLServerDataSource createDataSource(final IDataSourceDefinition definition) {
        ArgumentValidator.assertNotNullReference("definition", definition);
        // Only JDBC definitions are accepted; any other type throws IllegalArgumentException.
        if (!(definition instanceof JDBCDataSourceDefinition)) {
            throw new IllegalArgumentException("Invalid Data Source Definition.");
        }
        final SQLServerDataSource dataSource = new SQLServerDataSource((JDBCDataSourceDefinition) definition);
        // Every created source stays registered until removeDataSource is called for it.
        m_dataSources.add(dataSource);
        return dataSource;
    }

    /**
     * @return the open data sources
     */
    public List<SQLServerDataSource> getDataSources() {
        // The list is a read-only view, so it reflects later additions and removals.
        return Collections.unmodifiableList(m_dataSources);
    }

    /**
     * Removal uses equals; removing a source that is not registered does nothing.
     */
    static void removeDataSource(final SQLServerDataSource dataSource) {
        INSTANCE.m_dataSources.remove(dataSource);
    }
}

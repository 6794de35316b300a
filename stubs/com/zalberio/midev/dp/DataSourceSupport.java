// Stand-in for the host framework: the open tables of a data source and its table cache.
package com.zalberio.midev.dp;

import com.zalberio.midev.data.DataAccessException;
import com.zalberio.midev.data.IDataSourceDefinition;
import com.zalberio.midev.data.IDataSourceTable;
import com.zalberio.midev.dp.jdbc.NonCacheableTableWrapper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

public final class DataSourceSupport {
    /** The cache key of a table. */
    public interface IKey {
    }

    private final Map<IKey, List<IDataSourceTable>> m_tables = new LinkedHashMap<>();
    private final IDataSourceDefinition m_definition;
    private final Logger m_logger;
    private boolean m_closed;

    public DataSourceSupport(IDataSourceDefinition definition, Logger logger) {
        m_definition = definition;
        m_logger = logger;
    }

    public synchronized void assertNotClosed() {
        if (m_closed) {
            throw new DataAccessException("Data source is closed: " + m_definition);
        }
    }

    /** The open table cached under the key; never a non-cacheable one. */
    public synchronized IDataSourceTable getCachedTable(IKey key) {
        return get(key).stream().filter(t -> !(t instanceof NonCacheableTableWrapper) && !t.isClosed()).findFirst().orElse(null);
    }

    public synchronized Collection<IDataSourceTable> get(IKey key) {
        return new ArrayList<>(m_tables.getOrDefault(key, List.of()));
    }

    public synchronized void add(IKey key, IDataSourceTable table) {
        m_tables.computeIfAbsent(key, k -> new ArrayList<>()).add(table);
    }

    public synchronized void remove(IDataSourceTable table) {
        m_tables.values().forEach(tables -> tables.remove(table));
    }

    public synchronized Iterator<IDataSourceTable> iterator() {
        List<IDataSourceTable> all = new ArrayList<>();
        m_tables.values().forEach(all::addAll);
        return all.iterator();
    }

    /** Closes every table and the data source. */
    public synchronized void close() {
        for (Iterator<IDataSourceTable> it = iterator(); it.hasNext();) {
            IDataSourceTable table = it.next();
            if (!table.isClosed()) {
                m_logger.fine("Closing " + table);
                table.close();
            }
        }
        m_tables.clear();
        m_closed = true;
    }

    public synchronized boolean isClosed() {
        return m_closed;
    }
}

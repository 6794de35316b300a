// Stand-in for the host framework: wraps a table that the data source must not serve from its cache.
package com.zalberio.midev.dp.jdbc;

import com.zalberio.midev.data.CursorProperties;
import com.zalberio.midev.data.ICursor;
import com.zalberio.midev.data.IDataSource;
import com.zalberio.midev.data.IDataSourceTable;
import com.zalberio.midev.data.IDataSourceTableListener;
import com.zalberio.midev.data.ITableDefinition;
import com.zalberio.midev.data.ITableMetadata;
import com.zalberio.midev.feature.IFeatureIterator;
import com.zalberio.midev.language.ISearch;

import java.util.Map;

public final class NonCacheableTableWrapper implements IDataSourceTable {
    private final IDataSourceTable m_table;

    public NonCacheableTableWrapper(IDataSourceTable table) {
        m_table = table;
    }

    public ITableDefinition getDefinition() {
        return m_table.getDefinition();
    }

    public IDataSource getDataSource() {
        return m_table.getDataSource();
    }

    public ITableMetadata getMetadata() {
        return m_table.getMetadata();
    }

    public ICursor search(ISearch search) {
        return m_table.search(search);
    }

    public ICursor search(ISearch search, Map<CursorProperties, Object> cursorProperties) {
        return m_table.search(search, cursorProperties);
    }

    public IFeatureIterator iterator() {
        return m_table.iterator();
    }

    public boolean isTransient() {
        return m_table.isTransient();
    }

    public boolean isReadOnly() {
        return m_table.isReadOnly();
    }

    public boolean isModified() {
        return m_table.isModified();
    }

    public boolean isClosed() {
        return m_table.isClosed();
    }

    public void add(IDataSourceTableListener listener) {
        m_table.add(listener);
    }

    public void remove(IDataSourceTableListener listener) {
        m_table.remove(listener);
    }

    public void close() {
        m_table.close();
    }
}

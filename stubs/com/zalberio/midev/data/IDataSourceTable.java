// Stand-in for the host framework: a table opened from a data source.
package com.zalberio.midev.data;

import com.zalberio.midev.feature.IFeatureIterator;

public interface IDataSourceTable extends ITable, AutoCloseable {
    ITableDefinition getDefinition();

    IDataSource getDataSource();

    IFeatureIterator iterator();

    boolean isTransient();

    boolean isReadOnly();

    boolean isModified();

    boolean isClosed();

    void add(IDataSourceTableListener listener);

    void remove(IDataSourceTableListener listener);

    @Override
    void close();
}

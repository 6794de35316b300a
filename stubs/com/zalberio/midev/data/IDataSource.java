// Stand-in for the host framework: a live data source holding open tables.
package com.zalberio.midev.data;

import com.zalberio.midev.dp.common.ColumnHint;

import java.util.List;

public interface IDataSource extends Iterable<IDataSourceTable>, AutoCloseable {
    IDataSourceDefinition getDefinition();

    IDataSourceTable openTable(String schema, String table);

    IDataSourceTable openTable(String query, List<ColumnHint> columnHints, boolean isVolatile);

    boolean isClosed();

    @Override
    void close();
}

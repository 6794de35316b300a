// Stand-in for the host framework: a table of a JDBC data source.
package com.zalberio.midev.dp.jdbc;

import com.zalberio.midev.data.IDataSourceTable;

public interface IJDBCTable extends IDataSourceTable {
    @Override
    IJDBCTableDefinition getDefinition();

    @Override
    IJDBCDataSource getDataSource();

    @Override
    IJDBCTableMetadata getMetadata();
}

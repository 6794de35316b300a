// Stand-in for the host framework: a data source over a JDBC database.
package com.zalberio.midev.dp.jdbc;

import com.zalberio.midev.data.IDataSource;
import com.zalberio.midev.dbms.jdbc.JDBCConnectionProperties;
import com.zalberio.midev.dp.common.ColumnHint;
import com.zalberio.midev.dp.jdbc.core.IAttributeValueHandlerFactory;

import java.sql.Connection;
import java.util.List;

public interface IJDBCDataSource extends IDataSource {
    Connection obtainConnection();

    IAttributeValueHandlerFactory getAttributeValueHandlerFactory();

    JDBCConnectionProperties getConnectionProperties();

    JDBCNamedTableDefinition createNamedTableDefinition(String schema, String tableName, List<ColumnHint> hints);

    JDBCNamedTableDefinition createNamedTableDefinition(String schema, String tableName, List<ColumnHint> hints, boolean isReadOnly, boolean isVolatile);
}

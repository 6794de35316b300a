// Stand-in for the host framework: the column hints of a query table: the caller's, and the
// database's own for its result columns.
package com.zalberio.midev.dp.jdbc;

import com.zalberio.midev.dp.common.ColumnHint;

import java.sql.Connection;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.List;

public interface IJDBCQueryColumnHintsProvider {
    List<ColumnHint> getColumnHints(Connection connection, ResultSetMetaData resultSetMetaData, List<ColumnHint> columnHints) throws SQLException;
}

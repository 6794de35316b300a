// Stand-in for the host framework: the attribute definitions of a query's result columns.
package com.zalberio.midev.dp.jdbc;

import com.zalberio.midev.dp.common.ColumnHint;
import com.zalberio.midev.feature.util.AttributeDefinitionCollection;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.List;

public interface IJDBCQueryAttributeDefinitionProvider {
    AttributeDefinitionCollection getAttributeDefinitions(ResultSetMetaData resultSetMetaData, List<ColumnHint> columnHints) throws SQLException;
}

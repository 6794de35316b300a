// Stand-in for the host framework: opens a JDBC table, reading its metadata with its definition's builder.
package com.zalberio.midev.dp.jdbc;

import java.sql.Connection;
import java.sql.SQLException;

public final class JDBCTableFactory {
    private JDBCTableFactory() {
    }

    public static JDBCTable create(Connection connection, IJDBCTableDefinition definition, boolean readOnly, IJDBCDataSource dataSource) throws SQLException {
        return new JDBCTable(definition, definition.getMetadataBuilder().build(connection, definition), readOnly, dataSource);
    }
}

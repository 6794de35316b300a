// Stand-in for the host framework: reads the metadata of a table when it is opened.
package com.zalberio.midev.dp.jdbc;

import java.sql.Connection;
import java.sql.SQLException;

public interface IJDBCMetadataBuilder {
    IJDBCTableMetadata build(Connection connection, IJDBCTableDefinition tableDefinition) throws SQLException;
}

// Stand-in for the host framework: hands out connections.
package com.zalberio.midev.dbms.jdbc;

import java.sql.Connection;
import java.sql.SQLException;

public interface IJDBCConnectionProvider extends AutoCloseable {
    Connection getConnection() throws SQLException;

    @Override
    void close();
}

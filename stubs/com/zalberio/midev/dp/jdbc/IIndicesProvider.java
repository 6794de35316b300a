// Stand-in for the host framework: reads the (spatial) indices of a named table.
package com.zalberio.midev.dp.jdbc;

import com.zalberio.midev.dp.jdbc.core.JDBCIndex;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

public interface IIndicesProvider {
    /** The indices by the name of the column they cover. */
    Map<String, JDBCIndex> getIndices(Connection connection, String schema, String table) throws SQLException;
}

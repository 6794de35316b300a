/*
 * Finds each spatial index of a table together with the column it is built on, using one
 * parameterized catalog query. Results are keyed by column name, so a geometry column's index can
 * be found directly. The class is shared through one instance and keeps nothing between calls.
 */
package com.zalberio.midev.dp.jdbc.sqlserver;

import com.zalberio.midev.dp.jdbc.IIndicesProvider;
import com.zalberio.midev.dp.jdbc.core.JDBCIndex;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads the spatial indices of a SQL Server table, by the geometry column each one covers.
 */
final class SQLServerIndicesProvider implements IIndicesProvider {

    private static final SQLServerIndicesProvider INSTANCE = new SQLServerIndicesProvider();

    /**
     * The joins through sys.index_columns and sys.columns yield one row per column the index
     * lists.
     */
    private static final String SPATIAL_INDICES_QUERY = "SELECT i.name, c.name FROM sys.spatial_indexes i"
            + " JOIN sys.index_columns ic ON ic.object_id = i.object_id AND ic.index_id = i.index_id"
            + " JOIN sys.columns c ON c.object_id = ic.object_id AND c.column_id = ic.column_id"
            + " WHERE i.object_id = OBJECT_ID(?)";

    private SQLServerIndicesProvider() {
    }

    static SQLServerIndicesProvider getInstance() {
        return INSTANCE;
    }

    @Override
    public Map<String, JDBCIndex> getIndices(final Connection connection, final String schema, final String table) throws SQLException {
        // Keyed by column name: if two spatial indices cover one column, the later row replaces
        // the earlier. A table without any spatial index gives an empty map, not null.
        final Map<String, JDBCIndex> indices = new HashMap<>();
        try (PreparedStatement statement = connection.prepareStatement(SPATIAL_INDICES_QUERY)) {
            // The quoted name is bound as a parameter and parsed only by OBJECT_ID. An unknown
            // table makes OBJECT_ID null, so no rows match.
            statement.setString(1, SQLServerQueries.getObjectName(schema, table));
            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    indices.put(resultSet.getString(2), new JDBCIndex(resultSet.getString(1), resultSet.getString(2)));
                }
            }
        }
        return indices;
    }
}

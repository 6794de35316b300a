/*
 * Completes a query's column hints before its attribute definitions are built, so every geometry
 * or geography result column carries a coordinate system. The caller's list is copied, added to
 * and returned, and generated hints go to the front of the copy.
 */
package com.zalberio.midev.dp.jdbc.sqlserver;

import com.zalberio.midev.dp.jdbc.IJDBCQueryColumnHintsProvider;
import com.zalberio.midev.dp.common.ColumnHint;

import java.sql.Connection;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The column hints of a SQL Server query table: the caller's, and for each geometry column that
 * none gives a coordinate system, the one of the SRID in its base table (SRID 0 when unknown).
 */
final class SQLServerJDBCQueryColumnHintsProvider implements IJDBCQueryColumnHintsProvider {

    private static final SQLServerJDBCQueryColumnHintsProvider INSTANCE = new SQLServerJDBCQueryColumnHintsProvider();

    private SQLServerJDBCQueryColumnHintsProvider() {
    }

    static SQLServerJDBCQueryColumnHintsProvider getInstance() {
        return INSTANCE;
    }

    @Override
    public List<ColumnHint> getColumnHints(final Connection connection, final ResultSetMetaData resultSetMetaData,
            final List<ColumnHint> columnHints) throws SQLException {
        // Copying leaves the caller's list unchanged, unlike the named-table reader, which inserts
        // into the list it is given.
        final List<ColumnHint> hints = new ArrayList<>(columnHints);
        for (int i = 1; i <= resultSetMetaData.getColumnCount(); i++) {
            final String label = resultSetMetaData.getColumnLabel(i);
            // findHint searches the growing copy, so a label seen twice gets only one generated
            // hint.
            if (SQLServerAttributeDefinitionProvider.isSpatialType(resultSetMetaData.getColumnTypeName(i))
                    && SQLServerAttributeDefinitionProvider.findHint(hints, label, true) == null) {
                final String table = resultSetMetaData.getTableName(i);
                // With no base table reported there is nothing to look up, so SRID 0 gives the
                // default coordinate system. Otherwise the base column name and schema, not the
                // label, locate the stored SRID.
                final int srid = table == null || table.isEmpty() ? 0 : SQLServerDataProviderUtilities.getEPSGCodeForSpatialColumn(connection,
                        resultSetMetaData.getColumnName(i), table, resultSetMetaData.getSchemaName(i));
                // At the front, the generated hint is the first match for its label in later
                // lookups.
                hints.add(0, SQLServerAttributeDefinitionProvider.createGeometryHint(label, srid));
            }
        }
        return hints;
    }
}

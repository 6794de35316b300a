/*
 * Turns a query's result-set metadata into attribute definitions. For each column it passes the
 * label, type name, width and nullability to
 * SQLServerAttributeDefinitionProvider.createAttributeDefinition, the builder used for named
 * tables. Every definition is read-only. That builder reads the coordinate system of each geometry
 * column from the hints, so those hints must already exist; SQLServerJDBCQueryColumnHintsProvider
 * adds them.
 */
package com.zalberio.midev.dp.jdbc.sqlserver;

import com.zalberio.midev.dp.common.ColumnHint;
import com.zalberio.midev.dp.jdbc.IJDBCQueryAttributeDefinitionProvider;
import com.zalberio.midev.feature.IAttributeDefinition;
import com.zalberio.midev.feature.util.AttributeDefinitionCollection;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The attribute definitions of a SQL Server query's result columns, read-only, with the column
 * hints applied.
 */
final class SQLServerJDBCQueryAttributeDefinitionProvider implements IJDBCQueryAttributeDefinitionProvider {

    private static final SQLServerJDBCQueryAttributeDefinitionProvider INSTANCE = new SQLServerJDBCQueryAttributeDefinitionProvider();

    /** Widths beyond the largest sized nvarchar stand for MAX. */
    private static final int MAX_SIZED_WIDTH = 4000;

    private SQLServerJDBCQueryAttributeDefinitionProvider() {
    }

    static SQLServerJDBCQueryAttributeDefinitionProvider getInstance() {
        return INSTANCE;
    }

    @Override
    public AttributeDefinitionCollection getAttributeDefinitions(final ResultSetMetaData resultSetMetaData, final List<ColumnHint> columnHints)
            throws SQLException {
        final List<IAttributeDefinition> attributeDefinitions = new ArrayList<>();
        for (int i = 1; i <= resultSetMetaData.getColumnCount(); i++) {
            // Precision serves as the width, and anything above 4000 becomes -1. For example, a
            // precision of 2147483647 gives -1, the marker the catalog reader uses for MAX.
            final int width = resultSetMetaData.getPrecision(i) > MAX_SIZED_WIDTH ? -1 : resultSetMetaData.getPrecision(i);
            // The label, not the base column name, names the attribute, so query aliases carry
            // through and hints are matched against them. Only columnNoNulls counts as
            // non-nullable, so columnNullableUnknown is treated as nullable.
            attributeDefinitions.add(SQLServerAttributeDefinitionProvider.createAttributeDefinition(resultSetMetaData.getColumnLabel(i),
                    resultSetMetaData.getColumnTypeName(i), width, resultSetMetaData.isNullable(i) != ResultSetMetaData.columnNoNulls, true,
                    columnHints));
        }
        return new AttributeDefinitionCollection(attributeDefinitions);
    }
}

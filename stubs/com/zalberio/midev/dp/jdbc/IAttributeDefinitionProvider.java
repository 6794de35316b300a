// Stand-in for the host framework: reads the attribute definitions and key of a named table.
package com.zalberio.midev.dp.jdbc;

import com.zalberio.midev.dp.common.ColumnHint;
import com.zalberio.midev.feature.PrimaryKeyMetadata;
import com.zalberio.midev.feature.util.AttributeDefinitionCollection;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

public interface IAttributeDefinitionProvider {
    /**
     * The table's attributes with the column hints applied; empty when there is no such table. The
     * provider may add hints of its own to the (modifiable) list, which the metadata then holds.
     */
    AttributeDefinitionCollection getAttributeDefinitions(Connection connection, String schema, String table, List<ColumnHint> columnHints) throws SQLException;

    PrimaryKeyMetadata getPrimaryKeyMetadata(Connection connection, String schema, String table, AttributeDefinitionCollection attributeDefinitions) throws SQLException;
}

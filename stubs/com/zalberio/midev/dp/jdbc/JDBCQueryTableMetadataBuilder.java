// Stand-in for the host framework: builds a query table's metadata from its result columns.
package com.zalberio.midev.dp.jdbc;

import com.zalberio.midev.dp.common.ColumnHint;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.List;

public final class JDBCQueryTableMetadataBuilder implements IJDBCMetadataBuilder {
    private ILanguageCapabilitiesProvider m_languageCapabilitiesProvider;
    private IJDBCQueryAttributeDefinitionProvider m_attributeDefinitionProvider;
    private IJDBCQueryColumnHintsProvider m_columnHintsProvider;

    public JDBCQueryTableMetadataBuilder setLanguageCapabilitiesProvider(ILanguageCapabilitiesProvider provider) {
        m_languageCapabilitiesProvider = provider;
        return this;
    }

    public JDBCQueryTableMetadataBuilder setAttributeDefinitionProvider(IJDBCQueryAttributeDefinitionProvider provider) {
        m_attributeDefinitionProvider = provider;
        return this;
    }

    public JDBCQueryTableMetadataBuilder setColumnHintsProvider(IJDBCQueryColumnHintsProvider provider) {
        m_columnHintsProvider = provider;
        return this;
    }

    public IJDBCTableMetadata build(Connection connection, IJDBCTableDefinition tableDefinition) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(((JDBCNamedQueryTableDefinition) tableDefinition).getQuery())) {
            ResultSetMetaData resultSetMetaData = statement.getMetaData();
            List<ColumnHint> hints = m_columnHintsProvider.getColumnHints(connection, resultSetMetaData, tableDefinition.getColumnHints());
            JDBCTableMetadata metadata = new JDBCTableMetadata(m_attributeDefinitionProvider.getAttributeDefinitions(resultSetMetaData, hints), null, hints);
            metadata.setFilterCapabilities(m_languageCapabilitiesProvider.getFilterCapabilities());
            return metadata;
        }
    }
}

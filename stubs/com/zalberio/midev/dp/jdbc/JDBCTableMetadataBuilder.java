// Stand-in for the host framework: builds a named table's metadata through its providers.
package com.zalberio.midev.dp.jdbc;

import com.zalberio.midev.data.DataAccessException;
import com.zalberio.midev.data.DataSourceEntityDescription;
import com.zalberio.midev.dp.common.ColumnHint;
import com.zalberio.midev.feature.IAttributeDefinition;
import com.zalberio.midev.feature.IGeometryAttributeDefinition;
import com.zalberio.midev.feature.util.AttributeDefinitionCollection;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public final class JDBCTableMetadataBuilder implements IJDBCMetadataBuilder {
    private ILanguageCapabilitiesProvider m_languageCapabilitiesProvider;
    private ICursorCapabilitiesProvider m_cursorCapabilitiesProvider;
    private IIndicesProvider m_indicesProvider;
    private IAttributeDefinitionProvider m_attributeDefinitionProvider;
    private IExtentsProvider m_extentsProvider;

    public JDBCTableMetadataBuilder setLanguageCapabilitiesProvider(ILanguageCapabilitiesProvider provider) {
        m_languageCapabilitiesProvider = provider;
        return this;
    }

    public JDBCTableMetadataBuilder setCursorCapabilitiesProvider(ICursorCapabilitiesProvider provider) {
        m_cursorCapabilitiesProvider = provider;
        return this;
    }

    public JDBCTableMetadataBuilder setIndicesProvider(IIndicesProvider provider) {
        m_indicesProvider = provider;
        return this;
    }

    public JDBCTableMetadataBuilder setAttributeDefinitionProvider(IAttributeDefinitionProvider provider) {
        m_attributeDefinitionProvider = provider;
        return this;
    }

    public JDBCTableMetadataBuilder setExtentsProvider(IExtentsProvider provider) {
        m_extentsProvider = provider;
        return this;
    }

    public IJDBCTableMetadata build(Connection connection, IJDBCTableDefinition tableDefinition) throws SQLException {
        DataSourceEntityDescription entity = ((JDBCNamedTableDefinition) tableDefinition).getEntityDescription();
        String schema = entity.getNamespace().getSchema();
        String table = entity.getEntityName();
        List<ColumnHint> hints = new ArrayList<>(tableDefinition.getColumnHints());
        AttributeDefinitionCollection adc = m_attributeDefinitionProvider.getAttributeDefinitions(connection, schema, table, hints);
        if (adc.size() == 0) {
            throw new DataAccessException("Table not found: " + schema + "." + table);
        }
        JDBCTableMetadata metadata = new JDBCTableMetadata(adc, m_attributeDefinitionProvider.getPrimaryKeyMetadata(connection, schema, table, adc), hints);
        if (m_indicesProvider != null) {
            metadata.setIndices(m_indicesProvider.getIndices(connection, schema, table));
        }
        if (m_languageCapabilitiesProvider != null) {
            metadata.setFilterCapabilities(m_languageCapabilitiesProvider.getFilterCapabilities());
        }
        if (m_cursorCapabilitiesProvider != null) {
            metadata.setCursorCapabilities(m_cursorCapabilitiesProvider.getCursorCapabilities());
        }
        for (IAttributeDefinition ad : adc) {
            if (m_extentsProvider != null && ad instanceof IGeometryAttributeDefinition) {
                metadata.setExtents(ad.getName(), m_extentsProvider.getExtents(schema, table, ad.getName(), ((IGeometryAttributeDefinition) ad).getSpatialInfo(), connection));
            }
        }
        return metadata;
    }
}

// Stand-in for the host framework: the metadata of a JDBC table, filled by the metadata builders.
package com.zalberio.midev.dp.jdbc;

import com.zalberio.midev.data.CursorProperties;
import com.zalberio.midev.dp.common.ColumnHint;
import com.zalberio.midev.dp.jdbc.core.JDBCIndex;
import com.zalberio.midev.feature.PrimaryKeyMetadata;
import com.zalberio.midev.feature.util.AttributeDefinitionCollection;
import com.zalberio.midev.geometry.Envelope;
import com.zalberio.midev.language.filter.FilterCapabilities;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class JDBCTableMetadata implements IJDBCTableMetadata {
    private final AttributeDefinitionCollection m_attributeDefinitions;
    private final PrimaryKeyMetadata m_primaryKeyMetadata;
    private final List<ColumnHint> m_columnHints;
    private final Map<String, JDBCIndex> m_indices = new HashMap<>();
    private final Map<String, Envelope> m_extents = new HashMap<>();
    private FilterCapabilities m_filterCapabilities;
    private Set<CursorProperties> m_cursorCapabilities = Set.of();

    public JDBCTableMetadata(AttributeDefinitionCollection attributeDefinitions, PrimaryKeyMetadata primaryKeyMetadata, List<ColumnHint> columnHints) {
        m_attributeDefinitions = attributeDefinitions;
        m_primaryKeyMetadata = primaryKeyMetadata;
        m_columnHints = columnHints;
    }

    public AttributeDefinitionCollection getAttributeDefinitions() {
        return m_attributeDefinitions;
    }

    public PrimaryKeyMetadata getPrimaryKeyMetadata() {
        return m_primaryKeyMetadata;
    }

    public List<ColumnHint> getColumnHints() {
        return m_columnHints;
    }

    public JDBCIndex getIndex(String columnName) {
        return m_indices.get(columnName);
    }

    void setIndices(Map<String, JDBCIndex> indices) {
        m_indices.putAll(indices);
    }

    public Envelope getExtents(String geometryColumn) {
        return m_extents.get(geometryColumn);
    }

    void setExtents(String geometryColumn, Envelope extents) {
        m_extents.put(geometryColumn, extents);
    }

    public FilterCapabilities getFilterCapabilities() {
        return m_filterCapabilities;
    }

    void setFilterCapabilities(FilterCapabilities filterCapabilities) {
        m_filterCapabilities = filterCapabilities;
    }

    public Set<CursorProperties> getCursorCapabilities() {
        return m_cursorCapabilities;
    }

    void setCursorCapabilities(Set<CursorProperties> cursorCapabilities) {
        m_cursorCapabilities = cursorCapabilities;
    }
}

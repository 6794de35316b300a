// Stand-in for the host framework: a plain attribute definition.
package com.zalberio.midev.feature.impl;

import com.zalberio.midev.feature.AttributeType;
import com.zalberio.midev.feature.IAttributeDefinition;
import com.zalberio.midev.metadata.Metadata;

public class AttributeDefinition implements IAttributeDefinition {
    private final String m_name;
    private final AttributeType m_type;
    private final int m_width;
    private final boolean m_nullable;
    private final boolean m_readOnly;
    private final Metadata m_metadata;

    AttributeDefinition(String name, AttributeType type, int width, boolean nullable, boolean readOnly, Metadata metadata) {
        m_name = name;
        m_type = type;
        m_width = width;
        m_nullable = nullable;
        m_readOnly = readOnly;
        m_metadata = metadata;
    }

    public String getName() {
        return m_name;
    }

    public AttributeType getDataType() {
        return m_type;
    }

    public int getWidth() {
        return m_width;
    }

    public boolean isNullable() {
        return m_nullable;
    }

    public boolean isReadOnly() {
        return m_readOnly;
    }

    public Metadata getDataSourceAttributeMetadata() {
        return m_metadata;
    }

    @Override
    public String toString() {
        return m_name + ":" + m_type;
    }
}

// Stand-in for the host framework: the key attributes of a table or feature.
package com.zalberio.midev.feature;

import java.util.List;

public final class PrimaryKeyMetadata {
    private final KeyType m_keyType;
    private final List<IAttributeDefinition> m_attributes;

    public PrimaryKeyMetadata(KeyType keyType, List<IAttributeDefinition> attributes) {
        m_keyType = keyType;
        m_attributes = attributes;
    }

    public KeyType getKeyType() {
        return m_keyType;
    }

    public List<IAttributeDefinition> getAttributes() {
        return m_attributes;
    }
}

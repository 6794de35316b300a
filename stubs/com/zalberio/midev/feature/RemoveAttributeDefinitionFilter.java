// Stand-in for the host framework: keeps the attributes named in a list, drops the others.
package com.zalberio.midev.feature;

import java.util.Set;

public final class RemoveAttributeDefinitionFilter {
    private final Set<String> m_kept;

    public RemoveAttributeDefinitionFilter(Set<String> kept) {
        m_kept = kept;
    }

    public boolean accept(IAttributeDefinition attributeDefinition) {
        return m_kept.contains(attributeDefinition.getName());
    }
}

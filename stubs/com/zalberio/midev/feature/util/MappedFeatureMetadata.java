// Stand-in for the host framework: a view of feature metadata that leaves out filtered attributes.
package com.zalberio.midev.feature.util;

import com.zalberio.midev.feature.IAttributeDefinition;
import com.zalberio.midev.feature.IFeatureMetadata;
import com.zalberio.midev.feature.PrimaryKeyMetadata;
import com.zalberio.midev.feature.RemoveAttributeDefinitionFilter;

import java.util.ArrayList;
import java.util.List;

public final class MappedFeatureMetadata implements IFeatureMetadata {
    private final AttributeDefinitionCollection m_adc;
    private final PrimaryKeyMetadata m_primaryKeyMetadata;

    public MappedFeatureMetadata(RemoveAttributeDefinitionFilter filter, IFeatureMetadata metadata) {
        List<IAttributeDefinition> kept = new ArrayList<>();
        for (IAttributeDefinition ad : metadata.getAttributeDefinitions()) {
            if (filter.accept(ad)) {
                kept.add(ad);
            }
        }
        m_adc = new AttributeDefinitionCollection(kept);
        m_primaryKeyMetadata = metadata.getPrimaryKeyMetadata();
    }

    public AttributeDefinitionCollection getAttributeDefinitions() {
        return m_adc;
    }

    public PrimaryKeyMetadata getPrimaryKeyMetadata() {
        return m_primaryKeyMetadata;
    }
}

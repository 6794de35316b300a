// Stand-in for the host framework: a feature holding its values by attribute name.
package com.zalberio.midev.feature.impl;

import com.zalberio.midev.feature.IAttributeDefinition;
import com.zalberio.midev.feature.IFeature;
import com.zalberio.midev.feature.IFeatureMetadata;

import java.util.LinkedHashMap;
import java.util.Map;

public final class Feature implements IFeature {
    private final IFeatureMetadata m_metadata;
    private final Map<String, Object> m_values = new LinkedHashMap<>();

    /** The values follow the order of the metadata's attribute definitions. */
    public Feature(IFeatureMetadata metadata, Object... values) {
        m_metadata = metadata;
        int i = 0;
        for (IAttributeDefinition ad : metadata.getAttributeDefinitions()) {
            m_values.put(ad.getName(), i < values.length ? values[i++] : null);
        }
    }

    public IFeatureMetadata getMetadata() {
        return m_metadata;
    }

    public Object getValue(String name) {
        return m_values.get(m_metadata.getAttributeDefinitions().get(name).getName());
    }

    @Override
    public String toString() {
        return m_values.toString();
    }
}

// Stand-in for the host framework: a feature seen through mapped metadata.
package com.zalberio.midev.feature.util;

import com.zalberio.midev.feature.IFeature;
import com.zalberio.midev.feature.IFeatureMetadata;

public final class MappedFeature implements IFeature {
    private final MappedFeatureMetadata m_metadata;
    private final IFeature m_feature;

    public MappedFeature(MappedFeatureMetadata metadata, IFeature feature) {
        m_metadata = metadata;
        m_feature = feature;
    }

    public IFeatureMetadata getMetadata() {
        return m_metadata;
    }

    public Object getValue(String name) {
        return m_feature.getValue(name);
    }
}

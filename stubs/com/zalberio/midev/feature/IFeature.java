// Stand-in for the host framework: a row of attribute values.
package com.zalberio.midev.feature;

import com.zalberio.midev.geometry.IFeatureGeometry;

public interface IFeature {
    IFeatureMetadata getMetadata();

    Object getValue(String name);

    default boolean isNull(String name) {
        return getValue(name) == null;
    }

    default IFeatureGeometry getFeatureGeometry(String name) {
        return (IFeatureGeometry) getValue(name);
    }
}

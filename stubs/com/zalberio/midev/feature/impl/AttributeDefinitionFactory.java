// Stand-in for the host framework: creates attribute definitions.
package com.zalberio.midev.feature.impl;

import com.zalberio.midev.feature.AttributeType;
import com.zalberio.midev.feature.IAttributeDefinition;
import com.zalberio.midev.feature.IGeometryAttributeDefinition;
import com.zalberio.midev.geometry.SpatialInfo;
import com.zalberio.midev.metadata.Metadata;
import com.zalberio.midev.style.IStyle;

public final class AttributeDefinitionFactory {
    private AttributeDefinitionFactory() {
    }

    public static IAttributeDefinition createAttributeDefinition(String name, AttributeType type, int width, boolean nullable, boolean readOnly, Metadata metadata) {
        return new AttributeDefinition(name, type, width, nullable, readOnly, metadata);
    }

    public static IGeometryAttributeDefinition createFeatureGeometryAttributeDefinition(String name, SpatialInfo spatialInfo, boolean nullable, boolean readOnly, IStyle defaultStyle, String defaultStyleAttribute, Metadata metadata) {
        return new GeometryAttributeDefinition(name, spatialInfo, nullable, readOnly, defaultStyle, defaultStyleAttribute, metadata);
    }
}

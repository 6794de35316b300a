// Stand-in for the host framework: a geometry attribute definition.
package com.zalberio.midev.feature.impl;

import com.zalberio.midev.feature.AttributeType;
import com.zalberio.midev.feature.IGeometryAttributeDefinition;
import com.zalberio.midev.geometry.SpatialInfo;
import com.zalberio.midev.metadata.Metadata;
import com.zalberio.midev.style.IStyle;

final class GeometryAttributeDefinition extends AttributeDefinition implements IGeometryAttributeDefinition {
    private final SpatialInfo m_spatialInfo;
    private final IStyle m_defaultStyle;
    private final String m_defaultStyleAttribute;

    GeometryAttributeDefinition(String name, SpatialInfo spatialInfo, boolean nullable, boolean readOnly, IStyle defaultStyle, String defaultStyleAttribute, Metadata metadata) {
        super(name, AttributeType.FEATURE_GEOMETRY, 0, nullable, readOnly, metadata);
        m_spatialInfo = spatialInfo;
        m_defaultStyle = defaultStyle;
        m_defaultStyleAttribute = defaultStyleAttribute;
    }

    public SpatialInfo getSpatialInfo() {
        return m_spatialInfo;
    }

    public IStyle getDefaultStyle() {
        return m_defaultStyle;
    }

    public String getDefaultStyleAttribute() {
        return m_defaultStyleAttribute;
    }
}

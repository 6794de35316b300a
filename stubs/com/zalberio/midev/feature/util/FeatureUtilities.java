// Stand-in for the host framework: finds the default geometry and style attributes.
package com.zalberio.midev.feature.util;

import com.zalberio.midev.data.ITableMetadata;
import com.zalberio.midev.feature.AttributeType;
import com.zalberio.midev.feature.IGeometryAttributeDefinition;

public final class FeatureUtilities {
    private FeatureUtilities() {
    }

    /** The index of the first geometry attribute, or -1. */
    public static int getDefaultGeometryIndex(AttributeDefinitionCollection adc) {
        for (int i = 0; i < adc.size(); i++) {
            if (adc.get(i).getDataType() == AttributeType.FEATURE_GEOMETRY) {
                return i;
            }
        }
        return -1;
    }

    public static IGeometryAttributeDefinition getDefaultGeometryAttributeDefinition(AttributeDefinitionCollection adc) {
        int index = getDefaultGeometryIndex(adc);
        return index < 0 ? null : (IGeometryAttributeDefinition) adc.get(index);
    }

    /** The style attribute the geometry names, else the first STYLE attribute, else -1. */
    public static int getDefaultStyleIndex(ITableMetadata metadata, int geometryIndex) {
        AttributeDefinitionCollection adc = metadata.getAttributeDefinitions();
        String styleAttribute = ((IGeometryAttributeDefinition) adc.get(geometryIndex)).getDefaultStyleAttribute();
        if (styleAttribute != null && adc.indexOf(styleAttribute) >= 0) {
            return adc.indexOf(styleAttribute);
        }
        for (int i = 0; i < adc.size(); i++) {
            if (adc.get(i).getDataType() == AttributeType.STYLE) {
                return i;
            }
        }
        return -1;
    }
}

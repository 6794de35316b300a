// Stand-in for the host framework: a geometry attribute with its coordinate system and style.
package com.zalberio.midev.feature;

import com.zalberio.midev.geometry.SpatialInfo;
import com.zalberio.midev.style.IStyle;

public interface IGeometryAttributeDefinition extends IAttributeDefinition {
    SpatialInfo getSpatialInfo();

    IStyle getDefaultStyle();

    String getDefaultStyleAttribute();
}

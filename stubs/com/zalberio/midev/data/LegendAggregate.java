// Stand-in for the host framework: one legend entry, a style and geometry type with its count.
package com.zalberio.midev.data;

import com.zalberio.midev.geometry.GeometryType;
import com.zalberio.midev.style.IStyle;

public record LegendAggregate(IStyle getStyle, GeometryType getGeometryType, long getCount, String getDescription) {
}

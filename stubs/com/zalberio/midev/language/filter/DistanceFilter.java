// Stand-in for the host framework: the rows within (or beyond) a distance of a geometry.
package com.zalberio.midev.language.filter;

import com.zalberio.midev.geometry.IFeatureGeometry;
import com.zalberio.midev.unit.Length;

public record DistanceFilter(String getGeometryAttributeName, IFeatureGeometry getGeometry, Length getDistance, DistanceFilterType getDistanceFilterType) implements IFilter {
}

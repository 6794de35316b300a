// Stand-in for the host framework: a spatial relation between a geometry attribute and a geometry.
package com.zalberio.midev.language.filter;

import com.zalberio.midev.geometry.IFeatureGeometry;

public record GeometryFilter(String getGeometryAttributeName, GeometryOperator getGeometryOperator, IFeatureGeometry getGeometry) implements IFilter {
}

// Stand-in for the host framework: joins two tables by a spatial relation of their geometries.
package com.zalberio.midev.language.filter;

public record GeometryJoinFilter(String getLeftAttributeName, GeometryOperator getGeometryOperator, String getRightAttributeName) implements IFilter {
}

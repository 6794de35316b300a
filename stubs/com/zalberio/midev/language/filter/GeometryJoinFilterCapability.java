// Stand-in for the host framework: the spatial relations a geometry join may use.
package com.zalberio.midev.language.filter;

import java.util.List;

public record GeometryJoinFilterCapability(List<GeometryOperator> getOperators) {
    public static GeometryJoinFilterCapability build(GeometryOperator[] operators) {
        return new GeometryJoinFilterCapability(List.of(operators));
    }
}

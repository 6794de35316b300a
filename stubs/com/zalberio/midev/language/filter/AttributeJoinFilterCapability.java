// Stand-in for the host framework: the comparisons an attribute join may use.
package com.zalberio.midev.language.filter;

import java.util.List;

public record AttributeJoinFilterCapability(List<ComparisonOperator> getOperators) {
    public static AttributeJoinFilterCapability build(ComparisonOperator[] operators) {
        return new AttributeJoinFilterCapability(List.of(operators));
    }
}

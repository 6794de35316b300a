// Stand-in for the host framework: joins two tables by comparing an attribute of each.
package com.zalberio.midev.language.filter;

public record AttributeJoinFilter(String getLeftAttributeName, ComparisonOperator getOperator, String getRightAttributeName) implements IFilter {
}

// Stand-in for the host framework: compares an attribute with a value.
package com.zalberio.midev.language.filter;

public record ComparisonFilter(String getAttributeName, ComparisonOperator getOperator, Object getValue) implements IFilter {
}

// Stand-in for the host framework: AND / OR of filters, or NOT of one.
package com.zalberio.midev.language.filter;

import java.util.List;

public record LogicalFilter(LogicalOperator getLogicalOperator, List<IFilter> getOperands) implements IFilter {
    public LogicalFilter(LogicalOperator operator, IFilter... operands) {
        this(operator, List.of(operands));
    }
}

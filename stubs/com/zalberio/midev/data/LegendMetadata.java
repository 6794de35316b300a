// Stand-in for the host framework: the legend entries of a table.
package com.zalberio.midev.data;

import java.util.List;

public record LegendMetadata(List<LegendAggregate> getAggregates) {
}

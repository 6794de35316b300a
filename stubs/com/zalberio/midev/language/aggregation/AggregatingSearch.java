// Stand-in for the host framework: a grouped search of aggregate values.
package com.zalberio.midev.language.aggregation;

import com.zalberio.midev.language.ISearch;
import com.zalberio.midev.language.filter.IFilter;

import java.util.List;

/**
 * Groups the rows the filter selects by the group-by attributes and computes the aggregates of
 * each group; the order is a SQL order of group-by attributes or aggregate aliases.
 */
public record AggregatingSearch(List<String> getGroupBy, List<Aggregate> getAggregates, IFilter getFilter, String getOrderBy) implements ISearch {
    /** An aggregate function; MBR gives the bounding rectangle of a geometry attribute. */
    public enum Function {
        COUNT, SUM, MIN, MAX, AVG, MBR
    }

    /** One aggregate: the function of an attribute (null for COUNT of rows) under an alias. */
    public record Aggregate(Function getFunction, String getAttribute, String getAlias) {
    }
}

// Stand-in for the host framework: a search by filter, with an optional select list, order,
// direction (ascending unless given), limit and offset.
package com.zalberio.midev.language.filter;

import com.zalberio.midev.language.ISearch;
import com.zalberio.midev.util.OrderByDirection;

public record FilterSearch(SelectList getSelectList, IFilter getFilter, String getOrderBy, OrderByDirection getDirection,
        Integer getLimit, Integer getOffset) implements ISearch {
    public FilterSearch {
        if (getDirection == null) {
            getDirection = OrderByDirection.ASCENDING;
        }
    }

    public FilterSearch(IFilter filter) {
        this(null, filter, null, null, null, null);
    }

    public static FilterSearch searchALL() {
        return new FilterSearch(null);
    }
}

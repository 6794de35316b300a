// Stand-in for the host framework: sets attribute values on the rows a filter selects.
package com.zalberio.midev.language;

import com.zalberio.midev.language.filter.IFilter;

import java.util.Map;

public interface IUpdate {
    /** The rows to change; null changes every row. */
    IFilter getFilter();

    /** The new value of each attribute, by name, in order. */
    Map<String, Object> getValues();
}

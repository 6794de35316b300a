// Stand-in for the host framework: deletes the rows a filter selects.
package com.zalberio.midev.language;

import com.zalberio.midev.language.filter.IFilter;

public interface IDelete {
    /** The rows to delete; null deletes every row. */
    IFilter getFilter();
}

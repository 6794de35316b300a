// Stand-in for the host framework: a page of rows, its zero-based start index and size.
package com.zalberio.midev.data;

import java.util.Map;

public record PageInfo(int getStartIndex, int getRecordsPerPage) {
    public static PageInfo getPageInfo(Map<CursorProperties, Object> cursorProperties) {
        return cursorProperties == null ? null : (PageInfo) cursorProperties.get(CursorProperties.PAGE_INFO);
    }
}

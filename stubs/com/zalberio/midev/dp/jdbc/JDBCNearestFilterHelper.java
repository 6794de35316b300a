// Stand-in for the host framework: runs a table's searches; a nearest search needs a database that
// runs it natively.
package com.zalberio.midev.dp.jdbc;

import com.zalberio.midev.data.CursorProperties;
import com.zalberio.midev.data.ICursor;
import com.zalberio.midev.language.ISearch;
import com.zalberio.midev.language.filter.FilterSearch;
import com.zalberio.midev.language.filter.NearestFilter;

import java.util.Map;

public final class JDBCNearestFilterHelper {
    private JDBCNearestFilterHelper() {
    }

    public static ICursor resolveNearestSearch(ISearch search, JDBCTable table, Map<CursorProperties, Object> cursorProperties,
            JDBCTable.JDBCResultSetCursorFactory cursorFactory, boolean nearestSupported) {
        if (!nearestSupported && search instanceof FilterSearch && ((FilterSearch) search).getFilter() instanceof NearestFilter) {
            throw new UnsupportedOperationException("Nearest searches are not supported");
        }
        return table.search(search, cursorProperties, cursorFactory);
    }
}

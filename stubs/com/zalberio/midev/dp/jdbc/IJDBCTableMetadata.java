// Stand-in for the host framework: the metadata of a JDBC table.
package com.zalberio.midev.dp.jdbc;

import com.zalberio.midev.data.CursorProperties;
import com.zalberio.midev.data.ITableMetadata;
import com.zalberio.midev.dp.common.ColumnHint;
import com.zalberio.midev.dp.jdbc.core.JDBCIndex;
import com.zalberio.midev.geometry.Envelope;
import com.zalberio.midev.language.filter.FilterCapabilities;

import java.util.List;
import java.util.Set;

public interface IJDBCTableMetadata extends ITableMetadata {
    /** The index on the column, or null. */
    JDBCIndex getIndex(String columnName);

    List<ColumnHint> getColumnHints();

    FilterCapabilities getFilterCapabilities();

    Set<CursorProperties> getCursorCapabilities();

    /** The extents of a geometry column, or null when unknown. */
    Envelope getExtents(String geometryColumn);
}

// Stand-in for the host framework: computes the extents of a geometry column.
package com.zalberio.midev.dp.jdbc;

import com.zalberio.midev.geometry.Envelope;
import com.zalberio.midev.geometry.SpatialInfo;

import java.sql.Connection;

public interface IExtentsProvider {
    Envelope getExtents(String schema, String tableName, String columnName, SpatialInfo spatialInfo, Connection connection);
}

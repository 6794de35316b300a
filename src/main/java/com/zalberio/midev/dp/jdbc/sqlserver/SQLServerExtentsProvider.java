/*
 * Computes a table column's bounding envelope by running SQL Server's geometry::EnvelopeAggregate
 * over the column. The minimum and maximum corners are read from points 1 and 3 of the aggregate.
 * A single shared instance is handed out by getInstance. A result with zero width and zero height,
 * as for a single point, is passed to expand(0.5, 0.5) so that a degenerate box is not returned.
 */
package com.zalberio.midev.dp.jdbc.sqlserver;

import com.zalberio.midev.dp.jdbc.IExtentsProvider;
import com.zalberio.midev.dp.jdbc.core.JDBCUtilities;
import com.zalberio.midev.geometry.Envelope;
import com.zalberio.midev.geometry.SpatialInfo;

import java.sql.Connection;
import java.sql.ResultSet;

import org.apache.commons.dbutils.DbUtils;

/**
 * Computes extents for SQL Server tables.
 */
final class SQLServerExtentsProvider implements IExtentsProvider {

    private static final SQLServerExtentsProvider INSTANCE = new SQLServerExtentsProvider();

    private SQLServerExtentsProvider() {
    }

    static SQLServerExtentsProvider getInstance() {
        return INSTANCE;
    }

    /**
     * Returns null when the query yields no row or no bounds. Query and other failures are wrapped in
     * SQLServerDataAccessException, and the result set is always closed.
     */
    @Override
    public Envelope getExtents(String schema, String tableName, String columnName, SpatialInfo spatialInfo, final Connection connection) {
        ResultSet resultSet = null;
        Envelope result = null;
        try {
            resultSet = JDBCUtilities.executeSelect(connection, getBoundsQuery(columnName, schema, tableName), null, false);
            // The null check on minx covers an aggregate that yields no envelope, such as an empty
            // table or an all-null column. The labels are read in lower case, relying on JDBC's
            // case-insensitive column labels.
            if (resultSet.next() && resultSet.getObject("minx") != null) {
                result = new Envelope(resultSet.getDouble("minx"), resultSet.getDouble("miny"), resultSet.getDouble("maxx"), resultSet.getDouble("maxy"), spatialInfo);
                if(result.getExtentX()==0 && result.getExtentY()==0) {
                    result.expand(0.5, 0.5); // for points
                }
            }
        } catch (Exception e) {
            throw new SQLServerDataAccessException(e.getMessage(), e);
        } finally {
            DbUtils.closeQuietly(resultSet);
        }

        return result;
    }

    private static String getBoundsQuery(String columnName, String schema, String tableName) {
         // Points 1 and 3 of the aggregate's envelope polygon are read as the minimum and maximum
         // corners. The column, schema and table names are double-quoted with embedded quotes
         // doubled.
         return "SELECT ENVELOPE.STPointN(1).STX AS MINX,"+
                 " ENVELOPE.STPointN(1).STY AS MINY,"+
                 " ENVELOPE.STPointN(3).STX AS MAXX,"+
                 " ENVELOPE.STPointN(3).STY AS MAXY"+
                 " FROM (SELECT geometry::EnvelopeAggregate(\""+columnName.replace("\"", "\"\"")+"\") As ENVELOPE"+
                 " FROM \""+schema.replace("\"", "\"\"")+"\".\""+tableName.replace("\"", "\"\"")+"\") ENVELOPE";

    }
}

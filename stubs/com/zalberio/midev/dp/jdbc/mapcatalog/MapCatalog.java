// Stand-in for the host framework: reads a table's default style from the map catalog, a table
// "mapcatalog"(schema_name, table_name, style) holding style strings.
package com.zalberio.midev.dp.jdbc.mapcatalog;

import com.zalberio.midev.data.DataSourceEntityDescription;
import com.zalberio.midev.dp.mapcatalog.Entry;
import com.zalberio.midev.style.mapbasic.MapBasicStyleConvertor;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public final class MapCatalog {
    private MapCatalog() {
    }

    /** The table's entry, or null when there is none or no map catalog. */
    public static Entry getEntrySilently(DataSourceEntityDescription entity, Connection connection) {
        String sql = "SELECT style FROM mapcatalog WHERE schema_name = ? AND table_name = ?";
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, entity.getNamespace().getSchema());
            statement.setString(2, entity.getEntityName());
            try (ResultSet rs = statement.executeQuery()) {
                return rs.next() && rs.getString(1) != null ? new Entry(MapBasicStyleConvertor.getStyle(rs.getString(1))) : null;
            }
        } catch (Exception e) {
            return null;
        }
    }
}

// Stand-in for the host framework: the default value conversions, geometry as WKB.
package com.zalberio.midev.dp.jdbc.core;

import com.zalberio.midev.feature.IAttributeDefinition;
import com.zalberio.midev.feature.IGeometryAttributeDefinition;
import com.zalberio.midev.geometry.IFeatureGeometry;
import com.zalberio.midev.persistence.wkb.WKBUtilities;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;

public final class AttributeValueHandlerFactory implements IAttributeValueHandlerFactory {
    public Object toJDBCValue(IAttributeDefinition attributeDefinition, Object value) {
        return value instanceof IFeatureGeometry ? WKBUtilities.toWKB((IFeatureGeometry) value) : value;
    }

    public Object fromJDBCValue(IAttributeDefinition ad, ResultSet rs, int column) throws SQLException {
        if (ad == null) {
            return rs.getObject(column);
        }
        Object value;
        switch (ad.getDataType()) {
            case FEATURE_GEOMETRY:
                byte[] wkb = rs.getBytes(column);
                return wkb == null ? null : WKBUtilities.fromWKB(wkb, ((IGeometryAttributeDefinition) ad).getSpatialInfo());
            case BOOLEAN: value = rs.getBoolean(column); break;
            case BYTE: value = rs.getByte(column); break;
            case SHORT_INTEGER: value = rs.getShort(column); break;
            case INTEGER: value = rs.getInt(column); break;
            case LONG_INTEGER: value = rs.getLong(column); break;
            case FLOAT: value = rs.getFloat(column); break;
            case DOUBLE:
            case DBASE_DECIMAL: value = rs.getDouble(column); break;
            case DATE: return rs.getObject(column, LocalDate.class);
            case TIME: return rs.getObject(column, LocalTime.class);
            case DATE_TIME: return rs.getObject(column, LocalDateTime.class);
            case DATE_TIME_ZONE: return rs.getObject(column, OffsetDateTime.class);
            case BINARY: return rs.getBytes(column);
            default: return rs.getString(column);
        }
        return rs.wasNull() ? null : value;
    }
}

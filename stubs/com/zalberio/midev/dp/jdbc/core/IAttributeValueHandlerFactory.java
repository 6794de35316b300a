// Stand-in for the host framework: converts attribute values to and from JDBC values.
package com.zalberio.midev.dp.jdbc.core;

import com.zalberio.midev.feature.IAttributeDefinition;

import java.sql.ResultSet;
import java.sql.SQLException;

public interface IAttributeValueHandlerFactory {
    /** The value to bind for the attribute (e.g. a geometry as WKB). */
    Object toJDBCValue(IAttributeDefinition attributeDefinition, Object value);

    /** The attribute's value in a column of the current row; the definition may be null. */
    Object fromJDBCValue(IAttributeDefinition attributeDefinition, ResultSet resultSet, int column) throws SQLException;
}

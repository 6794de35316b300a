// Stand-in for the host framework: what a JDBC data source is created from: the connection, an
// optional identifier quote string, and the value conversions.
package com.zalberio.midev.dp.jdbc;

import com.zalberio.midev.data.IDataSourceDefinition;
import com.zalberio.midev.dbms.jdbc.IJDBCConnectionDefinition;
import com.zalberio.midev.dp.jdbc.core.AttributeValueHandlerFactory;
import com.zalberio.midev.dp.jdbc.core.IAttributeValueHandlerFactory;

public record JDBCDataSourceDefinition(IJDBCConnectionDefinition getConnectionDefinition, String getSyntaxDefinition,
        IAttributeValueHandlerFactory getAttributeValueHandlerFactory) implements IDataSourceDefinition {
    public JDBCDataSourceDefinition(IJDBCConnectionDefinition connectionDefinition) {
        this(connectionDefinition, null, new AttributeValueHandlerFactory());
    }
}

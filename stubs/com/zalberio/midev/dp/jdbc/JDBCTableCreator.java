// Stand-in for the host framework: creates tables and spatial indices with a query builder's SQL.
package com.zalberio.midev.dp.jdbc;

import com.zalberio.midev.dp.jdbc.core.JDBCUtilities;
import com.zalberio.midev.dp.sql.support.internal.FilterToSQL;
import com.zalberio.midev.feature.IGeometryAttributeDefinition;
import com.zalberio.midev.feature.PrimaryKeyMetadata;
import com.zalberio.midev.feature.util.AttributeDefinitionCollection;
import com.zalberio.midev.util.DoubleRect;

import java.sql.Connection;

public final class JDBCTableCreator {
    private final FilterToSQL m_filterToSQL;
    private final IJDBCQueryBuilder m_queryBuilder;

    public JDBCTableCreator(FilterToSQL filterToSQL, IJDBCQueryBuilder queryBuilder) {
        m_filterToSQL = filterToSQL;
        m_queryBuilder = queryBuilder;
    }

    public void createTable(AttributeDefinitionCollection attributeDefinitions, PrimaryKeyMetadata primaryKeyMetadata, String schema, String tableName, Connection connection) {
        JDBCUtilities.executeUpdate(connection, m_queryBuilder.buildCreateQuery(attributeDefinitions, primaryKeyMetadata, schema, tableName, m_filterToSQL));
    }

    public void createSpatialIndex(IGeometryAttributeDefinition geometryAttributeDefinition, String schema, String tableName, DoubleRect bounds, Connection connection) {
        JDBCUtilities.executeUpdate(connection, m_queryBuilder.buildSpatialIndexQuery(geometryAttributeDefinition, schema, tableName, bounds, m_filterToSQL));
    }
}

// Stand-in for the host framework: builds the insert, update, delete and create SQL of a table.
package com.zalberio.midev.dp.jdbc;

import com.zalberio.midev.dp.sql.support.internal.BoundParameter;
import com.zalberio.midev.dp.sql.support.internal.FilterToSQL;
import com.zalberio.midev.dp.sql.support.internal.SQLFragment;
import com.zalberio.midev.feature.IAttributeDefinition;
import com.zalberio.midev.feature.IGeometryAttributeDefinition;
import com.zalberio.midev.feature.PrimaryKeyMetadata;
import com.zalberio.midev.feature.util.AttributeDefinitionCollection;
import com.zalberio.midev.util.DoubleRect;

import java.util.Map;

public interface IJDBCQueryBuilder {
    String buildInsertQuery(AttributeDefinitionCollection attributeDefinitions, String entityName, FilterToSQL filterToSQL);

    /** UPDATE of every row, a '?' for each attribute's value. */
    String buildUpdateQuery(AttributeDefinitionCollection attributeDefinitions, String entityName, FilterToSQL filterToSQL);

    /** UPDATE of the rows of the WHERE fragment (null for all), the values bound in place. */
    SQLFragment<BoundParameter> buildUpdateQuery(Map<IAttributeDefinition, BoundParameter> values, String entityName,
            SQLFragment<BoundParameter> where, FilterToSQL filterToSQL);

    SQLFragment<BoundParameter> buildDeleteQuery(String entityName, SQLFragment<BoundParameter> where);

    String buildCreateQuery(AttributeDefinitionCollection attributeDefinitions, PrimaryKeyMetadata primaryKeyMetadata, String schema,
            String tableName, FilterToSQL filterToSQL);

    String buildSpatialIndexQuery(IGeometryAttributeDefinition geometryAttributeDefinition, String schema, String tableName, DoubleRect bounds,
            FilterToSQL filterToSQL);
}

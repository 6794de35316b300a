// Stand-in for the host framework: generic insert, update, delete and create SQL, with hooks a
// database's subclass overrides for its own column values and types.
package com.zalberio.midev.dp.jdbc;

import com.zalberio.midev.dp.sql.support.internal.BoundParameter;
import com.zalberio.midev.dp.sql.support.internal.FilterToSQL;
import com.zalberio.midev.dp.sql.support.internal.SQLFragment;
import com.zalberio.midev.feature.AttributeType;
import com.zalberio.midev.feature.IAttributeDefinition;
import com.zalberio.midev.feature.IGeometryAttributeDefinition;
import com.zalberio.midev.feature.PrimaryKeyMetadata;
import com.zalberio.midev.feature.util.AttributeDefinitionCollection;
import com.zalberio.midev.util.DoubleRect;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class JDBCQueryBuilder implements IJDBCQueryBuilder {
    public String buildInsertQuery(AttributeDefinitionCollection attributeDefinitions, String entityName, FilterToSQL filterToSQL) {
        StringBuilder columns = new StringBuilder();
        StringBuilder values = new StringBuilder();
        for (IAttributeDefinition ad : attributeDefinitions) {
            if (columns.length() > 0) {
                columns.append(", ");
                values.append(", ");
            }
            appendAttributeForInsert(columns, values, ad, filterToSQL);
        }
        return "INSERT INTO " + entityName + " (" + columns + ") VALUES (" + values + ")";
    }

    public String buildUpdateQuery(AttributeDefinitionCollection attributeDefinitions, String entityName, FilterToSQL filterToSQL) {
        StringBuilder query = new StringBuilder("UPDATE ").append(entityName).append(" SET ");
        String separator = "";
        for (IAttributeDefinition ad : attributeDefinitions) {
            query.append(separator);
            appendAttribute(query, ad, filterToSQL);
            separator = ", ";
        }
        return query.toString();
    }

    public SQLFragment<BoundParameter> buildUpdateQuery(Map<IAttributeDefinition, BoundParameter> values, String entityName,
            SQLFragment<BoundParameter> where, FilterToSQL filterToSQL) {
        SQLFragment.Builder<BoundParameter> query = new SQLFragment.Builder<BoundParameter>().append("UPDATE ").append(entityName).append(" SET ");
        String separator = "";
        for (Map.Entry<IAttributeDefinition, BoundParameter> value : values.entrySet()) {
            query.append(separator);
            appendAttribute(query, value.getKey(), filterToSQL, value.getValue());
            separator = ", ";
        }
        if (where != null) {
            query.append(" WHERE ").append(where);
        }
        return query.toSQLFragment();
    }

    public SQLFragment<BoundParameter> buildDeleteQuery(String entityName, SQLFragment<BoundParameter> where) {
        SQLFragment.Builder<BoundParameter> query = new SQLFragment.Builder<BoundParameter>().append("DELETE FROM ").append(entityName);
        if (where != null) {
            query.append(" WHERE ").append(where);
        }
        return query.toSQLFragment();
    }

    public String buildCreateQuery(AttributeDefinitionCollection attributeDefinitions, PrimaryKeyMetadata primaryKeyMetadata, String schema,
            String tableName, FilterToSQL filterToSQL) {
        List<String> keyColumns = new ArrayList<>();
        if (primaryKeyMetadata != null && primaryKeyMetadata.getAttributes() != null) {
            primaryKeyMetadata.getAttributes().forEach(ad -> keyColumns.add(ad.getName()));
        }
        StringBuilder query = new StringBuilder("CREATE TABLE ");
        if (schema != null && !schema.isEmpty()) {
            query.append(filterToSQL.quoteIdentifier(schema)).append('.');
        }
        query.append(filterToSQL.quoteIdentifier(tableName)).append(" (");
        String separator = "";
        for (IAttributeDefinition ad : attributeDefinitions) {
            query.append(separator).append(filterToSQL.quoteIdentifier(ad.getName())).append(' ');
            appendDataSourceDataType(ad.getName(), ad.getDataType(), ad.getWidth(), query);
            boolean isKey = keyColumns.contains(ad.getName());
            if (isKey && ad.isReadOnly()) {
                query.append(' ');
                appendAutoIncrementKey(query);
            }
            if (isKey || !ad.isNullable()) {
                query.append(" NOT NULL");
            }
            separator = ", ";
        }
        if (!keyColumns.isEmpty()) {
            query.append(", PRIMARY KEY (");
            separator = "";
            for (String key : keyColumns) {
                query.append(separator).append(filterToSQL.quoteIdentifier(key));
                separator = ", ";
            }
            query.append(')');
        }
        return query.append(')').toString();
    }

    public String buildSpatialIndexQuery(IGeometryAttributeDefinition geometryAttributeDefinition, String schema, String tableName, DoubleRect bounds,
            FilterToSQL filterToSQL) {
        throw new UnsupportedOperationException("Spatial indices are not supported");
    }

    /** Adds the column to the insert's column list and its '?' to the values list. */
    protected void appendAttributeForInsert(StringBuilder queryBuilder, StringBuilder valueBuilder, IAttributeDefinition ad, FilterToSQL filterToSQL) {
        queryBuilder.append(filterToSQL.quoteIdentifier(ad.getName()));
        valueBuilder.append('?');
    }

    /** Adds "column=?" to an UPDATE's SET list. */
    protected void appendAttribute(StringBuilder queryBuilder, IAttributeDefinition ad, FilterToSQL filterToSQL) {
        queryBuilder.append(filterToSQL.quoteIdentifier(ad.getName())).append("=?");
    }

    /** Adds "column=" and the bound parameter to an UPDATE's SET list. */
    protected void appendAttribute(SQLFragment.Builder<BoundParameter> queryBuilder, IAttributeDefinition ad, FilterToSQL filterToSQL, BoundParameter param) {
        queryBuilder.append(filterToSQL.quoteIdentifier(ad.getName())).append('=').append(param);
    }

    /** Adds the column type of a CREATE TABLE. */
    protected void appendDataSourceDataType(String attributeName, AttributeType attributeType, int attributeWidth, StringBuilder queryBuilder) {
        switch (attributeType) {
            case STRING: queryBuilder.append("NVARCHAR(").append(attributeWidth).append(')'); break;
            case CHAR: queryBuilder.append("NCHAR(").append(Math.max(attributeWidth, 1)).append(')'); break;
            case STYLE: queryBuilder.append("NVARCHAR(").append(attributeWidth > 0 ? attributeWidth : 254).append(')'); break;
            case BINARY: queryBuilder.append("VARBINARY(").append(attributeWidth).append(')'); break;
            case BOOLEAN: queryBuilder.append("BOOLEAN"); break;
            case BYTE: queryBuilder.append("TINYINT"); break;
            case SHORT_INTEGER: queryBuilder.append("SMALLINT"); break;
            case INTEGER: queryBuilder.append("INT"); break;
            case LONG_INTEGER: queryBuilder.append("BIGINT"); break;
            case FLOAT: queryBuilder.append("REAL"); break;
            case DOUBLE:
            case DBASE_DECIMAL: queryBuilder.append("DOUBLE PRECISION"); break;
            case DATE: queryBuilder.append("DATE"); break;
            case TIME: queryBuilder.append("TIME"); break;
            case DATE_TIME: queryBuilder.append("DATETIME2"); break;
            default: throw new IllegalArgumentException("Unsupported type of " + attributeName + ": " + attributeType);
        }
    }

    /** Adds what makes a key column auto-increment. */
    protected void appendAutoIncrementKey(StringBuilder queryBuilder) {
        queryBuilder.append("GENERATED BY DEFAULT AS IDENTITY");
    }
}

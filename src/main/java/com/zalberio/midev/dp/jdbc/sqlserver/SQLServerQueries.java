package com.zalberio.midev.dp.jdbc.sqlserver;

/**
 * The catalog queries of the SQL Server data provider. Their callers run them as plain text, so
 * identifiers are double-quoted and literals single-quoted, with embedded quotes doubled.
 */
final class SQLServerQueries {

    private SQLServerQueries() {
    }

    /**
     * Returns a row only when the entity is a view.
     */
    static String getIsViewQuery(final String schema, final String table) {
        // Both schema and table must be non-null here, unlike getObjectName, which accepts a null
        // schema.
        return "SELECT 1 FROM INFORMATION_SCHEMA.VIEWS WHERE TABLE_SCHEMA = " + toLiteral(schema)
                + " AND TABLE_NAME = " + toLiteral(table);
    }

    /**
     * Returns the number of writes to the table since the server started, a value that changes
     * whenever rows of the table change.
     */
    static String getTimestampQuery(final String schema, final String table) {
        // ISNULL turns a table with no usage rows into 0. These counters restart with the server.
        return "SELECT ISNULL(SUM(user_updates), 0) FROM sys.dm_db_index_usage_stats WHERE database_id = DB_ID()"
                + " AND object_id = OBJECT_ID(" + toLiteral(getObjectName(schema, table)) + ")";
    }

    /**
     * Returns the SRID stored in the column, or no row when the column holds no value.
     */
    static String getSRIDQuery(final String column, final String schema, final String table) {
        // With no ORDER BY, TOP(1) returns whichever non-null row comes first, so a column holding
        // several SRIDs gives any one of them.
        return "SELECT TOP(1) " + quote(column) + ".STSrid FROM " + getObjectName(schema, table)
                + " WHERE " + quote(column) + " IS NOT NULL";
    }

    /**
     * The quoted, schema-qualified name of a table, as OBJECT_ID takes it.
     */
    static String getObjectName(final String schema, final String table) {
        // A null or empty schema leaves the table unqualified. For example, schema dbo and table
        // a"b give "dbo"."a""b".
        return schema == null || schema.isEmpty() ? quote(table) : quote(schema) + '.' + quote(table);
    }

    private static String quote(final String identifier) {
        // An embedded double quote is doubled, e.g. a"b becomes "a""b".
        return '"' + identifier.replace("\"", "\"\"") + '"';
    }

    private static String toLiteral(final String value) {
        // An embedded single quote is doubled, e.g. it's becomes 'it''s'.
        return '\'' + value.replace("'", "''") + '\'';
    }
}

// Stand-in for the host framework: what the database says of itself.
package com.zalberio.midev.dbms.jdbc;

public record JDBCConnectionProperties(String getDatabaseProductName, String getIdentifierQuoteString) {
}

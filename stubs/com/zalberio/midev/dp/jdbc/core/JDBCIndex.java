// Stand-in for the host framework: an index of a table and the column it covers.
package com.zalberio.midev.dp.jdbc.core;

public record JDBCIndex(String getIndexName, String getColumnName) {
}

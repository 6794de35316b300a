// Stand-in for the host framework: the SQL syntax of a database.
package com.zalberio.midev.dp.sql.support.internal;

public interface ISyntaxSupport {
    String quoteIdentifier(String identifier);
}

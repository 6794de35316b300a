// Stand-in for the host framework: how to reach a database.
package com.zalberio.midev.dbms.jdbc;

public interface IJDBCConnectionDefinition {
}

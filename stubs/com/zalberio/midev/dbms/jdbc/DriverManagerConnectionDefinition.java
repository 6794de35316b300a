// Stand-in for the host framework: a database reached through DriverManager by URL.
package com.zalberio.midev.dbms.jdbc;

public record DriverManagerConnectionDefinition(String getUrl, String getUser, String getPassword) implements IJDBCConnectionDefinition {
}

// Stand-in for the host framework: the catalog and schema of an entity.
package com.zalberio.midev.data;

public record DataSourceNamespace(String getCatalog, String getSchema) {
}

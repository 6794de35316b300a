// Stand-in for the host framework: a named entity (table or view) of a data source.
package com.zalberio.midev.data;

public record DataSourceEntityDescription(DataSourceNamespace getNamespace, String getEntityName, String getEntityType) {
}

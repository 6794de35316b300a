// Stand-in for the host framework: a data source that creates, fills and deletes tables.
package com.zalberio.midev.data;

import com.zalberio.midev.feature.IFeatureIterator;
import com.zalberio.midev.feature.PrimaryKeyMetadata;
import com.zalberio.midev.feature.util.AttributeDefinitionCollection;

public interface ICreatableDataSource {
    void createTable(AttributeDefinitionCollection attributeDefinitions, PrimaryKeyMetadata primaryKeyMetadata, ITableDefinition tableDefinition);

    void deleteTable(IDataSourceTable table);

    long uploadData(IFeatureIterator iterator, String schema, String tableName);

    long replaceData(IFeatureIterator iterator, String schema, String tableName);
}

// Stand-in for the host framework: one attribute (column) of a feature.
package com.zalberio.midev.feature;

import com.zalberio.midev.metadata.Metadata;

public interface IAttributeDefinition {
    String getName();

    AttributeType getDataType();

    int getWidth();

    boolean isNullable();

    boolean isReadOnly();

    Metadata getDataSourceAttributeMetadata();
}

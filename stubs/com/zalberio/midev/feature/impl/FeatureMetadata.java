// Stand-in for the host framework: the attributes and key of features.
package com.zalberio.midev.feature.impl;

import com.zalberio.midev.feature.IFeatureMetadata;
import com.zalberio.midev.feature.PrimaryKeyMetadata;
import com.zalberio.midev.feature.util.AttributeDefinitionCollection;

public record FeatureMetadata(AttributeDefinitionCollection getAttributeDefinitions, PrimaryKeyMetadata getPrimaryKeyMetadata) implements IFeatureMetadata {
}

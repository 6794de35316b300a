// Stand-in for the host framework: a collection of features.
package com.zalberio.midev.feature;

import java.util.Collection;

public interface IFeatureCollection extends Collection<IFeature> {
}

// Stand-in for the host framework: an iterator over features.
package com.zalberio.midev.feature;

import java.util.Iterator;

public interface IFeatureIterator extends Iterator<IFeature> {
}

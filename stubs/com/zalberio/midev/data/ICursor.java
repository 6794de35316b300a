// Stand-in for the host framework: the rows a search found, to be closed after use.
package com.zalberio.midev.data;

import com.zalberio.midev.feature.IFeatureIterator;

public interface ICursor extends IFeatureIterator, AutoCloseable {
    @Override
    void close();
}

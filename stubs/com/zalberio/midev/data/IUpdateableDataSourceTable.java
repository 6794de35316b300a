// Stand-in for the host framework: a table that takes inserts and updates.
package com.zalberio.midev.data;

import com.zalberio.midev.feature.IFeature;
import com.zalberio.midev.feature.IFeatureCollection;
import com.zalberio.midev.feature.IKey;
import com.zalberio.midev.language.IUpdate;

import java.util.List;

public interface IUpdateableDataSourceTable extends IDataSourceTable {
    void add(IFeature feature);

    void addAll(IFeatureCollection features);

    IKey insert(IFeature feature);

    List<IKey> insert(IFeatureCollection features);

    List<IKey> insert(IFeatureCollection features, int commitInterval);

    int update(IUpdate update);
}

// Stand-in for the host framework: a table whose rows can be deleted.
package com.zalberio.midev.data;

import com.zalberio.midev.feature.IFeature;
import com.zalberio.midev.feature.IFeatureCollection;
import com.zalberio.midev.language.IDelete;

public interface IDeleteableDataSourceTable extends IDataSourceTable {
    void remove(IFeature feature);

    void removeAll(IFeatureCollection features);

    void clear();

    int delete(IDelete delete);
}

// Stand-in for the host framework: a data source that searches several of its tables at once.
package com.zalberio.midev.data;

import com.zalberio.midev.language.BoundParameter;
import com.zalberio.midev.language.ISearch;
import com.zalberio.midev.language.filter.FilterCapabilities;
import com.zalberio.midev.language.misql.TableSpecificationList;

import java.util.List;
import java.util.Map;

public interface IDataSourceSearchable {
    boolean supportsSearch(List<IDataSourceTable> tables);

    ICursor search(ISearch search, TableSpecificationList tableSpecifications, List<BoundParameter> parameters,
            Map<CursorProperties, Object> cursorProperties, List<ITable> tableList, Map<String, IDataSourceTable> tableMap);

    FilterCapabilities modifyFilterCapabilities(FilterCapabilities filterCapabilities);
}

// Stand-in for the host framework: a searchable table.
package com.zalberio.midev.data;

import com.zalberio.midev.language.ISearch;

import java.util.Map;

public interface ITable {
    ITableMetadata getMetadata();

    ICursor search(ISearch search);

    ICursor search(ISearch search, Map<CursorProperties, Object> cursorProperties);
}

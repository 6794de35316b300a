// Stand-in for the host framework: what a JDBC table is opened from, with the parts that search it.
package com.zalberio.midev.dp.jdbc;

import com.zalberio.midev.data.IDataProvider;
import com.zalberio.midev.data.ITableDefinition;
import com.zalberio.midev.dp.common.ColumnHint;
import com.zalberio.midev.dp.sql.support.internal.FilterToSQL;

import java.util.List;

public interface IJDBCTableDefinition extends ITableDefinition {
    IDataProvider getDataProvider();

    FilterToSQL getFilterToSQL();

    IFilterExecutor getFilterExecutor();

    IAggregationExecutor getAggregationExecutor();

    IJDBCMetadataBuilder getMetadataBuilder();

    List<ColumnHint> getColumnHints();

    boolean isVolatile();

    /** What the FROM clause names for this table. */
    String getFromReference();
}

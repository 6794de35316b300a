// Stand-in for the host framework: what the named and query table definitions share.
package com.zalberio.midev.dp.jdbc;

import com.zalberio.midev.data.IDataProvider;
import com.zalberio.midev.dp.common.ColumnHint;
import com.zalberio.midev.dp.sql.support.internal.FilterToSQL;

import java.util.List;

abstract class JDBCTableDefinitionSupport implements IJDBCTableDefinition {
    private final IDataProvider m_dataProvider;
    private final FilterToSQL m_filterToSQL;
    private final IFilterExecutor m_filterExecutor;
    private final IAggregationExecutor m_aggregationExecutor;
    private final List<ColumnHint> m_columnHints;
    private final boolean m_volatile;
    IJDBCMetadataBuilder m_metadataBuilder;

    JDBCTableDefinitionSupport(IDataProvider dataProvider, IJDBCMetadataBuilder metadataBuilder, FilterToSQL filterToSQL, IFilterExecutor filterExecutor,
            IAggregationExecutor aggregationExecutor, List<ColumnHint> columnHints, boolean isVolatile) {
        m_dataProvider = dataProvider;
        m_metadataBuilder = metadataBuilder;
        m_filterToSQL = filterToSQL;
        m_filterExecutor = filterExecutor;
        m_aggregationExecutor = aggregationExecutor;
        m_columnHints = columnHints == null ? List.of() : columnHints;
        m_volatile = isVolatile;
    }

    public IDataProvider getDataProvider() {
        return m_dataProvider;
    }

    public FilterToSQL getFilterToSQL() {
        return m_filterToSQL;
    }

    public IFilterExecutor getFilterExecutor() {
        return m_filterExecutor;
    }

    public IAggregationExecutor getAggregationExecutor() {
        return m_aggregationExecutor;
    }

    public IJDBCMetadataBuilder getMetadataBuilder() {
        return m_metadataBuilder;
    }

    public List<ColumnHint> getColumnHints() {
        return m_columnHints;
    }

    public boolean isVolatile() {
        return m_volatile;
    }
}

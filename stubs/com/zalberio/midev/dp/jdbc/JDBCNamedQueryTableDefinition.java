// Stand-in for the host framework: a read-only table over a SQL query.
package com.zalberio.midev.dp.jdbc;

import com.zalberio.midev.data.IDataProvider;
import com.zalberio.midev.dp.common.ColumnHint;
import com.zalberio.midev.dp.sql.support.internal.FilterToSQL;

import java.util.List;

public final class JDBCNamedQueryTableDefinition implements IJDBCTableDefinition {
    private final String m_query;
    private final List<ColumnHint> m_columnHints;
    private final IDataProvider m_dataProvider;
    private final FilterToSQL m_filterToSQL;
    private final IFilterExecutor m_filterExecutor;
    private final IAggregationExecutor m_aggregationExecutor;
    private final boolean m_volatile;
    private IJDBCMetadataBuilder m_metadataBuilder;

    public JDBCNamedQueryTableDefinition(String query, List<ColumnHint> columnHints, IDataProvider dataProvider, FilterToSQL filterToSQL,
            IFilterExecutor filterExecutor, IAggregationExecutor aggregationExecutor, boolean isVolatile) {
        m_query = query;
        m_columnHints = columnHints == null ? List.of() : columnHints;
        m_dataProvider = dataProvider;
        m_filterToSQL = filterToSQL;
        m_filterExecutor = filterExecutor;
        m_aggregationExecutor = aggregationExecutor;
        m_volatile = isVolatile;
    }

    public JDBCNamedQueryTableDefinition setTableMetadataBuilder(IJDBCMetadataBuilder metadataBuilder) {
        m_metadataBuilder = metadataBuilder;
        return this;
    }

    public String getQuery() {
        return m_query;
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

    public String getFromReference() {
        return "(" + m_query + ") AS QUERY_TABLE";
    }
}

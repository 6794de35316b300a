// Stand-in for the host framework: a named table or view of a JDBC data source.
package com.zalberio.midev.dp.jdbc;

import com.zalberio.midev.data.DataSourceEntityDescription;
import com.zalberio.midev.data.IDataProvider;
import com.zalberio.midev.dp.common.ColumnHint;
import com.zalberio.midev.dp.sql.support.internal.FilterToSQL;

import java.util.List;

public final class JDBCNamedTableDefinition implements IJDBCTableDefinition {
    private final IDataProvider m_dataProvider;
    private final DataSourceEntityDescription m_entity;
    private final IJDBCMetadataBuilder m_metadataBuilder;
    private final FilterToSQL m_filterToSQL;
    private final IFilterExecutor m_filterExecutor;
    private final IAggregationExecutor m_aggregationExecutor;
    private final List<ColumnHint> m_columnHints;
    private final IJDBCQueryBuilder m_queryBuilder;
    private final boolean m_readOnly;
    private final boolean m_volatile;

    public JDBCNamedTableDefinition(IDataProvider dataProvider, DataSourceEntityDescription entity, IJDBCMetadataBuilder metadataBuilder, FilterToSQL filterToSQL,
            IFilterExecutor filterExecutor, IAggregationExecutor aggregationExecutor, List<ColumnHint> columnHints, IJDBCQueryBuilder queryBuilder,
            boolean readOnly, boolean isVolatile) {
        m_dataProvider = dataProvider;
        m_entity = entity;
        m_metadataBuilder = metadataBuilder;
        m_filterToSQL = filterToSQL;
        m_filterExecutor = filterExecutor;
        m_aggregationExecutor = aggregationExecutor;
        m_columnHints = columnHints == null ? List.of() : columnHints;
        m_queryBuilder = queryBuilder;
        m_readOnly = readOnly;
        m_volatile = isVolatile;
    }

    public DataSourceEntityDescription getEntityDescription() {
        return m_entity;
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

    public IJDBCQueryBuilder getQueryBuilder() {
        return m_queryBuilder;
    }

    public List<ColumnHint> getColumnHints() {
        return m_columnHints;
    }

    public boolean isReadOnly() {
        return m_readOnly;
    }

    public boolean isVolatile() {
        return m_volatile;
    }

    public String getFromReference() {
        return m_filterToSQL.getEntityReferenceFromDescription(m_entity);
    }
}

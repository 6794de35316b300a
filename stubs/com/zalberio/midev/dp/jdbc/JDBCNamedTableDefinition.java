// Stand-in for the host framework: a named table or view of a JDBC data source.
package com.zalberio.midev.dp.jdbc;

import com.zalberio.midev.data.DataSourceEntityDescription;
import com.zalberio.midev.data.IDataProvider;
import com.zalberio.midev.dp.common.ColumnHint;
import com.zalberio.midev.dp.sql.support.internal.FilterToSQL;

import java.util.List;

public final class JDBCNamedTableDefinition extends JDBCTableDefinitionSupport {
    private final DataSourceEntityDescription m_entity;
    private final IJDBCQueryBuilder m_queryBuilder;
    private final boolean m_readOnly;

    public JDBCNamedTableDefinition(IDataProvider dataProvider, DataSourceEntityDescription entity, IJDBCMetadataBuilder metadataBuilder, FilterToSQL filterToSQL,
            IFilterExecutor filterExecutor, IAggregationExecutor aggregationExecutor, List<ColumnHint> columnHints, IJDBCQueryBuilder queryBuilder,
            boolean readOnly, boolean isVolatile) {
        super(dataProvider, metadataBuilder, filterToSQL, filterExecutor, aggregationExecutor, columnHints, isVolatile);
        m_entity = entity;
        m_queryBuilder = queryBuilder;
        m_readOnly = readOnly;
    }

    public DataSourceEntityDescription getEntityDescription() {
        return m_entity;
    }

    public IJDBCQueryBuilder getQueryBuilder() {
        return m_queryBuilder;
    }

    public boolean isReadOnly() {
        return m_readOnly;
    }

    public String getFromReference() {
        return getFilterToSQL().getEntityReferenceFromDescription(m_entity);
    }
}

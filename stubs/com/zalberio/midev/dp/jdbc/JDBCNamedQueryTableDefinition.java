// Stand-in for the host framework: a read-only table over a SQL query.
package com.zalberio.midev.dp.jdbc;

import com.zalberio.midev.data.IDataProvider;
import com.zalberio.midev.dp.common.ColumnHint;
import com.zalberio.midev.dp.sql.support.internal.FilterToSQL;

import java.util.List;

public final class JDBCNamedQueryTableDefinition extends JDBCTableDefinitionSupport {
    private final String m_query;

    public JDBCNamedQueryTableDefinition(String query, List<ColumnHint> columnHints, IDataProvider dataProvider, FilterToSQL filterToSQL,
            IFilterExecutor filterExecutor, IAggregationExecutor aggregationExecutor, boolean isVolatile) {
        super(dataProvider, null, filterToSQL, filterExecutor, aggregationExecutor, columnHints, isVolatile);
        m_query = query;
    }

    public JDBCNamedQueryTableDefinition setTableMetadataBuilder(IJDBCMetadataBuilder metadataBuilder) {
        m_metadataBuilder = metadataBuilder;
        return this;
    }

    public String getQuery() {
        return m_query;
    }

    public String getFromReference() {
        return "(" + m_query + ") AS QUERY_TABLE";
    }
}

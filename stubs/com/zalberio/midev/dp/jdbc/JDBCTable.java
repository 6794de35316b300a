// Stand-in for the host framework: a table of a JDBC data source: searches through its
// definition's executors, writes through its query builder.
package com.zalberio.midev.dp.jdbc;

import com.zalberio.midev.data.CursorProperties;
import com.zalberio.midev.data.DataAccessException;
import com.zalberio.midev.data.ICursor;
import com.zalberio.midev.data.ITableMetadata;
import com.zalberio.midev.dp.jdbc.core.IAttributeValueHandlerFactory;
import com.zalberio.midev.dp.jdbc.core.JDBCUtilities;
import com.zalberio.midev.dp.sql.support.internal.BoundParameter;
import com.zalberio.midev.dp.sql.support.internal.FilterToSQL;
import com.zalberio.midev.dp.sql.support.internal.SQLFragment;
import com.zalberio.midev.feature.AttributeType;
import com.zalberio.midev.feature.IAttributeDefinition;
import com.zalberio.midev.feature.IFeature;
import com.zalberio.midev.feature.IFeatureCollection;
import com.zalberio.midev.feature.IFeatureMetadata;
import com.zalberio.midev.feature.IKey;
import com.zalberio.midev.feature.impl.AttributeDefinitionFactory;
import com.zalberio.midev.feature.impl.Feature;
import com.zalberio.midev.feature.impl.FeatureMetadata;
import com.zalberio.midev.feature.impl.Key;
import com.zalberio.midev.feature.util.AttributeDefinitionCollection;
import com.zalberio.midev.language.IDelete;
import com.zalberio.midev.language.ISearch;
import com.zalberio.midev.language.IUpdate;
import com.zalberio.midev.language.filter.ComparisonFilter;
import com.zalberio.midev.language.filter.ComparisonOperator;
import com.zalberio.midev.language.filter.IFilter;
import com.zalberio.midev.language.filter.LogicalFilter;
import com.zalberio.midev.language.filter.LogicalOperator;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import org.apache.commons.dbutils.DbUtils;

public class JDBCTable {
    private final IJDBCTableDefinition m_definition;
    private final IJDBCTableMetadata m_metadata;
    private final boolean m_readOnly;
    private final IJDBCDataSource m_dataSource;
    private boolean m_closed;

    JDBCTable(IJDBCTableDefinition definition, IJDBCTableMetadata metadata, boolean readOnly, IJDBCDataSource dataSource) {
        m_definition = definition;
        m_metadata = metadata;
        m_readOnly = readOnly;
        m_dataSource = dataSource;
    }

    public IJDBCTableDefinition getDefinition() {
        return m_definition;
    }

    public IJDBCTableMetadata getMetadata() {
        return m_metadata;
    }

    public IJDBCDataSource getDataSource() {
        return m_dataSource;
    }

    public boolean isReadOnly() {
        return m_readOnly;
    }

    public boolean isTransient() {
        return false;
    }

    public void close() {
        m_closed = true;
    }

    public boolean isClosed() {
        return m_closed;
    }

    /** Runs a filter or aggregating search; the cursor owns the connection. */
    public ICursor search(ISearch search, Map<CursorProperties, Object> cursorProperties, JDBCResultSetCursorFactory cursorFactory) {
        Connection connection = m_dataSource.obtainConnection();
        try {
            ResultSet resultSet = JDBCUtilities.execute(search, Collections.singletonMap(m_definition, null), m_metadata,
                    m_definition.getAggregationExecutor(), m_definition.getFilterExecutor(), connection, cursorProperties);
            return cursorFactory.create(resultSet, m_metadata, m_dataSource.getAttributeValueHandlerFactory(), connection);
        } catch (RuntimeException e) {
            DbUtils.closeQuietly(connection);
            throw e;
        }
    }

    public IKey insert(IFeature feature) {
        return insert(List.of(feature), 0).get(0);
    }

    public List<IKey> insert(IFeatureCollection features) {
        return insert(features, 0);
    }

    /** Inserts the features, committing every commitInterval rows (0: once at the end). */
    public List<IKey> insert(IFeatureCollection features, int commitInterval) {
        return insert((java.util.Collection<IFeature>) features, commitInterval);
    }

    private List<IKey> insert(java.util.Collection<IFeature> features, int commitInterval) {
        assertWritable();
        List<IKey> keys = new ArrayList<>();
        if (features.isEmpty()) {
            return keys;
        }
        AttributeDefinitionCollection tableAdc = m_metadata.getAttributeDefinitions();
        List<IAttributeDefinition> columns = new ArrayList<>();
        for (IAttributeDefinition ad : features.iterator().next().getMetadata().getAttributeDefinitions()) {
            IAttributeDefinition column = tableAdc.get(ad.getName());
            if (column == null) {
                throw new DataAccessException("Attribute not in table: " + ad.getName());
            }
            if (!column.isReadOnly()) {
                columns.add(column);
            }
        }
        String sql = namedDefinition().getQueryBuilder().buildInsertQuery(new AttributeDefinitionCollection(columns), entityName(), filterToSQL());
        inTransaction(connection -> {
            try (PreparedStatement statement = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
                int count = 0;
                for (IFeature feature : features) {
                    JDBCUtilities.bindPreparedStatementParams(statement, JDBCUtilities.getJDBCBoundParameters(feature,
                            m_dataSource.getAttributeValueHandlerFactory(), true, tableAdc, null, null, true), connection);
                    statement.executeUpdate();
                    keys.add(keyOf(feature, statement));
                    if (commitInterval > 0 && ++count % commitInterval == 0) {
                        connection.commit();
                    }
                }
            }
            return null;
        });
        return keys;
    }

    private IKey keyOf(IFeature feature, Statement statement) throws SQLException {
        List<Object> values = new ArrayList<>();
        try (ResultSet generated = statement.getGeneratedKeys()) {
            if (generated.next()) {
                values.add(generated.getObject(1));
                return new Key(values);
            }
        }
        if (m_metadata.getPrimaryKeyMetadata() != null) {
            m_metadata.getPrimaryKeyMetadata().getAttributes().forEach(ad -> values.add(feature.getValue(ad.getName())));
        }
        return new Key(values);
    }

    /** Sets the update's values on the rows its filter selects; returns the number of rows. */
    public int update(IUpdate update) {
        assertWritable();
        IJDBCQueryBuilder queryBuilder = namedDefinition().getQueryBuilder();
        Map<IAttributeDefinition, BoundParameter> values = new LinkedHashMap<>();
        update.getValues().forEach((name, value) -> {
            IAttributeDefinition ad = m_metadata.getAttributeDefinitions().get(name);
            values.put(ad, JDBCUtilities.toBoundParameter(m_dataSource.getAttributeValueHandlerFactory(), ad, value));
        });
        SQLFragment<BoundParameter> query = update.getFilter() == null
                ? new SQLFragment<>(queryBuilder.buildUpdateQuery(new AttributeDefinitionCollection(new ArrayList<>(values.keySet())), entityName(), filterToSQL()),
                        new ArrayList<>(values.values()))
                : queryBuilder.buildUpdateQuery(values, entityName(), filterToSQL().toSQL(update.getFilter(), m_metadata), filterToSQL());
        return inTransaction(connection -> JDBCUtilities.executeUpdate(connection, query));
    }

    /** Deletes the rows the filter selects; returns the number of rows. */
    public int delete(IDelete delete) {
        return delete(delete.getFilter());
    }

    public void remove(IFeature feature) {
        delete(keyFilter(feature));
    }

    public void removeAll(IFeatureCollection features) {
        for (IFeature feature : features) {
            remove(feature);
        }
    }

    public void clear() {
        delete((IFilter) null);
    }

    private int delete(IFilter filter) {
        assertWritable();
        SQLFragment<BoundParameter> query = namedDefinition().getQueryBuilder().buildDeleteQuery(entityName(), filterToSQL().toSQL(filter, m_metadata));
        return inTransaction(connection -> JDBCUtilities.executeUpdate(connection, query));
    }

    private IFilter keyFilter(IFeature feature) {
        List<IFilter> conditions = new ArrayList<>();
        if (m_metadata.getPrimaryKeyMetadata() == null || m_metadata.getPrimaryKeyMetadata().getAttributes().isEmpty()) {
            throw new DataAccessException("Table has no primary key");
        }
        for (IAttributeDefinition ad : m_metadata.getPrimaryKeyMetadata().getAttributes()) {
            conditions.add(new ComparisonFilter(ad.getName(), ComparisonOperator.EQUAL, feature.getValue(ad.getName())));
        }
        return new LogicalFilter(LogicalOperator.AND, conditions);
    }

    private interface Work<T> {
        T run(Connection connection) throws SQLException;
    }

    private <T> T inTransaction(Work<T> work) {
        Connection connection = m_dataSource.obtainConnection();
        try {
            connection.setAutoCommit(false);
            T result = work.run(connection);
            connection.commit();
            return result;
        } catch (SQLException | RuntimeException e) {
            try {
                connection.rollback();
            } catch (SQLException ignored) {
                // the original failure is reported
            }
            throw e instanceof DataAccessException ? (DataAccessException) e : new JDBCDataProviderRuntimeException(e.getMessage(), e);
        } finally {
            DbUtils.closeQuietly(connection);
        }
    }

    private void assertWritable() {
        if (m_readOnly) {
            throw new DataAccessException("Table is read-only");
        }
    }

    private JDBCNamedTableDefinition namedDefinition() {
        return (JDBCNamedTableDefinition) m_definition;
    }

    private FilterToSQL filterToSQL() {
        return m_definition.getFilterToSQL();
    }

    private String entityName() {
        return m_definition.getFromReference();
    }

    /** Makes cursors that read features from result sets. */
    public static final class JDBCResultSetCursorFactory {
        public ICursor create(ResultSet resultSet, ITableMetadata metadata, IAttributeValueHandlerFactory handlers, Connection connection) {
            return new ResultSetCursor(resultSet, metadata, handlers, connection);
        }
    }

    /**
     * Reads each row as a feature: columns of the table by their definition, other columns (such
     * as a distance or aggregate) as they come; the row number column of paging is left out.
     */
    private static final class ResultSetCursor implements ICursor {
        private final ResultSet m_resultSet;
        private final IAttributeValueHandlerFactory m_handlers;
        private final Connection m_connection;
        private final List<Integer> m_columns = new ArrayList<>();
        private final List<IAttributeDefinition> m_known = new ArrayList<>();
        private final IFeatureMetadata m_featureMetadata;
        private Boolean m_hasNext;

        ResultSetCursor(ResultSet resultSet, ITableMetadata metadata, IAttributeValueHandlerFactory handlers, Connection connection) {
            m_resultSet = resultSet;
            m_handlers = handlers;
            m_connection = connection;
            try {
                ResultSetMetaData rsmd = resultSet.getMetaData();
                List<IAttributeDefinition> ads = new ArrayList<>();
                for (int i = 1; i <= rsmd.getColumnCount(); i++) {
                    String label = rsmd.getColumnLabel(i);
                    if (!label.equalsIgnoreCase("PSEUDO_COLUMN")) {
                        IAttributeDefinition ad = metadata.getAttributeDefinitions().get(label);
                        ads.add(ad != null ? ad : AttributeDefinitionFactory.createAttributeDefinition(label, AttributeType.STRING, 0, true, true, null));
                        m_known.add(ad);
                        m_columns.add(i);
                    }
                }
                m_featureMetadata = new FeatureMetadata(new AttributeDefinitionCollection(ads), metadata.getPrimaryKeyMetadata());
            } catch (SQLException e) {
                close();
                throw new JDBCDataProviderRuntimeException(e.getMessage(), e);
            }
        }

        public boolean hasNext() {
            if (m_hasNext == null) {
                try {
                    m_hasNext = m_resultSet.next();
                } catch (SQLException e) {
                    close();
                    throw new JDBCDataProviderRuntimeException(e.getMessage(), e);
                }
                if (!m_hasNext) {
                    close();
                }
            }
            return m_hasNext;
        }

        public IFeature next() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            m_hasNext = null;
            Object[] values = new Object[m_columns.size()];
            try {
                for (int i = 0; i < values.length; i++) {
                    values[i] = m_handlers.fromJDBCValue(m_known.get(i), m_resultSet, m_columns.get(i));
                }
            } catch (SQLException e) {
                close();
                throw new JDBCDataProviderRuntimeException(e.getMessage(), e);
            }
            return new Feature(m_featureMetadata, values);
        }

        public void close() {
            DbUtils.closeQuietly(m_connection, null, m_resultSet);
        }
    }
}

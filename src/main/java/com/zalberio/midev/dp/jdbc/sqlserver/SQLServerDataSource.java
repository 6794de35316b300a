/*
 * A live SQL Server data source that opens tables by schema and name or by SQL query, caches the
 * opened tables, runs searches, creates and drops tables, and uploads feature data into them. The
 * constructor builds the shared collaborators once: connection provider, syntax support, the SQL
 * Server filter-to-SQL translator, the filter and aggregation executors and two metadata builders.
 * Every table definition created here carries those same collaborators. Opening a table goes
 * through a lock-guarded cache keyed per definition. Table creation and data upload each run on
 * one connection with autocommit switched off, commit at the end, roll back on failure, and
 * restore the prior autocommit setting before closing.
 */
package com.zalberio.midev.dp.jdbc.sqlserver;

import com.zalberio.midev.data.CursorProperties;
import com.zalberio.midev.data.DataSourceEntityDescription;
import com.zalberio.midev.data.DataSourceNamespace;
import com.zalberio.midev.data.ICreatableDataSource;
import com.zalberio.midev.data.ICursor;
import com.zalberio.midev.data.IDataSourceDefinition;
import com.zalberio.midev.data.IDataSourceSearchable;
import com.zalberio.midev.data.IDataSourceTable;
import com.zalberio.midev.data.ITable;
import com.zalberio.midev.data.ITableDefinition;
import com.zalberio.midev.dbms.jdbc.DriverManagerConnectionDefinition;
import com.zalberio.midev.dbms.jdbc.IJDBCConnectionDefinition;
import com.zalberio.midev.dbms.jdbc.IJDBCConnectionProvider;
import com.zalberio.midev.dbms.jdbc.JDBCConnectionProperties;
import com.zalberio.midev.dbms.jdbc.PoolingDriverManagerConnectionDefinition;
import com.zalberio.midev.dp.DataSourceSupport;
import com.zalberio.midev.dp.common.ColumnHint;
import com.zalberio.midev.dp.jdbc.AggregationExecutor;
import com.zalberio.midev.dp.jdbc.IAggregationExecutor;
import com.zalberio.midev.dp.jdbc.IFilterExecutor;
import com.zalberio.midev.dp.jdbc.IJDBCDataSource;
import com.zalberio.midev.dp.jdbc.IJDBCMetadataBuilder;
import com.zalberio.midev.dp.jdbc.IJDBCQueryBuilder;
import com.zalberio.midev.dp.jdbc.IJDBCTableDefinition;
import com.zalberio.midev.dp.jdbc.IJDBCTableMetadata;
import com.zalberio.midev.dp.jdbc.JDBCDataProviderRuntimeException;
import com.zalberio.midev.dp.jdbc.JDBCDataSourceDefinition;
import com.zalberio.midev.dp.jdbc.JDBCDataSourceSupport;
import com.zalberio.midev.dp.jdbc.JDBCNamedQueryTableDefinition;
import com.zalberio.midev.dp.jdbc.JDBCNamedTableDefinition;
import com.zalberio.midev.dp.jdbc.JDBCQueryTableMetadataBuilder;
import com.zalberio.midev.dp.jdbc.JDBCTable;
import com.zalberio.midev.dp.jdbc.JDBCTableCreator;
import com.zalberio.midev.dp.jdbc.JDBCTableFactory;
import com.zalberio.midev.dp.jdbc.JDBCTableMetadataBuilder;
import com.zalberio.midev.dp.jdbc.NonCacheableTableWrapper;
import com.zalberio.midev.dp.jdbc.core.IAttributeValueHandlerFactory;
import com.zalberio.midev.dp.jdbc.core.JDBCIndex;
import com.zalberio.midev.dp.jdbc.core.JDBCUtilities;
import com.zalberio.midev.dp.jdbc.core.SyntaxSupport;
import com.zalberio.midev.dp.jdbc.utils.JdbcDataAccessUtilities;
import com.zalberio.midev.dp.sql.support.internal.FilterToSQL;
import com.zalberio.midev.dp.sql.support.internal.ISyntaxSupport;
import com.zalberio.midev.feature.AttributeType;
import com.zalberio.midev.feature.IAttributeDefinition;
import com.zalberio.midev.feature.IFeature;
import com.zalberio.midev.feature.IFeatureIterator;
import com.zalberio.midev.feature.IFeatureMetadata;
import com.zalberio.midev.feature.IGeometryAttributeDefinition;
import com.zalberio.midev.feature.KeyType;
import com.zalberio.midev.feature.PrimaryKeyMetadata;
import com.zalberio.midev.feature.RemoveAttributeDefinitionFilter;
import com.zalberio.midev.feature.impl.AttributeDefinitionFactory;
import com.zalberio.midev.feature.util.AttributeDefinitionCollection;
import com.zalberio.midev.feature.util.FeatureUtilities;
import com.zalberio.midev.feature.util.MappedFeature;
import com.zalberio.midev.feature.util.MappedFeatureMetadata;
import com.zalberio.midev.geometry.Envelope;
import com.zalberio.midev.geometry.IFeatureGeometry;
import com.zalberio.midev.language.BoundParameter;
import com.zalberio.midev.language.ISearch;
import com.zalberio.midev.language.filter.AttributeJoinFilterCapability;
import com.zalberio.midev.language.filter.ComparisonOperator;
import com.zalberio.midev.language.filter.FilterCapabilities;
import com.zalberio.midev.language.filter.GeometryJoinFilterCapability;
import com.zalberio.midev.language.filter.GeometryOperator;
import com.zalberio.midev.language.filter.SelectList;
import com.zalberio.midev.language.misql.TableSpecificationList;
import com.zalberio.midev.logging.Logger;
import com.zalberio.midev.logging.LoggerFactory;
import com.zalberio.midev.util.ArgumentValidator;
import com.zalberio.midev.util.AttributeDefinitionFilterUtilities;
import com.microsoft.sqlserver.jdbc.SQLServerDriver;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.dbutils.DbUtils;

/**
 * This class represents a live data source.
 */
@SuppressWarnings("java:S1200")
public final class SQLServerDataSource implements IJDBCDataSource, IDataSourceSearchable, ICreatableDataSource {
    /**
     * Class-wide logger; its base logger is also handed to DataSourceSupport in the constructor.
     */
    private static final Logger LOG = LoggerFactory.getLogger(SQLServerDataSource.class);
    /**
     * Driver class name passed along when a plain driver-manager connection definition is wrapped
     * in a pooling one.
     */
    private static final String DRIVER_CLASS_NAME = SQLServerDriver.class.getName();

    private final JDBCDataSourceDefinition m_dataSourceDefinition;
    /**
     * Holds the cache of opened tables and the closed state; openTable, iterator, isClosed and
     * close all delegate to it.
     */
    private final DataSourceSupport m_dataSourceSupport;
    /**
     * Owns the connection provider and its properties; every connection used in this class comes
     * from here through obtainConnection.
     */
    private final JDBCDataSourceSupport m_jdbcDataSourceSupport;
    /**
     * Metadata builder wired with the SQL Server providers; it is shared by every named table
     * definition this source creates.
     */
    private final IJDBCMetadataBuilder m_metadataBuilder;
    /**
     * Held across the cache lookup and the cache insert in openTable, so two threads opening the
     * same key cannot both miss and both add a table.
     */
    private final Lock m_lock;
    /**
     * Always a SQLServerFilterToSQL; the constructor casts it back to that type when building the
     * aggregation query builder.
     */
    private final FilterToSQL m_filterToSQL;
    private final IFilterExecutor m_filterExecutor;
    private final IAggregationExecutor m_aggregationExecutor;
    private final JDBCQueryTableMetadataBuilder m_queryTableMetadataBuilder;
    /**
     * Not final because initTableCreator creates it on first use by createTableWithSpatialIndex or
     * uploadData.
     */
    private JDBCTableCreator m_jdbcTableCreator;
    private final IJDBCQueryBuilder m_queryBuilder;

    SQLServerDataSource(final JDBCDataSourceDefinition dataSourceDefinition) {
        //
        // wrap a basic, non-pooled connection with a pooled connection
        //
        IJDBCConnectionDefinition connectionDefinition = dataSourceDefinition.getConnectionDefinition();
        // Only driver-manager definitions are wrapped in a pooling definition; any other
        // definition is used as given.
        if (connectionDefinition instanceof DriverManagerConnectionDefinition) {
            connectionDefinition = new PoolingDriverManagerConnectionDefinition((DriverManagerConnectionDefinition) connectionDefinition, DRIVER_CLASS_NAME);
        }
        // Connection properties are read through the provider, and the syntax support then
        // combines them with the definition's syntax settings.
        final IJDBCConnectionProvider connectionProvider = JDBCDataSourceSupport.getConnectionProvider(connectionDefinition);
        final JDBCConnectionProperties connectionProperties = JDBCDataSourceSupport.getConnectionProperties(connectionProvider);
        final ISyntaxSupport syntaxSupport = new SyntaxSupport(connectionProperties, dataSourceDefinition.getSyntaxDefinition());

        m_dataSourceDefinition = dataSourceDefinition;
        m_dataSourceSupport = new DataSourceSupport(dataSourceDefinition, LOG.getBaseLogger());
        m_jdbcDataSourceSupport = new JDBCDataSourceSupport(dataSourceDefinition, connectionProperties, connectionProvider);
        // The executors and the aggregation builder all share this one translator, so SQL produced
        // for filters and aggregations uses the same quoting and syntax.
        m_filterToSQL = new SQLServerFilterToSQL(syntaxSupport);
        m_filterExecutor = new SQLServerFilterExecutor(m_filterToSQL);
        // This cast holds only because m_filterToSQL is assigned a SQLServerFilterToSQL two lines
        // above.
        m_aggregationExecutor = new AggregationExecutor(new SQLServerAggregationQueryBuilder((SQLServerFilterToSQL)m_filterToSQL));

        // Builder used for tables opened by schema and name; each provider is a shared singleton
        // instance.
        m_metadataBuilder = new JDBCTableMetadataBuilder()
                .setLanguageCapabilitiesProvider(SQLServerLanguageCapabilitiesProvider.getInstance())
                .setCursorCapabilitiesProvider(SQLServerCursorCapabilitiesProvider.getInstance())
                .setIndicesProvider(SQLServerIndicesProvider.getInstance())
                .setAttributeDefinitionProvider(SQLServerAttributeDefinitionProvider.getInstance())
                .setExtentsProvider(SQLServerExtentsProvider.getInstance());

        // Builder for tables defined by a SQL query; createNamedQueryTableDefinition attaches it
        // to each query definition.
        m_queryTableMetadataBuilder = new JDBCQueryTableMetadataBuilder()
                .setLanguageCapabilitiesProvider(SQLServerJDBCQueryLanguageCapabilitiesProvider.getInstance())
                .setAttributeDefinitionProvider(SQLServerJDBCQueryAttributeDefinitionProvider.getInstance())
                .setColumnHintsProvider(SQLServerJDBCQueryColumnHintsProvider.getInstance());

        m_lock = new ReentrantLock();
        m_queryBuilder = SQLServerQueryBuilder.getInstance();
    }

    @Override
    public IDataSourceTable openTable(final String schema, final String table) {
        // Uses the default definition: no column hints, writable and volatile.
        ITableDefinition tableDef = createNamedTableDefinition(schema, table);
        return openTable(tableDef);
    }

    @Override
    public IDataSourceTable openTable(String query, List<ColumnHint> columnHints, boolean isVolatile) {
        // Volatile query tables are reopened on every call rather than served from the cache; see
        // openQueryTable.
        final ITableDefinition queryTableDefinition = createNamedQueryTableDefinition(query, columnHints, isVolatile);
        return openTable(queryTableDefinition);
    }

    /**
     * Opens a table in this data source
     *
     * @param tableDefinition the definition of the table to open
     * @return The open table
     */
    public IDataSourceTable openTable(final ITableDefinition tableDefinition) {
        // A closed source fails here, before the lock is taken.
        m_dataSourceSupport.assertNotClosed();

        // This cast runs outside the try block, so a definition of another type fails with a
        // ClassCastException rather than a SQLServerDataAccessException.
        IJDBCTableDefinition jdbcTableDefinition = (IJDBCTableDefinition)tableDefinition;

        m_lock.lock();
        try {
            try {
                // The key is derived from the definition, so equal definitions reach the same
                // cached entry.
                final DataSourceSupport.IKey key = JDBCDataSourceSupport.createKey(jdbcTableDefinition);

                // Query tables take their own path because a volatile query must replace its
                // cached table instead of reusing it.
                if(jdbcTableDefinition instanceof JDBCNamedQueryTableDefinition) {
                    return openQueryTable((JDBCNamedQueryTableDefinition)jdbcTableDefinition, key);
                }

                IDataSourceTable table = m_dataSourceSupport.getCachedTable(key);
                if (table == null) {
                    // Only named table definitions can be opened on a cache miss; any other type
                    // ends here.
                    if (!(jdbcTableDefinition instanceof JDBCNamedTableDefinition)) {
                        throw new SQLServerDataAccessException("SqlServerEx_UnknownTableDefinition" + tableDefinition.getClass().getName());
                    }
                    table = openTable((JDBCNamedTableDefinition)jdbcTableDefinition);
                    // Caching the table means later opens with an equal definition return this
                    // same instance without touching the database.
                    m_dataSourceSupport.add(key, table);
                }

                return table;
            } catch (SQLServerDataAccessException ex) {
                LOG.error(ex);
                throw ex;
            } catch (Exception ex) {
                LOG.error(ex);
                throw new SQLServerDataAccessException(ex.getMessage(), ex);
            }
        } finally {
            // The lock is released on every path, including the early return for query tables and
            // all thrown exceptions.
            m_lock.unlock();
        }
    }

    /**
     * Called with m_lock held. The first cached table for the key is reused when the query is not
     * volatile. A volatile query has its cached table removed and a freshly opened one added under
     * the same key, so the query's metadata is rebuilt on each open. With no cached table the
     * query is opened and cached.
     */
    private IDataSourceTable openQueryTable(final JDBCNamedQueryTableDefinition jdbcTableDefinition, final DataSourceSupport.IKey key) throws SQLException {
        final Collection<IDataSourceTable> tables = m_dataSourceSupport.get(key);
        IDataSourceTable table = tables.stream().findFirst().orElse(null);
        if(table != null) {
            if (jdbcTableDefinition.isVolatile()) {
                m_dataSourceSupport.remove(table);
                table = openTable(jdbcTableDefinition);
                m_dataSourceSupport.add(key, table);
            }
        }
        else {
            table = openTable(jdbcTableDefinition);
            m_dataSourceSupport.add(key, table);
        }
        return table;
    }

    /**
     * The connection is used only while building the table and checking for a view;
     * try-with-resources closes it before the table is returned.
     */
    private IDataSourceTable openTable(final JDBCNamedTableDefinition tableDefinition) throws SQLException {

        try (final Connection connection = obtainConnection()) {
            final DataSourceEntityDescription entityDescription = tableDefinition.getEntityDescription();
            final String schema = entityDescription.getNamespace().getSchema();

            // The read-only flag comes from the definition, and this data source is passed so the
            // table can obtain its own connections later.
            JDBCTable jdbcTable = JDBCTableFactory.create(connection, tableDefinition, tableDefinition.isReadOnly(), this);

            // The SQL Server wrapper is passed through createXYTable before the view check, so a
            // view ends up wrapped twice.
            IDataSourceTable result = m_jdbcDataSourceSupport.createXYTable(new SQLServerTable(jdbcTable));

            final String tableName = entityDescription.getEntityName();
            // Views are detected with a catalog query built from the schema and the entity name,
            // and the resulting table is wrapped as non-cacheable.
            final boolean isView = JdbcDataAccessUtilities.isView(connection, SQLServerQueries.getIsViewQuery(schema, tableName));
            if(isView) {
                result = new NonCacheableTableWrapper(result);
            }

            return result;
        }
    }

    private IDataSourceTable openTable(final JDBCNamedQueryTableDefinition queryTableDefinition) throws SQLException {

        try (final Connection connection = obtainConnection()) {
            // Query tables are always opened read-only and skip both createXYTable and the view
            // check.
            JDBCTable jdbcTable = JDBCTableFactory.create(connection, queryTableDefinition, true, this);
            return new SQLServerTable(jdbcTable);
        }
    }

    @Override
    public IDataSourceDefinition getDefinition() {
        return m_dataSourceDefinition;
    }

    @Override
    public void close() {
        // Cached tables are closed first, then the connection support, and last this source is
        // unregistered from the provider.
        m_dataSourceSupport.close();
        m_jdbcDataSourceSupport.close();

        SQLServerDataProvider.removeDataSource(this);
    }

    @Override
    public boolean isClosed() {
        return m_dataSourceSupport.isClosed();
    }

    @Override
    public Iterator<IDataSourceTable> iterator() {
        return m_dataSourceSupport.iterator();
    }

    @Override
    public Connection obtainConnection() {
        // Each call hands out a connection that the caller owns and must close.
        return m_jdbcDataSourceSupport.obtainConnection();
    }

    @Override
    public IAttributeValueHandlerFactory getAttributeValueHandlerFactory() {
        return m_dataSourceDefinition.getAttributeValueHandlerFactory();
    }

    @Override
    public JDBCConnectionProperties getConnectionProperties() {
        return m_jdbcDataSourceSupport.getConnectionProperties();
    }

    /**
     * Creates a named table definition with the given table.
     *
     * @param schema the schema of the table
     * @param tableName the name of the table
     * @return the table definition
     */
    public JDBCNamedTableDefinition createNamedTableDefinition(final String schema, final String tableName) {
        // Defaults: no column hints, not read-only and volatile, the same values as the
        // three-argument overload.
        return createNamedTableDefinition(schema, tableName, Collections.emptyList(), false, true);
    }

    @Override
    public JDBCNamedTableDefinition createNamedTableDefinition(final String schema, final String tableName, final List<ColumnHint> hints) {
        return createNamedTableDefinition(schema, tableName, hints, false, true);
    }

    @Override
    public JDBCNamedTableDefinition createNamedTableDefinition(final String schema, final String tableName, final List<ColumnHint> hints, final boolean isReadOnly, final boolean isVolatile) {
        // The table name must not be null, but the schema may be; it goes into a namespace whose
        // first part is always null.
        ArgumentValidator.assertNotNullReference("table", tableName);
        final DataSourceNamespace namespace = new DataSourceNamespace(null, schema);
        final DataSourceEntityDescription entity = new DataSourceEntityDescription(namespace, tableName, SQLServerDataProviderUtilities.ENTITY_TYPE_TABLE);
        // The definition carries the shared metadata builder, translator, executors and query
        // builder, so tables opened from it generate SQL the same way as this source.
        return new JDBCNamedTableDefinition(SQLServerDataProvider.getInstance(), entity, m_metadataBuilder, m_filterToSQL, m_filterExecutor, m_aggregationExecutor, hints,  m_queryBuilder, isReadOnly, isVolatile);
    }

    /**
     * Creates a named query table definition with the given query.
     *
     * @param query the sql query
     * @return the table definition
     */
    public JDBCNamedQueryTableDefinition createNamedQueryTableDefinition(final String query, final List<ColumnHint> columnHints, final boolean isVolatile) {
        // The query metadata builder is attached after construction, which gives query definitions
        // column hint support that named definitions do not use.
        return new JDBCNamedQueryTableDefinition(query, columnHints, SQLServerDataProvider.getInstance(), m_filterToSQL, m_filterExecutor, m_aggregationExecutor, isVolatile).setTableMetadataBuilder(m_queryTableMetadataBuilder);
    }

    @Override
    public boolean supportsSearch(final List<IDataSourceTable> tables) {
        // Whether a join search is possible is decided from the tables alone.
        return JDBCUtilities.supportsJoinSearch(tables);
    }

    @Override
    public ICursor search(
            final ISearch search,
            final TableSpecificationList tableSpecifications,
            final List<BoundParameter> parameters,
            final Map<CursorProperties, Object> cursorProperties,
            final List<ITable> tableList,
            final Map<String, IDataSourceTable> tableMap) {
        // On success the connection is left open and handed to executeSearch together with this
        // source; it is closed here only when the search throws.
        final Connection connection = obtainConnection();
        try {
            return JDBCUtilities.executeSearch(search, tableSpecifications, cursorProperties, tableList, m_aggregationExecutor, m_filterExecutor, connection, this);
        } catch (final Exception e) {
            DbUtils.closeQuietly(connection);
            throw e;
        }
    }

    @Override
    public FilterCapabilities modifyFilterCapabilities(final FilterCapabilities filterCapabilities) {
        // Starts from a copy of the given capabilities, and only the two join capabilities are
        // replaced.
        final FilterCapabilities.Builder builder = new FilterCapabilities.Builder(filterCapabilities);
        // Geometry joins are allowed for these eleven spatial operators.
        GeometryJoinFilterCapability geometryJoinFilterCapability = GeometryJoinFilterCapability.build(new GeometryOperator[]{
                GeometryOperator.CONTAINS,
                GeometryOperator.CONTAINS_CENTROID,
                GeometryOperator.CROSSES,
                GeometryOperator.DISJOINT,
                GeometryOperator.EQUALS,
                GeometryOperator.INTERSECTS,
                GeometryOperator.INTERSECTS_ENVELOPE,
                GeometryOperator.ENVELOPES_INTERSECT,
                GeometryOperator.OVERLAPS,
                GeometryOperator.TOUCHES,
                GeometryOperator.WITHIN
        });
        builder.setGeometryJoinFilterCapability(geometryJoinFilterCapability);
        // Attribute joins are allowed for every comparison operator.
        final AttributeJoinFilterCapability attributeJoinFilterCapability = AttributeJoinFilterCapability.build(ComparisonOperator.values());
        builder.setAttributeJoinFilterCapability(attributeJoinFilterCapability);
        return builder.build();
    }

    /**
     * Creates a table with the specified schema in this data source.
     *
     * @param attributeDefinitions the attribute definitions
     * @param primaryKeyMetadata the primary key metadata
     * @param tableDefinition the table definition
     */
    @Override
    public void createTable(AttributeDefinitionCollection attributeDefinitions, PrimaryKeyMetadata primaryKeyMetadata, ITableDefinition tableDefinition) {
        // The primary key metadata is not checked and goes to the table creator as given, possibly
        // null.
        ArgumentValidator.assertNotNullReference("attributeDefinitions", attributeDefinitions);
        ArgumentValidator.assertNotNullReference("tableDefinition", tableDefinition);

        // Only named table definitions carry the schema and name needed for the CREATE statement;
        // query definitions are rejected.
        if (!(tableDefinition instanceof JDBCNamedTableDefinition)) {
            throw new IllegalArgumentException("Invalid Table Definition.");
        }

        final JDBCNamedTableDefinition jdbcTableDefinition = (JDBCNamedTableDefinition)tableDefinition;

        // Creates the table and, when there is a default geometry column, its spatial index in one
        // transaction.
        createTableWithSpatialIndex(attributeDefinitions, primaryKeyMetadata, jdbcTableDefinition);
    }

    /**
     * Deletes the table from this data source.
     *
     * @param table the table to be deleted
     */
    @Override
    public void deleteTable(IDataSourceTable table) {
        ArgumentValidator.assertNotNullReference("table", table);

        final ITableDefinition tableDefinition = table.getDefinition();

        // Only named tables can be dropped; a query table is rejected.
        if (!(tableDefinition instanceof JDBCNamedTableDefinition)) {
            throw new IllegalArgumentException("Invalid Table Definition.");
        }

        final DataSourceEntityDescription entityDescription = ((JDBCNamedTableDefinition)tableDefinition).getEntityDescription();
        final String schema = entityDescription.getNamespace().getSchema();
        final String tableName = entityDescription.getEntityName();

        // Only the database object is dropped here; the table object passed in is left untouched.
        deleteTable(schema, tableName);
    }

    public void deleteTable(String schema, String tableName) {
        try (final Connection connection = obtainConnection()) {
            // In MessageFormat a doubled single quote yields one literal quote, so the pattern
            // produces IF OBJECT_ID('{0}') IS NOT NULL DROP TABLE {1}, and a missing table is a
            // no-op.
            final String DROP_TABLE_QUERY = "IF OBJECT_ID(''{0}'') IS NOT NULL DROP TABLE {1}";
            final DataSourceEntityDescription entity = new DataSourceEntityDescription(new DataSourceNamespace(null, schema), tableName, SQLServerDataProviderUtilities.ENTITY_TYPE_TABLE);
            final String entityName = m_filterToSQL.getEntityReferenceFromDescription(entity);
            // The entity name fills both placeholders: its single quotes are doubled inside the
            // OBJECT_ID string literal (a'b becomes 'a''b'), while the DROP target uses it
            // unchanged.
            String query = MessageFormat.format(DROP_TABLE_QUERY, entityName.replace("'", "''"), entityName);
            JDBCUtilities.executeUpdate(connection, query);
        } catch (Exception ex) {
            // Any failure, including failure to close the connection, is wrapped with its message
            // kept.
            throw new SQLServerDataAccessException(ex.getMessage(), ex);
        }
    }

    /**
     * Replaces the contents of a database table using an IFeatureIterator.
     *
     * @param iterator the feature iterator containing the features to upload.
     * @param schema the existing table schema.
     * @param tableName the existing table name.
     * @return number of uploaded features.
     */
    @Override
    public long replaceData(IFeatureIterator iterator, String schema, String tableName) {
        // The table must already exist; its rows are replaced, and its string columns may be
        // widened and its spatial index rebuilt.
        return uploadData(iterator, schema, tableName, true);
    }

    /**
     * Creates a database table and fills it with the contents of an IFeatureIterator.
     *
     * @param iterator the feature iterator containing the features to upload.
     * @param schema the schema of the table to create.
     * @param tableName the name of the table to create.
     * @return number of uploaded features.
     */
    @Override
    public long uploadData(IFeatureIterator iterator, String schema, String tableName) {
        // The table must not exist yet; it is created from the first feature's metadata.
        return uploadData(iterator, schema, tableName, false);
    }

    /**
     * Both public upload methods end here. An empty iterator is rejected before any connection is
     * taken. All statements run in one transaction that is committed only after the rows are
     * inserted and the spatial index is rebuilt. The count is an int widened to long by the
     * callers.
     */
    private int uploadData(IFeatureIterator iterator, String schema, String tableName, boolean replaceData) {
        if (!iterator.hasNext()) {
            throw new SQLServerDataAccessException("Empty table");
        }

        // The definition uses the defaults from the two-argument overload: writable and volatile.
        JDBCNamedTableDefinition tableDefinition = createNamedTableDefinition(schema, tableName);
        boolean originalAutoCommitValue = true;
        Connection connection = obtainConnection();
        try {
            originalAutoCommitValue = connection.getAutoCommit();
            // Autocommit is switched off so that truncate, column changes, inserts and index
            // creation are committed together or rolled back together.
            connection.setAutoCommit(false);

            int featureCount;
            initTableCreator();
            // The first feature is consumed here to read the schema; it is handed to insert so it
            // is still uploaded.
            IFeature firstFeature = iterator.next();
            IFeatureMetadata featureMetadata = firstFeature.getMetadata();
            AttributeDefinitionCollection adc = featureMetadata.getAttributeDefinitions();
            PrimaryKeyMetadata primaryKeyMetadata = featureMetadata.getPrimaryKeyMetadata();
            // May be null when the features have no geometry; every spatial step below is skipped
            // in that case.
            IGeometryAttributeDefinition geometryAD = FeatureUtilities.getDefaultGeometryAttributeDefinition(adc);
            AttributeDefinitionCollection tableAdc;
            IDataSourceTable table = null;
            if (replaceData) {
                // Opened through the public openTable, so the lock is taken and the table is
                // cached; it serves only to read the existing metadata.
                table = openTable(tableDefinition);
                IJDBCTableMetadata tableMetadata = (IJDBCTableMetadata)table.getMetadata();
                // The incoming features must be compatible with the existing columns and primary
                // key before anything is deleted.
                validateMetadata(tableMetadata, featureMetadata);
                tableAdc = tableMetadata.getAttributeDefinitions();
                String entityName = m_filterToSQL.getEntityReferenceFromDescription(tableDefinition.getEntityDescription());
                // TRUNCATE removes every row but keeps the columns, so the same table receives the
                // new data.
                String deleteQuery = "TRUNCATE TABLE " + entityName;
                JDBCUtilities.executeUpdate(connection, deleteQuery);
                if (geometryAD != null) {
                    // The existing spatial index is looked up by the geometry column's name; a
                    // null result means there is none to drop.
                    JDBCIndex jdbcIndex = tableMetadata.getIndex(geometryAD.getName());
                    deleteSpatialIndex(jdbcIndex, entityName, connection);
                }
                // Existing string columns that are too narrow for the incoming attributes are
                // widened before any row is inserted.
                alterTable(tableAdc, featureMetadata.getAttributeDefinitions(), entityName, connection);
            } else {
                // For a new table the feature's own definitions double as the table definitions
                // when inserts are built.
                m_jdbcTableCreator.createTable(adc, primaryKeyMetadata, schema, tableName, connection);
                tableAdc = adc;
            }
            Envelope envelope = null;
            String geometryColumn = null;
            if (geometryAD != null) {
                geometryColumn = geometryAD.getName();
                // The envelope starts with the geometry's spatial info and is grown by every
                // non-null geometry inserted.
                envelope = new Envelope(0, 0, 0, 0, geometryAD.getSpatialInfo());
            }

            featureCount = insert(iterator, firstFeature, tableAdc, tableDefinition, envelope, geometryColumn, connection);

            if (geometryAD != null) {
                // A single point, or points on one horizontal or vertical line, leaves a zero
                // extent. The envelope is widened by expand(0.5, 0.5) so the spatial index gets
                // bounds with a real area.
                if (envelope.isEmpty() || envelope.getExtentX() == 0 || envelope.getExtentY() == 0) {
                    // Patch for empty envelope
                    envelope.expand(0.5, 0.5);
                }
                // The index bounds come from the data just inserted, unlike
                // createTableWithSpatialIndex, which passes null bounds.
                m_jdbcTableCreator.createSpatialIndex(geometryAD, schema, tableName, envelope.asDoubleRect(), connection);
            }

            connection.commit();
            if (replaceData) {
                // Only the replace path opened a table, so only there is it closed, and only after
                // the commit.
                table.close();
            }
            return featureCount;
        } catch (Exception ex) {
            try {
                // A failing rollback is ignored so that the original exception is the one
                // reported.
                connection.rollback();
            } catch (SQLException e) {
                // no op
            }
            // Runtime exceptions, including the validation errors, propagate unchanged; checked
            // ones are wrapped.
            if (ex instanceof RuntimeException) {
                throw (RuntimeException)ex;
            }
            throw new SQLServerDataAccessException(ex.getMessage(), ex);
        } finally {
            try {
                // The prior autocommit setting is restored before the connection is closed; if
                // reading it failed, true is restored.
                connection.setAutoCommit(originalAutoCommitValue);
            } catch (SQLException e) {
                // no op
            }
            DbUtils.closeQuietly(connection);
        }
    }

    /**
     * Builds one insert statement from the first feature's columns and reuses it for every
     * feature. The first feature is added to the batch before the loop and counted as one. The
     * batch is flushed each time the count reaches a multiple of 100. For 250 features batches run
     * at 100 and 200, and the final flush sends the remaining 50; for exactly 200 the loop's flush
     * at 200 is the last one.
     */
    private int insert(IFeatureIterator iterator, IFeature firstFeature, AttributeDefinitionCollection tableAdc, JDBCNamedTableDefinition tableDefinition, Envelope envelope, String geometryColumn, Connection connection)
            throws SQLException {
        IJDBCQueryBuilder insertQueryBuilder = tableDefinition.getQueryBuilder();
        IAttributeValueHandlerFactory attrValueHandlerFactory = getAttributeValueHandlerFactory();
        FilterToSQL filterToSQL = tableDefinition.getFilterToSQL();
        String entityName = filterToSQL.getEntityReferenceFromDescription(tableDefinition.getEntityDescription());
        IFeature featureToInsert = firstFeature;
        // When the key has read-only columns, every feature is viewed through the same mapping
        // that hides them, so those columns are left out of the insert.
        Optional<MappedFeatureMetadata> optionalMetadata = createMappedFeatureMetadata(firstFeature.getMetadata());
        if(optionalMetadata.isPresent()) {
            featureToInsert = new MappedFeature(optionalMetadata.get(), firstFeature);
        }
        AttributeDefinitionCollection featureAdc = featureToInsert.getMetadata().getAttributeDefinitions();
        // The column definitions for the insert are taken from the table, in the feature's
        // attribute order.
        AttributeDefinitionCollection adcForInsert = replaceWithTableAttributeDefinition(tableAdc, featureAdc);
        int featureCount = 0;
        // Entity name and column quoting come from the definition's translator, which is the same
        // one this source holds.
        String query = insertQueryBuilder.buildInsertQuery(adcForInsert, entityName, filterToSQL);
        try (PreparedStatement preparedStatement = JDBCUtilities.createPreparedStatement(connection, query)) {
            addBatch(featureToInsert, geometryColumn, envelope, attrValueHandlerFactory, preparedStatement, connection);
            featureCount++;
            while (iterator.hasNext()) {
                IFeature nextFeature = iterator.next();
                if(optionalMetadata.isPresent()) {
                    nextFeature = new MappedFeature(optionalMetadata.get(), nextFeature);
                }
                addBatch(nextFeature, geometryColumn, envelope, attrValueHandlerFactory, preparedStatement, connection);
                featureCount++;
                if (featureCount % 100 == 0) {
                    preparedStatement.executeBatch();
                }
            }
            if (featureCount % 100 != 0) {
                preparedStatement.executeBatch();
            }
        }
        return featureCount;
    }

    /**
     * Walks the feature's attributes in order and takes the table's definition of the same name
     * for each, so the insert uses the table's types. A geometry column is rebuilt from the
     * table's definition but with the feature's spatial info, keeping the table's nullability,
     * read-only flag, style and metadata.
     */
    private AttributeDefinitionCollection replaceWithTableAttributeDefinition(AttributeDefinitionCollection tableAdc, AttributeDefinitionCollection featureAdc) {
        List<IAttributeDefinition> insertAttDefs = new ArrayList<>(featureAdc.size());
        for (IAttributeDefinition featureAttDef : featureAdc) {
            IAttributeDefinition attributeDefinition;
            if (featureAttDef.getDataType() == AttributeType.FEATURE_GEOMETRY) {
                IGeometryAttributeDefinition gad = (IGeometryAttributeDefinition) tableAdc.get(featureAttDef.getName());
                attributeDefinition = AttributeDefinitionFactory.createFeatureGeometryAttributeDefinition(
                        gad.getName(),
                        ((IGeometryAttributeDefinition)featureAttDef).getSpatialInfo(),
                        gad.isNullable(),
                        gad.isReadOnly(),
                        gad.getDefaultStyle(),
                        gad.getDefaultStyleAttribute(),
                        gad.getDataSourceAttributeMetadata()
                );
            } else {
                attributeDefinition = tableAdc.get(featureAttDef.getName());
            }
            insertAttDefs.add(attributeDefinition);
        }
        return new AttributeDefinitionCollection(insertAttDefs);
    }

    /**
     * Returns a mapping only for a key that is not implicit and has at least one read-only
     * attribute. Names are compared in lower case. Example: key ID marked read-only, attributes
     * ID, NAME and GEOM: the select list becomes NAME and GEOM, so ID is dropped. A null key or a
     * key without read-only attributes returns empty.
     */
    private Optional<MappedFeatureMetadata> createMappedFeatureMetadata(IFeatureMetadata featureMetadata) {
        PrimaryKeyMetadata pkMetadata = featureMetadata.getPrimaryKeyMetadata();
        if(pkMetadata != null && pkMetadata.getKeyType() != KeyType.IMPLICIT) {
            List<IAttributeDefinition> attributes = pkMetadata.getAttributes();
            List<String> readOnlyAttributes = new ArrayList<>();
            for(IAttributeDefinition attributeDefinition : attributes) {
                if(attributeDefinition.isReadOnly()) {
                    readOnlyAttributes.add(attributeDefinition.getName().toLowerCase());
                }
            }
            if(readOnlyAttributes.isEmpty()) {
                return Optional.empty();
            }
            SelectList selectList = new SelectList();
            AttributeDefinitionCollection adc = featureMetadata.getAttributeDefinitions();
            for(IAttributeDefinition ad : adc.toList()) {
                if(!readOnlyAttributes.contains(ad.getName().toLowerCase())) {
                    selectList.add(ad.getName());
                }
            }
            RemoveAttributeDefinitionFilter filter = AttributeDefinitionFilterUtilities.createRemoveAttributeDefinitionFilter(selectList, adc, true);
            return Optional.of(new MappedFeatureMetadata(filter, featureMetadata));
        }
        return Optional.empty();
    }

    /**
     * The parameters are bound before addBatch records them, and the envelope is grown from the
     * same feature.
     */
    private void addBatch(IFeature feature, String geometryColumn, Envelope envelope, IAttributeValueHandlerFactory attributeValueHandlerFactory, PreparedStatement preparedStatement, Connection connection) throws SQLException {
        List<com.zalberio.midev.dp.sql.support.internal.BoundParameter> params = JDBCUtilities.getJDBCBoundParameters(feature, attributeValueHandlerFactory, false, null, null, null, false);
        JDBCUtilities.bindPreparedStatementParams(preparedStatement, params, connection);
        expandEnvelope(feature, geometryColumn, envelope);
        preparedStatement.addBatch();
    }

    private void expandEnvelope(IFeature feature, String geometryColumn, Envelope envelope) {
        // There is nothing to extend when no geometry column was found or when this feature's
        // geometry is null.
        if (geometryColumn != null) {
            if (!feature.isNull(geometryColumn)) {
                IFeatureGeometry featureGeometry = feature.getFeatureGeometry(geometryColumn);
                envelope.extend(featureGeometry.getEnvelope());
            }
        }
    }

    /**
     * The table creator is set up before a connection is taken. The table and its spatial index
     * are created in one transaction, and the index gets null bounds because no data exists yet.
     * Failures are logged, rolled back and wrapped in JDBCDataProviderRuntimeException.
     */
    private void createTableWithSpatialIndex(AttributeDefinitionCollection attributeDefinitions, PrimaryKeyMetadata primaryKeyMetadata, JDBCNamedTableDefinition jdbcTableDefinition) {
        initTableCreator();

        boolean originalAutoCommitValue = true;
        final Connection connection = obtainConnection();
        try {
            originalAutoCommitValue = connection.getAutoCommit();
            connection.setAutoCommit(false);
            final DataSourceEntityDescription entityDescription = jdbcTableDefinition.getEntityDescription();
            final String schema = entityDescription.getNamespace().getSchema();
            final String tableName = entityDescription.getEntityName();
            m_jdbcTableCreator.createTable(attributeDefinitions,  primaryKeyMetadata, schema, tableName, connection);
            IGeometryAttributeDefinition geometryAD = FeatureUtilities.getDefaultGeometryAttributeDefinition(attributeDefinitions);
            if (geometryAD != null) {
                m_jdbcTableCreator.createSpatialIndex(geometryAD, schema, tableName, null, connection);
            }
            connection.commit();
        } catch (Exception ex) {
            LOG.error(ex);
            try {
                connection.rollback();
            } catch (SQLException e) {
                // NO OP
            }
            throw new JDBCDataProviderRuntimeException(ex.getLocalizedMessage(), ex);
        } finally {
            try {
                connection.setAutoCommit(originalAutoCommitValue);
            } catch (SQLException e) {
                // NO OP
            }
            DbUtils.closeQuietly(connection);
        }
    }

    /**
     * Checks that features can be written into an existing table. An implicit feature key means
     * the table has extra key columns the features lack. Example: a table with 5 columns and an
     * implicit key of 1 attribute accepts features with 4 attributes. A table column may be
     * missing from the features only when it is one of those implicit key columns.
     */
    static void validateMetadata(IJDBCTableMetadata tableMetadata, IFeatureMetadata featureMetadata) {
        AttributeDefinitionCollection tableAdc = tableMetadata.getAttributeDefinitions();
        AttributeDefinitionCollection featureAdc = featureMetadata.getAttributeDefinitions();
        PrimaryKeyMetadata featurePKMetadata =  featureMetadata.getPrimaryKeyMetadata();
        validatePrimaryKeyMetadata(tableMetadata.getPrimaryKeyMetadata(), featurePKMetadata);
        AttributeDefinitionCollection implicitPKAttributes = null;
        if (featurePKMetadata != null && (featurePKMetadata.getKeyType() == KeyType.IMPLICIT)) {
            List<IAttributeDefinition> attributes = featurePKMetadata.getAttributes();
            implicitPKAttributes = new AttributeDefinitionCollection(attributes);
            if (tableAdc.size() - attributes.size() != featureAdc.size()) {
                throw new SQLServerDataAccessException("Difference in number of attributes");
            }
        } else if (tableAdc.size() != featureAdc.size()) {
            throw new SQLServerDataAccessException("Difference in number of attributes");
        }
        for (IAttributeDefinition tableAD : tableAdc) {
            IAttributeDefinition featureAD = featureAdc.get(tableAD.getName());
            if (featureAD == null) {
                if ((implicitPKAttributes == null) || (implicitPKAttributes.get(tableAD.getName()) == null)) {
                    throw new SQLServerDataAccessException("Attribute not found: " + tableAD.getName());
                }
                continue;
            }
            AttributeType tableAttributeType = tableAD.getDataType();
            final AttributeType featureAttributeType = featureAD.getDataType();
            validateAttributeType(tableAD, tableAttributeType, featureAttributeType);
            // A NOT NULL table column rejects nullable feature attributes; a nullable column
            // accepts either.
            if (!tableAD.isNullable() && featureAD.isNullable()) {
                throw new SQLServerDataAccessException("Nullable mismatch: name: "
                        + tableAD.getName()
                        + ", expected nullable: "
                        + tableAD.isNullable()
                );
            }
        }
    }

    /**
     * Equal types always pass. A STRING column accepts numeric, date and boolean values.
     * DBASE_DECIMAL and FLOAT values fit only a DOUBLE column, while STYLE and CHAR values fit
     * only a STRING column. For other numeric pairs only widening passes: DOUBLE takes any numeric
     * type, FLOAT and LONG_INTEGER take whole numbers, INTEGER takes SHORT_INTEGER and BYTE, and
     * SHORT_INTEGER takes BYTE. Example: an INTEGER value into a SHORT_INTEGER column falls
     * through to the mismatch error.
     */
    private static void validateAttributeType(IAttributeDefinition attributeDefinition, AttributeType tableAttributeType, AttributeType featureAttributeType) {
        if (tableAttributeType != featureAttributeType) {
            if (tableAttributeType == AttributeType.STRING) {
                if (featureAttributeType.isNumeric() || featureAttributeType.isDateType() || featureAttributeType == AttributeType.BOOLEAN) {
                    return;
                }
            }
            String message = "Attribute type mismatch: name: "
                    + attributeDefinition.getName()
                    + ", expected attribute type: "
                    + tableAttributeType;
            // This check runs before the numeric switch, so a FLOAT value bound for a LONG_INTEGER
            // column is rejected here.
            if (featureAttributeType == AttributeType.DBASE_DECIMAL || featureAttributeType == AttributeType.FLOAT) {
                if (tableAttributeType == AttributeType.DOUBLE) {
                    return;
                } else {
                    throw new SQLServerDataAccessException(message);
                }
            }
            if (featureAttributeType == AttributeType.STYLE || featureAttributeType == AttributeType.CHAR) {
                if (tableAttributeType == AttributeType.STRING) {
                    return;
                } else {
                    throw new SQLServerDataAccessException(message);
                }
            }
            if (featureAttributeType.isNumeric() && tableAttributeType.isNumeric()) {
                switch (tableAttributeType) {
                    case DOUBLE:
                        return;
                    case FLOAT:
                    case LONG_INTEGER:
                        if (featureAttributeType.isWholeNumber()) {
                            return;
                        }
                        break;
                    case INTEGER:
                        if (featureAttributeType == AttributeType.SHORT_INTEGER || featureAttributeType == AttributeType.BYTE) {
                            return;
                        }
                        break;
                    case SHORT_INTEGER:
                        if (featureAttributeType == AttributeType.BYTE) {
                            return;
                        }
                        break;
                    default:
                        break;
                }
            }
            throw new SQLServerDataAccessException(message);
        }
    }

    /**
     * A key present on only one side is tolerated only when that key's type is NONE. Otherwise
     * both keys need the same number of columns. Each table key column must appear by name in the
     * feature key with a compatible type and the same read-only flag.
     */
    private static void validatePrimaryKeyMetadata(PrimaryKeyMetadata tablePKMetadata, PrimaryKeyMetadata featurePKMetadata) {
        if (tablePKMetadata == null && featurePKMetadata == null) {
            return;
        }
        if (tablePKMetadata != null && featurePKMetadata == null) {
            // ignore missing primary key metadata if table has none
            if (tablePKMetadata.getKeyType() == KeyType.NONE) {
                return;
            }
            throw new SQLServerDataAccessException("Primary key metadata missing");
        }
        if (tablePKMetadata == null) {
            // ignore specified primary key metadata if empty
            if (featurePKMetadata.getKeyType() == KeyType.NONE) {
                return;
            }
            throw new SQLServerDataAccessException("Primary key metadata specified");
        }

        List<IAttributeDefinition> tableAds = tablePKMetadata.getAttributes();
        List<IAttributeDefinition> featureAds = featurePKMetadata.getAttributes();
        if (tableAds.size() != featureAds.size()) {
            throw new SQLServerDataAccessException("Number of primary key column(s) is different");
        }

        AttributeDefinitionCollection featureAdc = new AttributeDefinitionCollection(featureAds);
        for (IAttributeDefinition tableAD : tableAds) {
            IAttributeDefinition featureAD = featureAdc.get(tableAD.getName());
            if (featureAD == null) {
                throw new SQLServerDataAccessException("Primary key attribute not found: " + tableAD.getName());
            }

            validateAttributeType(tableAD, tableAD.getDataType(), featureAD.getDataType());

            if (tableAD.isReadOnly() != featureAD.isReadOnly()) {
                throw new SQLServerDataAccessException("Primary key attribute read-only mismatch: " + tableAD.getName());
            }
        }
    }

    private void deleteSpatialIndex(JDBCIndex jdbcIndex, String entityName, Connection connection) {
        if (jdbcIndex == null) {
            return;
        }
        // The index name is quoted by the translator and the entity name is already quoted; IF
        // EXISTS makes the drop a no-op when the index is gone.
        String query = "DROP INDEX IF EXISTS " + m_filterToSQL.quoteIdentifier(jdbcIndex.getIndexName()) + " ON " + entityName;
        JDBCUtilities.executeUpdate(connection, query);
    }

    private void initTableCreator() {
        // Created once and then reused by later uploads and table creations on this source.
        if (m_jdbcTableCreator == null) {
            m_jdbcTableCreator = new JDBCTableCreator(m_filterToSQL, m_queryBuilder);
        }
    }

    /**
     * Collects, for each bounded STRING column, the width the incoming data needs. Example: an
     * NVARCHAR(50) column with a string attribute of width 80 grows to 80, while width 30 leaves
     * it unchanged. A DOUBLE attribute into an NVARCHAR(100) column asks for 512, and a
     * whole-number attribute asks for 128.
     */
    private void alterTable(AttributeDefinitionCollection tableAdc, AttributeDefinitionCollection featureAdc, String entityName, Connection connection) {
        // Maps a column name to its new NVARCHAR width. A width of -1 means MAX, and a MAX column
        // is never altered.
        Map<String, Integer> columnWidthMap = new HashMap<>();
        for (IAttributeDefinition featureAttDef : featureAdc) {
            // Attributes are looked up by the feature's names, which validateMetadata has already
            // matched against the table.
            IAttributeDefinition tableAttDef = tableAdc.get(featureAttDef.getName());
            if (tableAttDef.getDataType() == AttributeType.STRING && tableAttDef.getWidth() != -1) {
                if (featureAttDef.getDataType() == AttributeType.STRING) {
                    if (featureAttDef.getWidth() == tableAttDef.getWidth()) {
                        continue;
                    }

                    int featureAttDefWidth = featureAttDef.getWidth();
                    int tableAttDefWidth = tableAttDef.getWidth();
                    if (featureAttDefWidth == -1 || featureAttDefWidth > tableAttDefWidth) {
                        columnWidthMap.put(tableAttDef.getName(), featureAttDefWidth);
                    }
                } else {
                    int tableAttDefWidth = tableAttDef.getWidth();
                    // Non-string values get a fixed width: 512 for real numbers and 128 for all
                    // others.
                    int featureAttDefWidth = featureAttDef.getDataType().isRealNumber() ? 512 : 128;
                    if (featureAttDefWidth > tableAttDefWidth) {
                        columnWidthMap.put(tableAttDef.getName(), featureAttDefWidth);
                    }
                }
            }
        }
        alterTable(columnWidthMap, entityName, connection);
    }

    private void alterTable(Map<String, Integer> columnWidthMap, String entityName, Connection connection) {
        // With nothing to widen, no statement is issued.
        if (MapUtils.isEmpty(columnWidthMap)) {
            return;
        }

        String alterQuery = "ALTER TABLE {0} ALTER COLUMN {1} NVARCHAR({2})";
        for (Map.Entry<String, Integer> entry : columnWidthMap.entrySet()) {
            String columnName = m_filterToSQL.quoteIdentifier(entry.getKey());
            // The width is turned into a string here because MessageFormat would otherwise format
            // the number with grouping separators; with an English locale, 4000 would come out as
            // 4,000.
            String columnWidth = entry.getValue() == -1 ? "MAX" : String.valueOf(entry.getValue());
            String candidateAlterQuery = MessageFormat.format(alterQuery, entityName, columnName, columnWidth);
            // One ALTER statement runs per column, in the map's iteration order, on the upload's
            // transaction.
            JDBCUtilities.executeUpdate(connection, candidateAlterQuery);
        }
    }
}

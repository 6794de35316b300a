package com.zalberio.midev.dp.jdbc.sqlserver;

import com.zalberio.midev.cache.ICacheable;
import com.zalberio.midev.data.CursorProperties;
import com.zalberio.midev.data.DataAccessException;
import com.zalberio.midev.data.DataSourceEntityDescription;
import com.zalberio.midev.data.DataSourceTableListenerSupport;
import com.zalberio.midev.data.ICursor;
import com.zalberio.midev.data.IDataSourceTableListener;
import com.zalberio.midev.data.IDeleteableDataSourceTable;
import com.zalberio.midev.data.IUpdateableDataSourceTable;
import com.zalberio.midev.data.LegendMetadata;
import com.zalberio.midev.dp.common.ColumnHint;
import com.zalberio.midev.dp.jdbc.IJDBCDataSource;
import com.zalberio.midev.dp.jdbc.IJDBCTable;
import com.zalberio.midev.dp.jdbc.IJDBCTableDefinition;
import com.zalberio.midev.dp.jdbc.IJDBCTableMetadata;
import com.zalberio.midev.dp.jdbc.JDBCNamedQueryTableDefinition;
import com.zalberio.midev.dp.jdbc.JDBCNamedTableDefinition;
import com.zalberio.midev.dp.jdbc.JDBCNearestFilterHelper;
import com.zalberio.midev.dp.jdbc.JDBCTable;
import com.zalberio.midev.dp.jdbc.utils.JdbcDataAccessUtilities;
import com.zalberio.midev.feature.AttributeType;
import com.zalberio.midev.feature.IFeature;
import com.zalberio.midev.feature.IFeatureCollection;
import com.zalberio.midev.feature.IFeatureIterator;
import com.zalberio.midev.feature.IKey;
import com.zalberio.midev.geometry.Envelope;
import com.zalberio.midev.language.IDelete;
import com.zalberio.midev.language.ISearch;
import com.zalberio.midev.language.IUpdate;
import com.zalberio.midev.language.aggregation.AggregatingSearch;
import com.zalberio.midev.language.filter.FilterSearch;
import com.zalberio.midev.logging.Logger;
import com.zalberio.midev.logging.LoggerFactory;
import com.zalberio.midev.metadata.Metadata;
import com.zalberio.midev.util.LegendMetadataKey;
import com.zalberio.midev.util.MbrCursor;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.AbstractMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.dbutils.DbUtils;

/**
 * A SQL Server implementation of a data source table.
 *
 */
public final class SQLServerTable implements IJDBCTable, ICacheable, IUpdateableDataSourceTable,
    IDeleteableDataSourceTable {

  private static final Logger LOG = LoggerFactory.getLogger(SQLServerTable.class);

  private final JDBCTable m_jdbcTable;
  private final DataSourceTableListenerSupport m_eventSupport;

  private String m_tableTimestamp = null;
  private Map.Entry<LegendMetadataKey, LegendMetadata> m_legendMetadata;
  private boolean m_isDefaultCoordSysUsed = false;
  private final ColumnHint m_geomColumnHint;

  /**
   * Constructed from JDBCTable
   * @param jdbcTable the given table.
   */
  public SQLServerTable(final JDBCTable jdbcTable) {

    m_jdbcTable = jdbcTable;
    m_eventSupport = new DataSourceTableListenerSupport(LOG.getBaseLogger());

    // The timestamp is captured at construction only for named tables; it is the baseline
    // isModified compares against. SQL failures are rethrown as DataAccessException with only the
    // message.
    if (m_jdbcTable.getDefinition() instanceof JDBCNamedTableDefinition) {
      try (Connection conn = m_jdbcTable.getDataSource().obtainConnection()) {
        final JDBCNamedTableDefinition tableDefinition = (JDBCNamedTableDefinition) m_jdbcTable.getDefinition();
        final DataSourceEntityDescription entity = tableDefinition.getEntityDescription();
        m_tableTimestamp = JdbcDataAccessUtilities.getDBTimestamp(conn, SQLServerQueries
            .getTimestampQuery(entity.getNamespace().getSchema(), entity.getEntityName()));
      } catch (final SQLException e) {
        throw new DataAccessException(e.getMessage());
      }
    }

    // The first geometry column hint found is used; null when the table has no geometry column.
    m_geomColumnHint = jdbcTable.getMetadata().getColumnHints().stream()
        .filter(columnHint -> columnHint.getAttributeType() == AttributeType.FEATURE_GEOMETRY).findAny().orElse(null);

    if (m_geomColumnHint != null) {
      // Missing "isDefaultCoordSys" metadata leaves the flag false; any value other than "true"
      // (case-insensitive) also gives false.
      final Metadata isDefaultCoordSysUsedMetadata = m_geomColumnHint.getMetadata().get(SQLServerDataProviderUtilities.IS_DEFAULT_COORD_SYS_USED);
      if (isDefaultCoordSysUsedMetadata!=null) {
        m_isDefaultCoordSysUsed = Boolean.parseBoolean(isDefaultCoordSysUsedMetadata.getValue());
      }
    }
  }

  /**
   * Returns a cursor over a set of features defined by search
   * @param search The search that defines which features are returned
   */
  @Override
  public ICursor search(final ISearch search) {

    return search(search, null);
  }

  /**
   * Returns a cursor over a set of features defined by search
   * @param search the search that defines which features are returned.
   * @param cursorProperties cursor properties
   * @return a cursor over a set of features defines by search.
   */
  @Override
  public ICursor search(final ISearch search, final Map<CursorProperties, Object> cursorProperties) {

    // Nearest-style searches are resolved by the helper; everything else is a plain cursor from
    // the JDBC table.
    final ICursor cursor = JDBCNearestFilterHelper.resolveNearestSearch(search, m_jdbcTable,
        cursorProperties, new JDBCTable.JDBCResultSetCursorFactory(), true);

    if (search instanceof AggregatingSearch) {
      final AggregatingSearch aggregateSearch = (AggregatingSearch) search;

      // Aggregating searches that ask for an MBR get a wrapping cursor that supplies it.
      if (JdbcDataAccessUtilities.hasMBR(aggregateSearch)) {
        return new MbrCursor(cursor, aggregateSearch);
      }
    }
    return cursor;
  }

  /**
   * Provides LegendMetadata of this cursor for the given parameters using the SQL Server Data Provider's own Legend Provider.
   * @param descriptionColumn enum or text column name
   * @param view if not null then only metadata within the view are processed.
   * @return metadata for generating the legend
   */
  public LegendMetadata getLegendMetadata(final String descriptionColumn, final Envelope view) {

    // The cache holds one entry; a different column or view replaces it.
    final LegendMetadataKey key = new LegendMetadataKey(descriptionColumn, view);

    // Cached legend metadata is reused only for an equal key while the table reports no
    // modification; isModified may query the database.
    if (JdbcDataAccessUtilities.contains(key, m_legendMetadata) && !isModified()) {
      return m_legendMetadata.getValue();
    }
    final LegendMetadata legendMetadata = SQLServerLegendProvider.getLegendMetadata(this,
        descriptionColumn, view);
    m_legendMetadata = new AbstractMap.SimpleEntry<>(key, legendMetadata);

    return legendMetadata;
  }

  /**
   * Indicates whether this table is a transient table.
   * @return true if this IDataSourceTable is transient, false if not.
   */
  @Override
  public boolean isTransient() {

    return m_jdbcTable.isTransient();
  }

  /**
   * Indicates whether this table is a read-only table.
   * @return true if this IDataSourceTable is read-only, false if not.
   */
  @Override
  public boolean isReadOnly() {

    return m_jdbcTable.isReadOnly();
  }

  /**
   * Returns an iterator over elements of type T.
   * @return an Iterator
   */
  @Override
  public IFeatureIterator iterator() {

    return search(FilterSearch.searchALL());
  }

  /**
   * Adds feature to table
   * @param feature to be added to table
   */
  @Override
  public void add(final IFeature feature) {

    insert(feature);
  }

  /**
   * Adds featureCollection to table
   * @param iFeatureCollection to be added to table
   */
  @Override
  public void addAll(final IFeatureCollection iFeatureCollection) {

    insert(iFeatureCollection);
  }

  /**
   * Removes feature from table
   * @param feature to be removed
   */
  @Override
  public void remove(final IFeature feature) {

    m_jdbcTable.remove(feature);
  }

  /**
   * Removes features in given feature collection from table
   * @param features to be removed from this table
   */
  @Override
  public void removeAll(final IFeatureCollection features) {

    m_jdbcTable.removeAll(features);
  }

  /**
   * Removes all the elements from this collection
   */
  @Override
  public void clear() {

    m_jdbcTable.clear();
  }

  /**
   * Get the definition of the JDBCTable
   * @return the definition of the JDBCTable
   */
  @Override
  public IJDBCTableDefinition getDefinition() {

    return m_jdbcTable.getDefinition();
  }

  /**
   * Get the MapInfo data source that created this table.
   * @return the data source that created this table.
   */
  @Override
  public IJDBCDataSource getDataSource() {

    return m_jdbcTable.getDataSource();
  }

  @Override
  public IJDBCTableMetadata getMetadata() {

    return m_jdbcTable.getMetadata();
  }

  /**
   * Close this resource, relinquishing any underlying resources.
   * This method is invoked automatically on objects managed by the try-with-resources statement.
   */
  @Override
  public void close() {
    // Listeners are notified and released before the wrapped table is closed.
    m_eventSupport.close(this);
    m_jdbcTable.close();
  }

  @Override
  public boolean isClosed() {
    return m_jdbcTable.isClosed();
  }

  @Override
  public void add(final IDataSourceTableListener listener) {

    m_eventSupport.add(listener);
  }

  @Override
  public void remove(final IDataSourceTableListener listener) {

    m_eventSupport.remove(listener);
  }

  /**
   * Insert a feature into the table
   * @param feature to be inserted into table
   * @return the generated key
   */
  @Override
  public IKey insert(final IFeature feature) {

    return m_jdbcTable.insert(feature);
  }

  /**
   * Insert a features to be inserted into this table.
   * @param featureCollection to be inserted into table
   * @return the generated keys of the features which were inserted
   */
  @Override
  public List<IKey> insert(final IFeatureCollection featureCollection) {

    return m_jdbcTable.insert(featureCollection);
  }

  /**
   * Insert a features to be inserted into this table.
   * Insert the features using batches of the provided size
   * @param featureCollection to be inserted into table
   * @param commitInterval maximum size of the batch used to insert the features.
   * @return the generated keys of the features which were inserted
   */
  @Override
  public List<IKey> insert(final IFeatureCollection featureCollection, final int commitInterval) {

    return m_jdbcTable.insert(featureCollection, commitInterval);
  }

  /**
   * This interface is used to represent search operations which result in the update of rows in a table.
   * The filter association has the meaning of a where clause and the expressions combine to define how the
   * columns associated with those expressions are modified.
   */
  @Override
  public int update(final IUpdate update) {

    return m_jdbcTable.update(update);
  }

  @Override
  public boolean isModified() {

    // A table created with the default coordinate system counts as modified once its column SRID
    // is no longer 0.
    if (m_isDefaultCoordSysUsed) {
      final boolean isDefaultCoordSysUsed = checkTableCoordinate();
      if (!isDefaultCoordSysUsed) {
        return true;
      }
    }

    // Non-volatile definitions are never treated as modified beyond the SRID check above.
    if (!JdbcDataAccessUtilities.isVolatile(getDefinition())) {
      return false;
    }

    // Named queries have no single table timestamp, so they always report modified.
    if (m_jdbcTable.getDefinition() instanceof JDBCNamedQueryTableDefinition) {
      return true;
    }

    // Any other volatile definition is cast to a named table; another definition type would throw
    // ClassCastException.
    final JDBCNamedTableDefinition tableDefinition = (JDBCNamedTableDefinition) m_jdbcTable.getDefinition();
    final DataSourceEntityDescription entity = tableDefinition.getEntityDescription();

    String currentTimeStamp = null;
    // The connection is closed in finally whether or not the timestamp query fails.
    final Connection connection = getDataSource().obtainConnection();
    try {
      currentTimeStamp = JdbcDataAccessUtilities.getDBTimestamp(connection, SQLServerQueries
          .getTimestampQuery(entity.getNamespace().getSchema(), entity.getEntityName()));
    } catch (final Exception ex) {
      throw new SQLServerDataAccessException(ex.getMessage(), ex);
    }
    finally {
      DbUtils.closeQuietly(connection);
    }
    // A null timestamp, or one differing from the construction baseline, means modified; the
    // baseline is never refreshed here.
    return currentTimeStamp == null || !currentTimeStamp.equals(m_tableTimestamp);
  }

  private boolean checkTableCoordinate() {

    boolean isDefaultTableCoordinate = false;
    // Called only when the flag is set, which requires a geometry hint, so m_geomColumnHint is
    // non-null here.
    final JDBCNamedTableDefinition tableDefinition = (JDBCNamedTableDefinition) m_jdbcTable.getDefinition();
    final DataSourceEntityDescription entity = tableDefinition.getEntityDescription();

    int tableSRID;
    final Connection connection = getDataSource().obtainConnection();

    try {
      tableSRID = SQLServerDataProviderUtilities
          .getEPSGCodeForSpatialColumn(connection, m_geomColumnHint.getName(), entity.getEntityName(),
              entity.getNamespace().getSchema());
      // An SRID of 0 is read as the default coordinate system still being in use.
      if (tableSRID == 0) {
        isDefaultTableCoordinate = true;
      }
    } catch (final Exception ex) {
      throw new SQLServerDataAccessException(ex.getMessage(), ex);
    }
    finally {
      DbUtils.closeQuietly(connection);
    }
    return isDefaultTableCoordinate;
  }

  /**
   * Deletes the rows of this table selected by the given delete operation.
   */
  @Override
  public int delete(final IDelete delete) {

    return m_jdbcTable.delete(delete);
  }
}

// Stand-in for the host framework: runs SQL, binds parameters and runs searches over several
// tables of one data source.
package com.zalberio.midev.dp.jdbc.core;

import com.zalberio.midev.data.CursorProperties;
import com.zalberio.midev.data.ICursor;
import com.zalberio.midev.data.IDataSourceTable;
import com.zalberio.midev.data.ITable;
import com.zalberio.midev.data.ITableMetadata;
import com.zalberio.midev.dp.jdbc.IAggregationExecutor;
import com.zalberio.midev.dp.jdbc.IFilterExecutor;
import com.zalberio.midev.dp.jdbc.IJDBCDataSource;
import com.zalberio.midev.dp.jdbc.IJDBCTableDefinition;
import com.zalberio.midev.dp.jdbc.JDBCDataProviderRuntimeException;
import com.zalberio.midev.dp.jdbc.JDBCTable;
import com.zalberio.midev.dp.jdbc.JDBCTableMetadata;
import com.zalberio.midev.dp.sql.support.internal.BoundParameter;
import com.zalberio.midev.dp.sql.support.internal.SQLFragment;
import com.zalberio.midev.feature.IAttributeDefinition;
import com.zalberio.midev.feature.IFeature;
import com.zalberio.midev.feature.IGeometryAttributeDefinition;
import com.zalberio.midev.feature.impl.AttributeDefinitionFactory;
import com.zalberio.midev.feature.util.AttributeDefinitionCollection;
import com.zalberio.midev.geometry.GeometryUtilities;
import com.zalberio.midev.geometry.IFeatureGeometry;
import com.zalberio.midev.language.ISearch;
import com.zalberio.midev.language.aggregation.AggregatingSearch;
import com.zalberio.midev.language.filter.FilterSearch;
import com.zalberio.midev.language.misql.TableSpecificationList;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class JDBCUtilities {
    private JDBCUtilities() {
    }

    /** Runs a query; the statement closes with the returned result set. */
    public static ResultSet executeSelect(Connection connection, String sql, List<?> parameters, boolean scrollable) {
        List<BoundParameter> bound = new ArrayList<>();
        if (parameters != null) {
            parameters.forEach(p -> bound.add(p instanceof BoundParameter ? (BoundParameter) p : new BoundParameter(p)));
        }
        return executeSelect(connection, new SQLFragment<>(sql, bound), scrollable);
    }

    public static ResultSet executeSelect(Connection connection, SQLFragment<BoundParameter> query, boolean scrollable) {
        try {
            PreparedStatement statement = scrollable
                    ? connection.prepareStatement(query.getSQL(), ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)
                    : connection.prepareStatement(query.getSQL());
            bindPreparedStatementParams(statement, query.getParameters(), connection);
            statement.closeOnCompletion();
            return statement.executeQuery();
        } catch (SQLException e) {
            throw new JDBCDataProviderRuntimeException(e.getMessage() + " [" + query.getSQL() + "]", e);
        }
    }

    public static int executeUpdate(Connection connection, String sql) {
        return executeUpdate(connection, new SQLFragment<>(sql, List.of()));
    }

    public static int executeUpdate(Connection connection, SQLFragment<BoundParameter> sql) {
        try (PreparedStatement statement = connection.prepareStatement(sql.getSQL())) {
            bindPreparedStatementParams(statement, sql.getParameters(), connection);
            return statement.executeUpdate();
        } catch (SQLException e) {
            throw new JDBCDataProviderRuntimeException(e.getMessage() + " [" + sql.getSQL() + "]", e);
        }
    }

    public static PreparedStatement createPreparedStatement(Connection connection, String sql) throws SQLException {
        return connection.prepareStatement(sql);
    }

    /**
     * The values of the feature's attributes to bind, in its attribute order, between leading and
     * trailing parameters. With target definitions, read-only ones may be skipped and geometries
     * converted into the target's coordinate system.
     */
    public static List<BoundParameter> getJDBCBoundParameters(IFeature feature, IAttributeValueHandlerFactory handlers, boolean skipReadOnly,
            AttributeDefinitionCollection targets, List<BoundParameter> leading, List<BoundParameter> trailing, boolean convertGeometries) {
        List<BoundParameter> parameters = new ArrayList<>();
        if (leading != null) {
            parameters.addAll(leading);
        }
        for (IAttributeDefinition ad : feature.getMetadata().getAttributeDefinitions()) {
            IAttributeDefinition target = targets == null ? ad : targets.get(ad.getName());
            if (target == null || (skipReadOnly && target.isReadOnly())) {
                continue;
            }
            Object value = feature.getValue(ad.getName());
            parameters.add(convertGeometries ? toBoundParameter(handlers, target, value) : new BoundParameter(handlers.toJDBCValue(target, value)));
        }
        if (trailing != null) {
            parameters.addAll(trailing);
        }
        return parameters;
    }

    /** The value to bind for the attribute, a geometry first converted into the attribute's coordinate system. */
    public static BoundParameter toBoundParameter(IAttributeValueHandlerFactory handlers, IAttributeDefinition target, Object value) {
        if (value instanceof IFeatureGeometry) {
            value = GeometryUtilities.convertIfNecessary((IFeatureGeometry) value, ((IGeometryAttributeDefinition) target).getSpatialInfo().getCoordSys());
        }
        return new BoundParameter(handlers.toJDBCValue(target, value));
    }

    public static void bindPreparedStatementParams(PreparedStatement statement, List<BoundParameter> parameters, Connection connection) throws SQLException {
        for (int i = 0; i < parameters.size(); i++) {
            statement.setObject(i + 1, parameters.get(i).getValue());
        }
    }

    /** True when all tables are JDBC tables of one data source. */
    public static boolean supportsJoinSearch(List<IDataSourceTable> tables) {
        return !tables.isEmpty() && tables.stream().allMatch(t -> t.getDefinition() instanceof IJDBCTableDefinition
                && t.getDataSource() == tables.get(0).getDataSource());
    }

    /**
     * Searches several tables of one data source together; the search names each attribute as
     * "alias.attribute", the aliases being the table specifications in the order of the tables.
     */
    public static ICursor executeSearch(ISearch search, TableSpecificationList tableSpecifications, Map<CursorProperties, Object> cursorProperties,
            List<ITable> tables, IAggregationExecutor aggregationExecutor, IFilterExecutor filterExecutor, Connection connection, IJDBCDataSource dataSource) {
        Map<IJDBCTableDefinition, String> tableDefinitions = new LinkedHashMap<>();
        List<IAttributeDefinition> attributes = new ArrayList<>();
        for (int i = 0; i < tables.size(); i++) {
            IDataSourceTable table = (IDataSourceTable) tables.get(i);
            String alias = tableSpecifications.get(i);
            tableDefinitions.put((IJDBCTableDefinition) table.getDefinition(), alias);
            for (IAttributeDefinition ad : table.getMetadata().getAttributeDefinitions()) {
                String name = alias + '.' + ad.getName();
                attributes.add(ad instanceof IGeometryAttributeDefinition
                        ? AttributeDefinitionFactory.createFeatureGeometryAttributeDefinition(name, ((IGeometryAttributeDefinition) ad).getSpatialInfo(), ad.isNullable(),
                                true, null, null, ad.getDataSourceAttributeMetadata())
                        : AttributeDefinitionFactory.createAttributeDefinition(name, ad.getDataType(), ad.getWidth(), ad.isNullable(), true, ad.getDataSourceAttributeMetadata()));
            }
        }
        JDBCTableMetadata metadata = new JDBCTableMetadata(new AttributeDefinitionCollection(attributes), null, List.of());
        ResultSet resultSet = execute(search, tableDefinitions, metadata, aggregationExecutor, filterExecutor, connection, cursorProperties);
        return new JDBCTable.JDBCResultSetCursorFactory().create(resultSet, metadata, dataSource.getAttributeValueHandlerFactory(), connection);
    }

    /** Runs an aggregating search through the aggregation executor, any other through the filter executor. */
    public static ResultSet execute(ISearch search, Map<IJDBCTableDefinition, String> tableDefinitions, ITableMetadata metadata,
            IAggregationExecutor aggregationExecutor, IFilterExecutor filterExecutor, Connection connection, Map<CursorProperties, Object> cursorProperties) {
        if (search instanceof AggregatingSearch) {
            return aggregationExecutor.execute(connection, tableDefinitions, metadata, (AggregatingSearch) search, cursorProperties);
        }
        FilterSearch filterSearch = (FilterSearch) search;
        return filterExecutor.execute(connection, tableDefinitions, metadata, filterSearch.getSelectList(), filterSearch.getFilter(),
                filterSearch.getOrderBy(), filterSearch.getDirection(), cursorProperties, filterSearch.getLimit(), filterSearch.getOffset());
    }

    /** The tables, each with its alias, comma separated. */
    public static String buildFromClause(Map<IJDBCTableDefinition, String> tableDefinitions) {
        List<String> tables = new ArrayList<>();
        tableDefinitions.forEach((definition, alias) -> tables.add(definition.getFromReference() + (alias == null ? "" : " AS " + alias)));
        return String.join(", ", tables);
    }
}

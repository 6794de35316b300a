/*
 * Builds one FilterCapabilities object when the class loads and returns that same instance on
 * every call, including the calls the query-table provider delegates here.
 */
package com.zalberio.midev.dp.jdbc.sqlserver;

import com.zalberio.midev.dp.jdbc.ILanguageCapabilitiesProvider;
import com.zalberio.midev.language.filter.DistanceFilterType;
import com.zalberio.midev.language.filter.FilterCapabilities;
import com.zalberio.midev.language.filter.GeometryOperator;

/**
 * The filters a SQL Server table runs: every spatial relation that SQLServerFilterToSQL renders and
 * every distance filter type.
 */
final class SQLServerLanguageCapabilitiesProvider implements ILanguageCapabilitiesProvider {

    private static final SQLServerLanguageCapabilitiesProvider INSTANCE = new SQLServerLanguageCapabilitiesProvider();

    /**
     * values() takes each constant of both enums, so a constant added to either is advertised at
     * once. SQLServerFilterToSQL would then render a new operator by name and a new distance type
     * as an intersects test.
     */
    private static final FilterCapabilities CAPABILITIES = new FilterCapabilities.Builder()
            .setGeometryOperators(GeometryOperator.values())
            .setDistanceFilterTypes(DistanceFilterType.values())
            .build();

    private SQLServerLanguageCapabilitiesProvider() {
    }

    static SQLServerLanguageCapabilitiesProvider getInstance() {
        return INSTANCE;
    }

    @Override
    public FilterCapabilities getFilterCapabilities() {
        return CAPABILITIES;
    }
}

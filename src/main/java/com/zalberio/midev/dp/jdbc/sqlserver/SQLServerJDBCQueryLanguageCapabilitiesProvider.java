/*
 * Gives query tables the filter capabilities of named tables by delegating to
 * SQLServerLanguageCapabilitiesProvider, so a change there applies here as well.
 */
package com.zalberio.midev.dp.jdbc.sqlserver;

import com.zalberio.midev.dp.jdbc.ILanguageCapabilitiesProvider;
import com.zalberio.midev.language.filter.FilterCapabilities;

/**
 * The filters a SQL Server query table runs: the same as a named table's.
 */
final class SQLServerJDBCQueryLanguageCapabilitiesProvider implements ILanguageCapabilitiesProvider {

    private static final SQLServerJDBCQueryLanguageCapabilitiesProvider INSTANCE = new SQLServerJDBCQueryLanguageCapabilitiesProvider();

    private SQLServerJDBCQueryLanguageCapabilitiesProvider() {
    }

    static SQLServerJDBCQueryLanguageCapabilitiesProvider getInstance() {
        return INSTANCE;
    }

    @Override
    public FilterCapabilities getFilterCapabilities() {
        // No copy is made: the caller gets the shared object built once in the other provider.
        return SQLServerLanguageCapabilitiesProvider.getInstance().getFilterCapabilities();
    }
}

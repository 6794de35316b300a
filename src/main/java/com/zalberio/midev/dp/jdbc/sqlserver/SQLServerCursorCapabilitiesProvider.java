/*
 * Offers page info as the only cursor property SQL Server tables accept, through one shared
 * instance reached by getInstance.
 */
package com.zalberio.midev.dp.jdbc.sqlserver;

import com.zalberio.midev.data.CursorProperties;
import com.zalberio.midev.dp.jdbc.ICursorCapabilitiesProvider;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * The cursor properties a SQL Server table takes: page info, served by SQLServerPaginationQueryBuilder.
 */
final class SQLServerCursorCapabilitiesProvider implements ICursorCapabilitiesProvider {

    private static final SQLServerCursorCapabilitiesProvider INSTANCE = new SQLServerCursorCapabilitiesProvider();

    private SQLServerCursorCapabilitiesProvider() {
    }

    static SQLServerCursorCapabilitiesProvider getInstance() {
        return INSTANCE;
    }

    @Override
    public Set<CursorProperties> getCursorCapabilities() {
        // A new unmodifiable view is built on each call, so no caller can add properties to the
        // set or share its EnumSet with another caller.
        return Collections.unmodifiableSet(EnumSet.of(CursorProperties.PAGE_INFO));
    }
}

// Stand-in for the host framework: the cursor properties a database's tables take.
package com.zalberio.midev.dp.jdbc;

import com.zalberio.midev.data.CursorProperties;

import java.util.Set;

public interface ICursorCapabilitiesProvider {
    Set<CursorProperties> getCursorCapabilities();
}

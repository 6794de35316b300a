// Stand-in for the host framework: the filters a database's tables can run.
package com.zalberio.midev.dp.jdbc;

import com.zalberio.midev.language.filter.FilterCapabilities;

public interface ILanguageCapabilitiesProvider {
    FilterCapabilities getFilterCapabilities();
}

// Stand-in for the host framework: a failure of a JDBC data provider.
package com.zalberio.midev.dp.jdbc;

import com.zalberio.midev.data.DataAccessException;

public class JDBCDataProviderRuntimeException extends DataAccessException {
    public JDBCDataProviderRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }
}

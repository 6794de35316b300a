package com.zalberio.midev.dp.jdbc.sqlserver;

import com.zalberio.midev.data.DataAccessException;

/**
 * A failure of the SQL Server data provider. A message key stays a key, followed by its arguments.
 */
public class SQLServerDataAccessException extends DataAccessException {

    public SQLServerDataAccessException(final String message) {
        super(message);
    }

    public SQLServerDataAccessException(final String message, final Throwable cause) {
        super(message, cause);
    }

    /**
     * A call with one String, or with a String and a Throwable, resolves to the constructors
     * above, not to this varargs one.
     */
    public SQLServerDataAccessException(final String key, final Object... arguments) {
        super(key, arguments);
    }
}

// Stand-in for the host framework: the data access failure. A message key stays a key: the
// message is the key followed by its arguments.
package com.zalberio.midev.data;

import java.util.Arrays;

public class DataAccessException extends RuntimeException {
    public DataAccessException(String message) {
        super(message);
    }

    public DataAccessException(String message, Throwable cause) {
        super(message, cause);
    }

    public DataAccessException(String key, Object... arguments) {
        super(key + " " + Arrays.toString(arguments));
    }
}

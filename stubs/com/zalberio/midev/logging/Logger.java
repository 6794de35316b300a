// Stand-in for the host framework: a logger over java.util.logging.
package com.zalberio.midev.logging;

import java.util.logging.Level;

public final class Logger {
    private final java.util.logging.Logger m_logger;

    Logger(java.util.logging.Logger logger) {
        m_logger = logger;
    }

    public java.util.logging.Logger getBaseLogger() {
        return m_logger;
    }

    public void error(Throwable t) {
        m_logger.log(Level.SEVERE, t.getMessage(), t);
    }

    public void debug(String message) {
        m_logger.fine(message);
    }
}

// Stand-in for the host framework: quotes identifiers with the database's quote string (or the
// one the data source definition gives), doubling quotes inside.
package com.zalberio.midev.dp.jdbc.core;

import com.zalberio.midev.dbms.jdbc.JDBCConnectionProperties;
import com.zalberio.midev.dp.sql.support.internal.ISyntaxSupport;

public final class SyntaxSupport implements ISyntaxSupport {
    private final String m_quote;

    public SyntaxSupport(JDBCConnectionProperties connectionProperties, String syntaxDefinition) {
        m_quote = syntaxDefinition != null ? syntaxDefinition : connectionProperties.getIdentifierQuoteString().trim();
    }

    public String quoteIdentifier(String identifier) {
        return m_quote + identifier.replace(m_quote, m_quote + m_quote) + m_quote;
    }
}

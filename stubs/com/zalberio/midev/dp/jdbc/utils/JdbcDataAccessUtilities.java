// Stand-in for the host framework: small JDBC helpers of the data providers.
package com.zalberio.midev.dp.jdbc.utils;

import com.zalberio.midev.data.ITableDefinition;
import com.zalberio.midev.dp.jdbc.IJDBCTableDefinition;
import com.zalberio.midev.feature.IAttributeDefinition;
import com.zalberio.midev.language.aggregation.AggregatingSearch;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public final class JdbcDataAccessUtilities {
    private static final Pattern ALIAS = Pattern.compile("(?is).*\\sAS\\s+(\\S+)\\s*");
    private static final Pattern DIRECTION = Pattern.compile("(?is)(.*?)\\s+(ASC|DESC)\\s*");

    private JdbcDataAccessUtilities() {
    }

    /** True when the query returns a row. */
    public static boolean isView(Connection connection, String query) throws SQLException {
        try (Statement statement = connection.createStatement(); ResultSet rs = statement.executeQuery(query)) {
            return rs.next();
        }
    }

    /** The first value of the query's first row as text, or null. */
    public static String getDBTimestamp(Connection connection, String query) throws SQLException {
        try (Statement statement = connection.createStatement(); ResultSet rs = statement.executeQuery(query)) {
            return rs.next() ? rs.getString(1) : null;
        }
    }

    public static boolean hasMBR(AggregatingSearch search) {
        return search.getAggregates().stream().anyMatch(a -> a.getFunction() == AggregatingSearch.Function.MBR);
    }

    public static <K> boolean contains(K key, Map.Entry<K, ?> entry) {
        return entry != null && entry.getKey().equals(key);
    }

    public static boolean isVolatile(ITableDefinition definition) {
        return definition instanceof IJDBCTableDefinition && ((IJDBCTableDefinition) definition).isVolatile();
    }

    public static List<IAttributeDefinition> getReadOnlyAttributes(List<IAttributeDefinition> attributes) {
        return attributes.stream().filter(IAttributeDefinition::isReadOnly).collect(Collectors.toList());
    }

    /** Splits SQL at the commas outside parentheses and quotes. */
    public static List<String> splitTopLevel(String sql) {
        List<String> parts = new ArrayList<>();
        int depth = 0;
        boolean quoted = false;
        int start = 0;
        for (int i = 0; i < sql.length(); i++) {
            char c = sql.charAt(i);
            if (c == '"' || c == '\'') {
                quoted = !quoted;
            } else if (!quoted && c == '(') {
                depth++;
            } else if (!quoted && c == ')') {
                depth--;
            } else if (!quoted && depth == 0 && c == ',') {
                parts.add(sql.substring(start, i).trim());
                start = i + 1;
            }
        }
        parts.add(sql.substring(start).trim());
        return parts;
    }

    /**
     * The select list as seen from a derived table: each item's alias, else its column name
     * without the table name.
     */
    public static String stripTableNameAndUseAlias(String select) {
        List<String> items = new ArrayList<>();
        for (String item : splitTopLevel(select)) {
            Matcher alias = ALIAS.matcher(item);
            if (alias.matches()) {
                items.add(alias.group(1));
            } else {
                int dot = item.lastIndexOf(item.endsWith("\"") ? ".\"" : ".");
                items.add(dot < 0 ? item : item.substring(dot + 1));
            }
        }
        return String.join(", ", items);
    }

    /** Puts nulls last: each order item is preceded by a CASE that sorts its nulls after values. */
    public static String adjustNulls(String select, String orderBy) {
        List<String> items = new ArrayList<>();
        for (String item : splitTopLevel(orderBy)) {
            Matcher direction = DIRECTION.matcher(item);
            String expression = direction.matches() ? direction.group(1) : item;
            items.add("CASE WHEN " + expression + " IS NULL THEN 1 ELSE 0 END, " + item);
        }
        return String.join(", ", items);
    }
}

// Stand-in for SQL Server over H2, used because SQL Server does not run here.
// JDBC driver for URLs jdbc:sqlserver-standin:<h2 url rest> (e.g. jdbc:sqlserver-standin:mem:demo).
// It opens H2 in MSSQLServer mode, creates once per database what the project's T-SQL needs and
// H2 lacks (GEOGRAPHY / DATETIMEOFFSET domains, geometry functions, OBJECT_ID, sys catalog views,
// sys.dm_db_index_usage_stats), and hands out proxies that rewrite the few T-SQL forms H2 cannot
// parse, count writes per table and report SQL Server type names in result-set metadata.
package standin.sqlserver;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SqlServerStandInDriver implements Driver {
    public static final String PREFIX = "jdbc:sqlserver-standin:";
    private static final String FUNCTIONS = SqlServerStandInFunctions.class.getName();

    static {
        try {
            DriverManager.registerDriver(new SqlServerStandInDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @Override
    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(PREFIX);
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        String rest = url.substring(PREFIX.length());
        String h2 = "jdbc:h2:" + rest + ";MODE=MSSQLServer;DATABASE_TO_UPPER=FALSE"
                + (rest.startsWith("mem:") ? ";DB_CLOSE_DELAY=-1" : "");
        Connection raw = new org.h2.Driver().connect(h2, info == null ? new Properties() : info);
        try {
            setUp(raw);
            raw.setSchema("dbo");
        } catch (SQLException | RuntimeException e) {
            raw.close();
            throw e;
        }
        Handler h = new Handler(raw, raw, null, null);
        h.conn = (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(),
                new Class<?>[] {Connection.class}, h);
        return h.conn;
    }

    /** Creates the SQL Server objects H2 lacks; every statement is idempotent, the check only skips work. */
    private static synchronized void setUp(Connection c) throws SQLException {
        try (Statement s = c.createStatement()) {
            try (ResultSet rs = s.executeQuery("SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES"
                    + " WHERE TABLE_SCHEMA = 'sys' AND TABLE_NAME = 'dm_db_index_usage_stats'")) {
                if (rs.next() && rs.getInt(1) > 0) {
                    return;
                }
            }
            List<String> ddl = new ArrayList<>(List.of("CREATE SCHEMA IF NOT EXISTS dbo",
                    "CREATE SCHEMA IF NOT EXISTS sys",
                    "CREATE DOMAIN IF NOT EXISTS dbo.GEOGRAPHY AS GEOMETRY",
                    "CREATE DOMAIN IF NOT EXISTS dbo.DATETIMEOFFSET AS TIMESTAMP WITH TIME ZONE",
                    "CREATE AGGREGATE IF NOT EXISTS dbo.EnvelopeAggregate FOR '" + EnvelopeAggregate.class.getName() + "'",
                    "CREATE ALIAS IF NOT EXISTS sys.standin_id DETERMINISTIC FOR '" + FUNCTIONS + ".objectIdOf'",
                    "CREATE ALIAS IF NOT EXISTS sys.standin_type_id DETERMINISTIC FOR '" + FUNCTIONS + ".typeId'",
                    "CREATE ALIAS IF NOT EXISTS sys.standin_max_length DETERMINISTIC FOR '" + FUNCTIONS + ".maxLength'"));
            for (String f : new String[] {"OBJECT_ID", "DB_ID", "STGeomFromWKB", "STAsBinary", "STIntersects",
                "STContains", "STWithin", "STCrosses", "STDisjoint", "STEquals", "STOverlaps", "STTouches",
                "STDistance", "STEnvelope", "STCentroid", "STGeometryType", "STSrid", "STPointN", "STX", "STY",
                "MakeValid"}) {
                ddl.add("CREATE ALIAS IF NOT EXISTS dbo." + f + " FOR '" + FUNCTIONS + "." + f + "'");
            }
            StringBuilder types = new StringBuilder();
            for (Map.Entry<String, int[]> e : SqlServerStandInFunctions.TYPES.entrySet()) {
                types.append(types.length() == 0 ? "" : ", ").append('(').append(e.getValue()[0])
                        .append(", '").append(e.getKey()).append("')");
            }
            ddl.add("CREATE OR REPLACE VIEW sys.types AS SELECT * FROM (VALUES " + types + ") v(user_type_id, name)");
            ddl.add("CREATE OR REPLACE VIEW sys.columns AS SELECT sys.standin_id(TABLE_SCHEMA, TABLE_NAME) AS object_id,"
                    + " COLUMN_NAME AS name, ORDINAL_POSITION AS column_id,"
                    + " sys.standin_type_id(DATA_TYPE, DOMAIN_NAME) AS user_type_id,"
                    + " CAST(sys.standin_max_length(DATA_TYPE, DOMAIN_NAME, CHARACTER_MAXIMUM_LENGTH, NUMERIC_PRECISION)"
                    + " AS SMALLINT) AS max_length, CAST(IS_NULLABLE = 'YES' AS BIT) AS is_nullable,"
                    + " CAST(IS_IDENTITY = 'YES' AS BIT) AS is_identity"
                    + " FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_SCHEMA <> 'INFORMATION_SCHEMA'");
            ddl.add("CREATE OR REPLACE VIEW sys.spatial_indexes AS SELECT sys.standin_id(TABLE_SCHEMA, TABLE_NAME) AS object_id,"
                    + " sys.standin_id(INDEX_SCHEMA, INDEX_NAME) AS index_id, INDEX_NAME AS name"
                    + " FROM INFORMATION_SCHEMA.INDEXES WHERE INDEX_TYPE_NAME = 'SPATIAL INDEX'");
            ddl.add("CREATE OR REPLACE VIEW sys.index_columns AS SELECT sys.standin_id(i.TABLE_SCHEMA, i.TABLE_NAME) AS object_id,"
                    + " sys.standin_id(i.INDEX_SCHEMA, i.INDEX_NAME) AS index_id, c.ORDINAL_POSITION AS column_id,"
                    + " i.ORDINAL_POSITION AS key_ordinal FROM INFORMATION_SCHEMA.INDEX_COLUMNS i"
                    + " JOIN INFORMATION_SCHEMA.COLUMNS c ON c.TABLE_SCHEMA = i.TABLE_SCHEMA"
                    + " AND c.TABLE_NAME = i.TABLE_NAME AND c.COLUMN_NAME = i.COLUMN_NAME");
            // This is an ordinary table that keeps only update counts and lasts as long as the H2
            // database, whereas SQL Server's view also counts seeks, scans and lookups and is
            // cleared when the server restarts.
            ddl.add("CREATE TABLE IF NOT EXISTS sys.dm_db_index_usage_stats(database_id INT NOT NULL, object_id INT NOT NULL,"
                    + " index_id INT NOT NULL, user_updates BIGINT NOT NULL, last_user_update DATETIME2,"
                    + " PRIMARY KEY (database_id, object_id, index_id))");
            for (String sql : ddl) {
                s.execute(sql);
            }
        }
    }

    // ---- rewriting of the T-SQL forms H2 cannot parse ----

    private static final Pattern DROP_IF = Pattern.compile(
            "(?is)\\s*IF\\s+OBJECT_ID\\s*\\(\\s*'(?:[^']|'')*'\\s*\\)\\s+IS\\s+NOT\\s+NULL\\s+DROP\\s+TABLE\\s+");
    private static final Pattern BOUNDING_BOX = Pattern.compile(
            "(?is)(\\s*CREATE\\s+SPATIAL\\s+INDEX\\b.*?)\\s*WITH\\s*\\(\\s*BOUNDING_BOX\\b.*");
    private static final Pattern STATIC = Pattern.compile("(?i)\\b(?:geometry|geography)\\s*::\\s*(?=\\w)");
    /**
     * Only these method names become function calls; any other geometry method, which SQL Server
     * would accept, reaches H2 unchanged.
     */
    private static final Pattern METHOD = Pattern.compile("\\.(STAsBinary|STIntersects|STContains|STWithin|STCrosses"
            + "|STDisjoint|STEquals|STOverlaps|STTouches|STDistance|STEnvelope|STCentroid|STGeometryType|STPointN"
            + "|STSrid|STX|STY|MakeValid)\\b");
    private static final Set<String> PROPERTIES = Set.of("STX", "STY", "STSrid");

    static String rewrite(String sql) {
        if (sql == null) {
            return null;
        }
        Matcher m = DROP_IF.matcher(sql);
        if (m.lookingAt()) {
            sql = "DROP TABLE IF EXISTS " + sql.substring(m.end());
        }
        m = BOUNDING_BOX.matcher(sql);
        // A spatial index keeps only the text before WITH (BOUNDING_BOX, so its bounding box and
        // any later options are dropped, while SQL Server needs and uses the box for a geometry
        // index.
        if (m.matches()) {
            sql = m.group(1);
        }
        if (sql.contains("::")) {
            int[] q = quoted(sql);
            StringBuilder b = new StringBuilder();
            int last = 0;
            for (m = STATIC.matcher(sql); m.find();) {
                if (q[m.start()] < 0) {
                    b.append(sql, last, m.start());
                    last = m.end();
                }
            }
            sql = b.append(sql.substring(last)).toString();
        }
        for (int from = 0;;) {
            int[] q = quoted(sql);
            m = METHOD.matcher(sql);
            int dot = -1;
            for (int f = from; f <= sql.length() && m.find(f); f = m.start() + 1) {
                if (q[m.start()] < 0) {
                    dot = m.start();
                    break;
                }
            }
            if (dot < 0) {
                return sql;
            }
            int end = m.end(), start = receiverStart(sql, q, dot);
            if (start == dot) {
                from = dot + 1;
                continue;
            }
            String name = m.group(1), args = "";
            int k = end;
            while (!PROPERTIES.contains(name) && k < sql.length() && Character.isWhitespace(sql.charAt(k))) {
                k++;
            }
            if (!PROPERTIES.contains(name) && k < sql.length() && sql.charAt(k) == '(') {
                int close = match(sql, q, k, 1);
                args = sql.substring(k + 1, close).trim();
                end = close + 1;
            }
            sql = sql.substring(0, start) + name + "(" + sql.substring(start, dot)
                    + (args.isEmpty() ? "" : ", " + args) + ")" + sql.substring(end);
            from = start;
        }
    }

    /** For each char, the start of the quoted text ('...', "...", [...]) that contains it, else -1. */
    private static int[] quoted(String s) {
        int n = s.length();
        int[] r = new int[n];
        Arrays.fill(r, -1);
        for (int i = 0; i < n;) {
            char c = s.charAt(i), close = c == '\'' ? '\'' : c == '"' ? '"' : c == '[' ? ']' : 0;
            if (close == 0) {
                i++;
                continue;
            }
            int start = i;
            r[i++] = start;
            while (i < n) {
                char d = s.charAt(i);
                r[i++] = start;
                if (d == close) {
                    if (i < n && s.charAt(i) == close) {
                        r[i++] = start;
                    } else {
                        break;
                    }
                }
            }
        }
        return r;
    }

    /** Index of the parenthesis matching the one at i, searching forward (dir 1) or backward (dir -1). */
    private static int match(String s, int[] q, int i, int dir) {
        int depth = 0;
        for (; i >= 0 && i < s.length(); i += dir) {
            if (q[i] >= 0) {
                int region = q[i];
                while (i + dir >= 0 && i + dir < s.length() && q[i + dir] == region) {
                    i += dir;
                }
                continue;
            }
            char c = s.charAt(i);
            depth += c == '(' ? dir : c == ')' ? -dir : 0;
            if (depth == 0) {
                return i;
            }
        }
        throw new IllegalArgumentException("Unbalanced parentheses in: " + s);
    }

    private static boolean identChar(char c) {
        return Character.isLetterOrDigit(c) || c == '_' || c == '@' || c == '#' || c == '$';
    }

    /** Start of a name path (a.b."c") or call (F(...), x.F(...)) that ends just before index end. */
    private static int receiverStart(String s, int[] q, int end) {
        int start = end;
        while (true) {
            int j = start - 1, part = -1;
            if (j >= 0 && q[j] >= 0) {
                part = s.charAt(q[j]) == '\'' ? -1 : q[j];
            } else if (j >= 0 && s.charAt(j) == ')') {
                part = match(s, q, j, -1);
                if (part > 0 && q[part - 1] >= 0 && s.charAt(q[part - 1]) != '\'') {
                    part = q[part - 1];
                } else {
                    while (part > 0 && q[part - 1] < 0 && identChar(s.charAt(part - 1))) {
                        part--;
                    }
                }
            } else if (j >= 0 && identChar(s.charAt(j))) {
                part = j;
                while (part > 0 && q[part - 1] < 0 && identChar(s.charAt(part - 1))) {
                    part--;
                }
            }
            if (part < 0) {
                return start == end ? end : start + 1; // drop the dangling '.'
            }
            if (part == 0 || s.charAt(part - 1) != '.' || q[part - 1] >= 0) {
                return part;
            }
            start = part - 1;
        }
    }

    // ---- write tracking for sys.dm_db_index_usage_stats ----

    private static final String NAME = "(?:\"(?:[^\"]|\"\")*\"|\\[(?:[^\\]]|\\]\\])*\\]|[\\w@#$]+)";
    /**
     * Only statements that start with one of these verbs are counted, so an update written after a
     * WITH clause is not counted, though SQL Server counts it.
     */
    private static final Pattern WRITE = Pattern.compile("(?is)\\s*(?:INSERT\\s+INTO|UPDATE|DELETE\\s+FROM|DELETE"
            + "|TRUNCATE\\s+TABLE|MERGE\\s+INTO)\\s+(" + NAME + "(?:\\s*\\.\\s*" + NAME + ")*)");

    private static final Pattern TRUNCATE = Pattern.compile("(?is)\\s*TRUNCATE\\b");

    private static void track(Connection raw, Iterable<String> sqls) throws SQLException {
        Set<Integer> ids = new LinkedHashSet<>();
        for (String sql : sqls) {
            Matcher m = sql == null ? null : WRITE.matcher(sql);
            Integer id = m != null && m.lookingAt() ? SqlServerStandInFunctions.OBJECT_ID(raw, m.group(1)) : null;
            if (id != null) {
                ids.add(id);
            }
        }
        for (Integer id : ids) {
            Timestamp now = new Timestamp(System.currentTimeMillis());
            try (PreparedStatement p = raw.prepareStatement("UPDATE sys.dm_db_index_usage_stats SET user_updates ="
                    + " user_updates + 1, last_user_update = ? WHERE database_id = 1 AND object_id = ? AND index_id = 0")) {
                p.setTimestamp(1, now);
                p.setInt(2, id);
                if (p.executeUpdate() > 0) {
                    continue;
                }
            }
            try (PreparedStatement p = raw.prepareStatement(
                    "INSERT INTO sys.dm_db_index_usage_stats VALUES (1, ?, 0, 1, ?)")) {
                p.setInt(1, id);
                p.setTimestamp(2, now);
                p.executeUpdate();
            }
        }
    }

    // ---- proxies ----

    /** Handles the Connection, Statement, ResultSet and ResultSetMetaData proxies. */
    private static final class Handler implements InvocationHandler {
        final Object target;
        final Connection raw;
        final String sql;
        final List<String> batch = new ArrayList<>();
        Connection conn;

        Handler(Object target, Connection raw, Connection conn, String sql) {
            this.target = target;
            this.raw = raw;
            this.conn = conn;
            this.sql = sql;
        }

        @Override
        public Object invoke(Object proxy, Method m, Object[] a) throws Throwable {
            String n = m.getName();
            boolean sqlArg = a != null && a.length > 0 && a[0] instanceof String
                    && (n.startsWith("prepare") || n.startsWith("execute") || n.equals("addBatch"));
            if (sqlArg) {
                a[0] = rewrite((String) a[0]);
            }
            if (n.equals("getConnection") && target instanceof Statement) {
                return conn;
            }
            if (n.equals("getColumnTypeName") && target instanceof ResultSetMetaData md) {
                return columnTypeName(md, (Integer) a[0]);
            }
            List<String> writes = null;
            boolean early = false;
            if (target instanceof Statement && n.startsWith("execute")) {
                writes = n.contains("Batch") ? new ArrayList<>(batch) : Arrays.asList(sqlArg ? (String) a[0] : sql);
                // H2's TRUNCATE commits by itself: count it first so the count is committed with it
                early = writes.stream().anyMatch(w -> w != null && TRUNCATE.matcher(w).lookingAt());
                // Unlike SQL Server, where TRUNCATE TABLE is rolled back with its transaction,
                // here the truncate and its count both stay after a rollback.
                if (early) {
                    track(raw, writes);
                }
            }
            Object r;
            try {
                r = m.invoke(target, a);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            } finally {
                if (n.contains("Batch") && !n.equals("addBatch")) {
                    batch.clear();
                }
            }
            if (n.equals("addBatch") && target instanceof Statement) {
                batch.add(sqlArg ? (String) a[0] : sql);
            }
            if (writes != null && !early) {
                track(raw, writes);
            }
            return wrap(m.getReturnType(), r, sqlArg && n.startsWith("prepare") ? (String) a[0] : sql);
        }

        private Object wrap(Class<?> type, Object r, String statementSql) {
            if (r == null || !(Statement.class.isAssignableFrom(type) || type == ResultSet.class
                    || type == ResultSetMetaData.class)) {
                return r;
            }
            return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                    new Handler(r, raw, conn, statementSql));
        }

        /** SQL Server type name, as the real driver reports it (lower case, geography for GEOGRAPHY columns). */
        private String columnTypeName(ResultSetMetaData md, int column) throws SQLException {
            String type = md.getColumnTypeName(column), table = md.getTableName(column), domain = null;
            if ("GEOMETRY".equals(type) && table != null && !table.isEmpty()) {
                try (PreparedStatement p = raw.prepareStatement("SELECT DOMAIN_NAME FROM INFORMATION_SCHEMA.COLUMNS"
                        + " WHERE TABLE_SCHEMA = ? AND TABLE_NAME = ? AND COLUMN_NAME = ?")) {
                    p.setString(1, md.getSchemaName(column));
                    p.setString(2, table);
                    p.setString(3, md.getColumnName(column));
                    try (ResultSet rs = p.executeQuery()) {
                        domain = rs.next() ? rs.getString(1) : null;
                    }
                }
            }
            return SqlServerStandInFunctions.typeName(type, domain);
        }
    }

    /**
     * No connection properties are listed, unlike the SQL Server driver, which describes its own.
     */
    @Override public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) { return new DriverPropertyInfo[0]; }
    @Override public int getMajorVersion() { return 1; }
    @Override public int getMinorVersion() { return 0; }
    @Override public boolean jdbcCompliant() { return false; }
    /**
     * The SQL Server driver returns its parent logger here instead of throwing.
     */
    @Override public Logger getParentLogger() throws SQLFeatureNotSupportedException { throw new SQLFeatureNotSupportedException(); }
}

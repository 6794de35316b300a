// Stand-in for SQL Server over H2, used because SQL Server does not run here.
// Static Java methods that SqlServerStandInDriver registers as H2 functions (CREATE ALIAS): the
// geometry methods the project calls (computed with JTS), OBJECT_ID / DB_ID, and the helpers
// behind the sys catalog views.
package standin.sqlserver;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiPredicate;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.Point;
import org.locationtech.jts.geom.util.GeometryFixer;
import org.locationtech.jts.io.ByteOrderValues;
import org.locationtech.jts.io.ParseException;
import org.locationtech.jts.io.WKBReader;
import org.locationtech.jts.io.WKBWriter;

public final class SqlServerStandInFunctions {
    private SqlServerStandInFunctions() {
    }

    /** SQL Server type name -> {user_type_id, fixed max_length (0 = depends on the column)}. */
    static final Map<String, int[]> TYPES = new LinkedHashMap<>();
    /** H2 DATA_TYPE -> SQL Server type name. */
    static final Map<String, String> H2_TYPES = new LinkedHashMap<>();

    static {
        Object[] t = {"bit", 104, 1, "tinyint", 48, 1, "smallint", 52, 2, "int", 56, 4, "bigint", 127, 8,
            "real", 59, 4, "float", 62, 8, "decimal", 106, 0, "numeric", 108, 0, "nvarchar", 231, 0,
            "varchar", 167, 0, "nchar", 239, 0, "char", 175, 0, "varbinary", 165, 0, "binary", 173, 0,
            "date", 40, 3, "time", 41, 5, "datetime2", 42, 8, "datetimeoffset", 43, 10, "geometry", 129, -1,
            "geography", 130, -1, "uniqueidentifier", 36, 16};
        for (int i = 0; i < t.length; i += 3) {
            TYPES.put((String) t[i], new int[] {(Integer) t[i + 1], (Integer) t[i + 2]});
        }
        String[] h = {"CHARACTER VARYING", "nvarchar", "CHARACTER", "nchar", "CHARACTER LARGE OBJECT", "nvarchar",
            "INTEGER", "int", "BIGINT", "bigint", "SMALLINT", "smallint", "TINYINT", "tinyint", "BOOLEAN", "bit",
            "REAL", "real", "DOUBLE PRECISION", "float", "DECFLOAT", "float", "NUMERIC", "decimal",
            "DECIMAL", "decimal", "BINARY VARYING", "varbinary", "BINARY", "binary",
            "BINARY LARGE OBJECT", "varbinary", "DATE", "date", "TIME", "time", "TIMESTAMP", "datetime2",
            "TIMESTAMP WITH TIME ZONE", "datetimeoffset", "GEOMETRY", "geometry", "UUID", "uniqueidentifier"};
        for (int i = 0; i < h.length; i += 2) {
            H2_TYPES.put(h[i], h[i + 1]);
        }
    }

    // ---- catalog helpers ----

    /** SQL Server type name for an H2 data type, a domain GEOGRAPHY / DATETIMEOFFSET taking precedence. */
    public static String typeName(String h2Type, String domain) {
        if ("GEOGRAPHY".equalsIgnoreCase(domain)) {
            return "geography";
        }
        if ("DATETIMEOFFSET".equalsIgnoreCase(domain)) {
            return "datetimeoffset";
        }
        return h2Type == null ? null : H2_TYPES.getOrDefault(h2Type, h2Type.toLowerCase());
    }

    public static Integer typeId(String h2Type, String domain) {
        int[] t = TYPES.get(typeName(h2Type, domain));
        return t == null ? null : t[0];
    }

    public static Integer maxLength(String h2Type, String domain, Long length, Integer precision) {
        String name = typeName(h2Type, domain);
        int[] t = TYPES.get(name);
        if (t != null && t[1] != 0) {
            return t[1];
        }
        if ("decimal".equals(name)) {
            int p = precision == null ? 18 : precision;
            return p <= 9 ? 5 : p <= 19 ? 9 : p <= 28 ? 13 : 17;
        }
        if (length == null || length >= 1_000_000_000L || h2Type.endsWith("LARGE OBJECT")) {
            return -1;
        }
        return (int) (name.startsWith("n") ? 2 * length : length);
    }

    /** Stable positive id of a schema object, used as object_id / index_id everywhere. */
    public static int objectIdOf(String schema, String name) {
        int h = (schema + "." + name).hashCode() & 0x7fffffff;
        return h == 0 ? 1 : h;
    }

    /** OBJECT_ID('[dbo].[t]' | '"dbo"."t"' | 'dbo.t' | 't'): id of an existing table or view, else NULL. */
    public static Integer OBJECT_ID(Connection conn, String name) throws SQLException {
        if (name == null) {
            return null;
        }
        List<String> parts = new ArrayList<>();
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            char close = c == '"' ? '"' : c == '[' ? ']' : 0;
            if (close != 0) {
                for (i++; i < name.length(); i++) {
                    char d = name.charAt(i);
                    if (d == close && !(i + 1 < name.length() && name.charAt(i + 1) == close)) {
                        break;
                    }
                    b.append(d);
                    if (d == close) {
                        i++;
                    }
                }
            } else if (c == '.') {
                parts.add(b.toString());
                b.setLength(0);
            } else if (!Character.isWhitespace(c)) {
                b.append(c);
            }
        }
        parts.add(b.toString());
        String table = parts.get(parts.size() - 1);
        String schema = parts.size() > 1 ? parts.get(parts.size() - 2) : "";
        if (schema.isEmpty()) {
            schema = "dbo";
        }
        try (PreparedStatement p = conn.prepareStatement("SELECT TABLE_SCHEMA, TABLE_NAME FROM INFORMATION_SCHEMA.TABLES"
                + " WHERE UPPER(TABLE_SCHEMA) = UPPER(?) AND UPPER(TABLE_NAME) = UPPER(?)"
                + " ORDER BY CASE WHEN TABLE_SCHEMA = ? AND TABLE_NAME = ? THEN 0 ELSE 1 END")) {
            p.setString(1, schema);
            p.setString(2, table);
            p.setString(3, schema);
            p.setString(4, table);
            try (ResultSet rs = p.executeQuery()) {
                return rs.next() ? objectIdOf(rs.getString(1), rs.getString(2)) : null;
            }
        }
    }
    /**
     * Always gives 1 and takes no database-name argument. In SQL Server, DB_ID() returns the
     * current database's id, and id 1 is master.
     */
    public static int DB_ID() { return 1; }

    // ---- geometry methods ----

    private static <G extends Geometry> G srid(G g, int srid) {
        if (g != null) {
            g.setSRID(srid);
        }
        return g;
    }

    public static Geometry STGeomFromWKB(byte[] wkb, Integer srid) throws SQLException {
        if (wkb == null || srid == null) {
            return null;
        }
        try {
            return srid(new WKBReader().read(wkb), srid);
        } catch (ParseException e) {
            throw new SQLException("Invalid WKB: " + e.getMessage(), "22023", e);
        }
    }
    public static byte[] STAsBinary(Geometry g) { return g == null ? null : new WKBWriter(2, ByteOrderValues.LITTLE_ENDIAN).write(g); }

    /** Like SQL Server, NULL when an argument is NULL or the SRIDs differ. */
    private static Integer rel(Geometry a, Geometry b, BiPredicate<Geometry, Geometry> p) {
        return a == null || b == null || a.getSRID() != b.getSRID() ? null : p.test(a, b) ? 1 : 0;
    }
    public static Integer STIntersects(Geometry a, Geometry b) { return rel(a, b, Geometry::intersects); }
    public static Integer STContains(Geometry a, Geometry b) { return rel(a, b, Geometry::contains); }
    public static Integer STWithin(Geometry a, Geometry b) { return rel(a, b, Geometry::within); }
    public static Integer STCrosses(Geometry a, Geometry b) { return rel(a, b, Geometry::crosses); }
    public static Integer STDisjoint(Geometry a, Geometry b) { return rel(a, b, Geometry::disjoint); }
    public static Integer STEquals(Geometry a, Geometry b) { return rel(a, b, Geometry::equalsTopo); }
    public static Integer STOverlaps(Geometry a, Geometry b) { return rel(a, b, Geometry::overlaps); }
    public static Integer STTouches(Geometry a, Geometry b) { return rel(a, b, Geometry::touches); }
    public static Double STDistance(Geometry a, Geometry b) { return a == null || b == null || a.getSRID() != b.getSRID() ? null : a.distance(b); }
    public static Geometry STEnvelope(Geometry g) { return g == null ? null : srid(g.getEnvelope(), g.getSRID()); }
    public static Geometry STCentroid(Geometry g) { return g == null ? null : srid(g.getCentroid(), g.getSRID()); }
    public static String STGeometryType(Geometry g) { return g == null ? null : "LinearRing".equals(g.getGeometryType()) ? "LineString" : g.getGeometryType(); }
    public static Integer STSrid(Geometry g) { return g == null ? null : g.getSRID(); }

    public static Geometry STPointN(Geometry g, Integer n) {
        if (g == null || n == null) {
            return null;
        }
        Coordinate[] c = g.getCoordinates();
        return n < 1 || n > c.length ? null : srid(g.getFactory().createPoint(c[n - 1].copy()), g.getSRID());
    }
    public static Double STX(Geometry g) { return g instanceof Point && !g.isEmpty() ? ((Point) g).getX() : null; }
    public static Double STY(Geometry g) { return g instanceof Point && !g.isEmpty() ? ((Point) g).getY() : null; }
    public static Geometry MakeValid(Geometry g) { return g == null ? null : srid(GeometryFixer.fix(g), g.getSRID()); }
}

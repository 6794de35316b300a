// Stand-in for SQL Server over H2, used because SQL Server does not run here.
// H2 aggregate behind geometry::EnvelopeAggregate(g): the bounding rectangle of the non-null
// inputs as a 5-point polygon ring whose point 1 is (minx, miny) and point 3 is (maxx, maxy).
package standin.sqlserver;

import java.sql.SQLException;

import org.h2.api.Aggregate;
import org.h2.value.Value;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.Polygon;

public class EnvelopeAggregate implements Aggregate {
    private final Envelope env = new Envelope();
    private int srid;

    @Override
    public int getInternalType(int[] inputTypes) {
        return Value.GEOMETRY;
    }

    @Override
    public void add(Object value) throws SQLException {
        if (value instanceof Geometry g && !g.isEmpty()) {
            if (env.isNull()) {
                srid = g.getSRID();
            }
            env.expandToInclude(g.getEnvelopeInternal());
        } else if (value != null && !(value instanceof Geometry)) {
            throw new SQLException("EnvelopeAggregate expects a geometry, got " + value.getClass().getName());
        }
    }

    @Override
    public Object getResult() {
        if (env.isNull()) {
            return null;
        }
        double x0 = env.getMinX(), y0 = env.getMinY(), x1 = env.getMaxX(), y1 = env.getMaxY();
        Polygon p = new GeometryFactory().createPolygon(new Coordinate[] {new Coordinate(x0, y0),
            new Coordinate(x1, y0), new Coordinate(x1, y1), new Coordinate(x0, y1), new Coordinate(x0, y0)});
        p.setSRID(srid);
        return p;
    }
}

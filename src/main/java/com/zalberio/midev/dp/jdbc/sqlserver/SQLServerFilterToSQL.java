/*
 * Extends the shared filter renderer with SQL Server's spatial syntax. Each spatial filter becomes
 * a method call on the geometry column, compared with 1, or with 0 for a beyond distance type. The
 * search geometry is turned into a fragment by SQLServerDataProviderUtilities.convertGeometry, so
 * it may carry bound parameters. The distance and nearest filters share one private renderer, and
 * toMethod derives method names from the operator constant. Column references and identifier
 * quoting come from the base class.
 */
package com.zalberio.midev.dp.jdbc.sqlserver;

import com.zalberio.midev.data.ITableMetadata;
import com.zalberio.midev.dp.sql.support.internal.BoundParameter;
import com.zalberio.midev.dp.sql.support.internal.FilterToSQL;
import com.zalberio.midev.dp.sql.support.internal.ISyntaxSupport;
import com.zalberio.midev.dp.sql.support.internal.SQLFragment;
import com.zalberio.midev.feature.AttributeType;
import com.zalberio.midev.feature.IAttributeDefinition;
import com.zalberio.midev.geometry.GeometryUtilities;
import com.zalberio.midev.geometry.IFeatureGeometry;
import com.zalberio.midev.language.filter.DistanceFilter;
import com.zalberio.midev.language.filter.DistanceFilterType;
import com.zalberio.midev.language.filter.EnvelopeFilter;
import com.zalberio.midev.language.filter.GeometryFilter;
import com.zalberio.midev.language.filter.GeometryJoinFilter;
import com.zalberio.midev.language.filter.GeometryOperator;
import com.zalberio.midev.language.filter.NearestFilter;
import com.zalberio.midev.unit.Length;

import java.util.Locale;

/**
 * Renders the spatial filters in T-SQL, as method calls on the geometry column, and reads geometry
 * columns back as WKB.
 */
final class SQLServerFilterToSQL extends FilterToSQL {

    /**
     * The syntax support goes straight to the base class; this class keeps no state of its own.
     */
    SQLServerFilterToSQL(final ISyntaxSupport syntaxSupport) {
        super(syntaxSupport);
    }

    /**
     * A geometry column is read as WKB, aliased to its name.
     */
    @Override
    protected String toSelectItem(final String name, final IAttributeDefinition attributeDefinition) {
        // A null definition or any non-geometry type falls through to the base rendering. The
        // alias keeps the plain attribute name, so the result column can still be found by that
        // name despite the method call.
        if (attributeDefinition != null && attributeDefinition.getDataType() == AttributeType.FEATURE_GEOMETRY) {
            return toColumnReference(name) + ".STAsBinary() AS " + quoteIdentifier(name);
        }
        return super.toSelectItem(name, attributeDefinition);
    }

    /**
     * column.STm(geometry) = 1, STm being the operator's method. CONTAINS_CENTROID tests the
     * centroid of the search geometry, INTERSECTS_ENVELOPE its envelope, and ENVELOPES_INTERSECT
     * the envelopes of both.
     */
    @Override
    protected SQLFragment<BoundParameter> toSQL(final GeometryFilter filter, final ITableMetadata tableMetadata) {
        final String geomColumn = filter.getGeometryAttributeName();
        final SQLFragment.Builder<BoundParameter> builder = new SQLFragment.Builder<>();
        // The column reference opens every case. Each branch leaves its method call open, and the
        // closing ") = 1" is appended once after the switch, so a new case must also leave the
        // parenthesis open.
        builder.append(toColumnReference(geomColumn));
        final IFeatureGeometry geometry = filter.getGeometry();
        switch (filter.getGeometryOperator()) {
            case CONTAINS_CENTROID:
                // The geometry is converted to the column's coordinate system before its
                // representative point is taken, so the point is chosen on the geometry as it lies
                // in that system.
                final IFeatureGeometry converted = GeometryUtilities.convertIfNecessary(geometry,
                        SQLServerDataProviderUtilities.getGeometryAttributeDefinition(tableMetadata, geomColumn).getSpatialInfo().getCoordSys());
                builder.append(".STContains(").append(SQLServerDataProviderUtilities.convertGeometry(converted.getRepresentativePoint(), tableMetadata, geomColumn));
                break;
            case INTERSECTS_ENVELOPE:
                // Only the envelope of the search geometry is passed, so the column's own shape is
                // tested against a rectangle.
                builder.append(".STIntersects(").append(SQLServerDataProviderUtilities.convertGeometry(geometry.getEnvelope(), tableMetadata, geomColumn));
                break;
            case ENVELOPES_INTERSECT:
                // STEnvelope on the column side and the envelope on the search side make both
                // operands rectangles.
                builder.append(".STEnvelope().STIntersects(").append(SQLServerDataProviderUtilities.convertGeometry(geometry.getEnvelope(), tableMetadata, geomColumn));
                break;
            default:
                // Every other operator is mapped by name through toMethod and gets the search
                // geometry as it is.
                builder.append('.').append(toMethod(filter.getGeometryOperator())).append('(')
                        .append(SQLServerDataProviderUtilities.convertGeometry(geometry, tableMetadata, geomColumn));
                break;
        }
        return builder.append(") = 1").toSQLFragment();
    }

    @Override
    protected SQLFragment<BoundParameter> toSQL(final EnvelopeFilter filter, final ITableMetadata tableMetadata) {
        // The envelope is rendered for the named column through convertGeometry, like the
        // INTERSECTS_ENVELOPE case but with no geometry to take an envelope from.
        return new SQLFragment.Builder<BoundParameter>().append(toColumnReference(filter.getGeometryAttributeName())).append(".STIntersects(")
                .append(SQLServerDataProviderUtilities.convertGeometry(filter.getEnvelope(), tableMetadata, filter.getGeometryAttributeName()))
                .append(") = 1").toSQLFragment();
    }

    @Override
    protected SQLFragment<BoundParameter> toSQL(final DistanceFilter filter, final ITableMetadata tableMetadata) {
        // The nearest filter below reuses the same renderer, passing its search geometry.
        return toSQL(filter.getGeometryAttributeName(), filter.getGeometry(), filter.getDistance(), filter.getDistanceFilterType(), tableMetadata);
    }

    /**
     * The candidates of a nearest search: within (or beyond) its distance, or every row with a
     * geometry when it has none.
     */
    @Override
    protected SQLFragment<BoundParameter> toSQL(final NearestFilter filter, final ITableMetadata tableMetadata) {
        // With no distance there is no bound to test, so the only condition is a non-null geometry
        // column.
        if (filter.getDistance() == null) {
            return new SQLFragment.Builder<BoundParameter>().append(toColumnReference(filter.getGeometryAttributeName())).append(" IS NOT NULL")
                    .toSQLFragment();
        }
        return toSQL(filter.getGeometryAttributeName(), filter.getSearchGeometry(), filter.getDistance(), filter.getDistanceFilterType(), tableMetadata);
    }

    /**
     * left.STm(right) = 1 between the geometry columns of two tables.
     */
    @Override
    protected SQLFragment<BoundParameter> toSQL(final GeometryJoinFilter filter, final ITableMetadata tableMetadata) {
        // Both operands are column references, so no geometry is bound and no coordinates are
        // converted; the columns are compared as stored.
        final String left = toColumnReference(filter.getLeftAttributeName());
        final String right = toColumnReference(filter.getRightAttributeName());
        final String condition;
        switch (filter.getGeometryOperator()) {
            case CONTAINS_CENTROID:
                // STCentroid of the right column takes the place of the representative point used
                // in the single-table case.
                condition = left + ".STContains(" + right + ".STCentroid())";
                break;
            case INTERSECTS_ENVELOPE:
                condition = left + ".STIntersects(" + right + ".STEnvelope())";
                break;
            case ENVELOPES_INTERSECT:
                condition = left + ".STEnvelope().STIntersects(" + right + ".STEnvelope())";
                break;
            default:
                condition = left + '.' + toMethod(filter.getGeometryOperator()) + '(' + right + ')';
                break;
        }
        // Every branch closes its own method call, so only the comparison with 1 is appended.
        return new SQLFragment.Builder<BoundParameter>().append(condition).append(" = 1").toSQLFragment();
    }

    /**
     * Tests the column against a buffer of the distance around the geometry: the part, the whole
     * or the centroid of the column's geometry within it; a beyond type is the negation.
     */
    private SQLFragment<BoundParameter> toSQL(final String geomColumn, final IFeatureGeometry geometry, final Length distance,
            final DistanceFilterType type, final ITableMetadata tableMetadata) {
        final SQLFragment.Builder<BoundParameter> builder = new SQLFragment.Builder<>();
        builder.append(toColumnReference(geomColumn));
        // ENTIRELY_WITHIN uses STWithin, and both centroid types test the column's STCentroid. Any
        // other type falls to STIntersects, including ENTIRELY_BEYOND.
        switch (type) {
            case ENTIRELY_WITHIN:
                builder.append(".STWithin(");
                break;
            case CENTROID_WITHIN:
            case CENTROID_BEYOND:
                builder.append(".STCentroid().STWithin(");
                break;
            default:
                builder.append(".STIntersects(");
                break;
        }
        // The distance is passed to convertGeometry, which supplies the buffered search geometry
        // as a fragment.
        builder.append(SQLServerDataProviderUtilities.convertGeometry(geometry, tableMetadata, geomColumn, distance));
        // Beyond types reuse a within test and compare it with 0. ENTIRELY_BEYOND becomes
        // STIntersects(buffer) = 0, a geometry that touches no part of the buffer. CENTROID_BEYOND
        // becomes a centroid outside it.
        final boolean isBeyond = type == DistanceFilterType.CENTROID_BEYOND || type == DistanceFilterType.ENTIRELY_BEYOND;
        return builder.append(isBeyond ? ") = 0" : ") = 1").toSQLFragment();
    }

    /**
     * The method of a spatial relation, e.g. STIntersects for INTERSECTS.
     */
    private static String toMethod(final GeometryOperator operator) {
        // Locale.ROOT keeps the lowercasing independent of the default locale. Worked: INTERSECTS
        // gives "intersects", its first letter is upper-cased to "Intersects", and the result is
        // STIntersects.
        final String name = operator.name().toLowerCase(Locale.ROOT);
        return "ST" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
    }
}

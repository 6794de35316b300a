// Stand-in for the host framework: the N rows nearest a geometry, optionally within (or beyond) a
// distance, with their distances in a unit under a column name.
package com.zalberio.midev.language.filter;

import com.zalberio.midev.geometry.IFeatureGeometry;
import com.zalberio.midev.unit.Length;
import com.zalberio.midev.unit.LinearUnit;

public record NearestFilter(String getGeometryAttributeName, IFeatureGeometry getSearchGeometry, int getNumberOfCandidates,
        Length getDistance, DistanceFilterType getDistanceFilterType, LinearUnit getReturnedDistanceUnit,
        String getDistanceColumnName) implements IFilter {
}

// Stand-in for the host framework: the spatial relations: the attribute's geometry OPERATOR the
// search geometry.
package com.zalberio.midev.language.filter;

public enum GeometryOperator {
    CONTAINS, CONTAINS_CENTROID, CROSSES, DISJOINT, EQUALS, INTERSECTS, INTERSECTS_ENVELOPE,
    ENVELOPES_INTERSECT, OVERLAPS, TOUCHES, WITHIN
}

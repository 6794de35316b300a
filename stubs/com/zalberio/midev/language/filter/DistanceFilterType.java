// Stand-in for the host framework: how a geometry lies within (or beyond) a distance.
package com.zalberio.midev.language.filter;

public enum DistanceFilterType {
    CENTROID_WITHIN, ENTIRELY_WITHIN, PARTIALLY_WITHIN, CENTROID_BEYOND, ENTIRELY_BEYOND
}

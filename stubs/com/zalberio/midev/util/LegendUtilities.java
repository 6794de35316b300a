// Stand-in for the host framework: legend helpers.
package com.zalberio.midev.util;

import com.zalberio.midev.data.LegendAggregate;
import com.zalberio.midev.data.LegendMetadata;
import com.zalberio.midev.geometry.GeometryType;
import com.zalberio.midev.style.IStyle;

import java.util.List;
import java.util.Objects;

public final class LegendUtilities {
    private LegendUtilities() {
    }

    /** The index of the aggregate with an equal style and the same geometry type, or -1. */
    public static int indexOfDuplicateStyle(IStyle style, GeometryType geometryType, List<LegendAggregate> aggregates) {
        for (int i = 0; i < aggregates.size(); i++) {
            LegendAggregate aggregate = aggregates.get(i);
            if (aggregate.getGeometryType() == geometryType && Objects.equals(aggregate.getStyle(), style)) {
                return i;
            }
        }
        return -1;
    }

    public static LegendMetadata createLegendMetadata(List<LegendAggregate> aggregates) {
        return new LegendMetadata(aggregates);
    }
}

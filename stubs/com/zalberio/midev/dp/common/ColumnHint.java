// Stand-in for the host framework: a caller's (or provider's) word on one column: its attribute
// type (e.g. STYLE for a style column), its coordinate system, and metadata.
package com.zalberio.midev.dp.common;

import com.zalberio.midev.coordsys.CoordSys;
import com.zalberio.midev.feature.AttributeType;
import com.zalberio.midev.metadata.Metadata;

public record ColumnHint(String getName, AttributeType getAttributeType, CoordSys getCoordSys, Metadata getMetadata) {
    public ColumnHint {
        if (getMetadata == null) {
            getMetadata = new Metadata(getName, null);
        }
    }
}

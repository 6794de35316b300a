// Stand-in for the host framework: wraps the cursor of an aggregating search, giving each MBR
// aggregate (read as WKB) as an envelope.
package com.zalberio.midev.util;

import com.zalberio.midev.data.ICursor;
import com.zalberio.midev.feature.IAttributeDefinition;
import com.zalberio.midev.feature.IFeature;
import com.zalberio.midev.feature.impl.Feature;
import com.zalberio.midev.language.aggregation.AggregatingSearch;
import com.zalberio.midev.persistence.wkb.WKBUtilities;

import java.util.ArrayList;
import java.util.List;

public final class MbrCursor implements ICursor {
    private final ICursor m_cursor;
    private final List<String> m_mbrAliases = new ArrayList<>();

    public MbrCursor(ICursor cursor, AggregatingSearch search) {
        m_cursor = cursor;
        search.getAggregates().stream().filter(a -> a.getFunction() == AggregatingSearch.Function.MBR).forEach(a -> m_mbrAliases.add(a.getAlias()));
    }

    public boolean hasNext() {
        return m_cursor.hasNext();
    }

    public IFeature next() {
        IFeature feature = m_cursor.next();
        List<Object> values = new ArrayList<>();
        for (IAttributeDefinition ad : feature.getMetadata().getAttributeDefinitions()) {
            Object value = feature.getValue(ad.getName());
            boolean isMbr = m_mbrAliases.stream().anyMatch(ad.getName()::equalsIgnoreCase);
            values.add(isMbr && value instanceof byte[] ? WKBUtilities.fromWKB((byte[]) value, null).getEnvelope() : value);
        }
        return new Feature(feature.getMetadata(), values.toArray());
    }

    public void close() {
        m_cursor.close();
    }
}

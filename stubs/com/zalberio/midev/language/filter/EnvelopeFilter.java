// Stand-in for the host framework: the rows whose geometry meets an envelope.
package com.zalberio.midev.language.filter;

import com.zalberio.midev.geometry.Envelope;

public record EnvelopeFilter(String getGeometryAttributeName, Envelope getEnvelope) implements IFilter {
}

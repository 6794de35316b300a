// Stand-in for the host framework: the key of cached legend metadata.
package com.zalberio.midev.util;

import com.zalberio.midev.geometry.Envelope;

public record LegendMetadataKey(String descriptionColumn, Envelope view) {
}

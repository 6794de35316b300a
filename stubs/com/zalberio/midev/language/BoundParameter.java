// Stand-in for the host framework: a value bound to a search's parameter marker.
package com.zalberio.midev.language;

public record BoundParameter(Object getValue) {
}

// Stand-in for the host framework: marks an object the host may cache.
package com.zalberio.midev.cache;

public interface ICacheable {
}

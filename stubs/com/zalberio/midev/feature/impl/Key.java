// Stand-in for the host framework: the key values of one row.
package com.zalberio.midev.feature.impl;

import com.zalberio.midev.feature.IKey;

import java.util.List;

public record Key(List<Object> getValues) implements IKey {
}

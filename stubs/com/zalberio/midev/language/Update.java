// Stand-in for the host framework: a plain update.
package com.zalberio.midev.language;

import com.zalberio.midev.language.filter.IFilter;

import java.util.Map;

public record Update(IFilter getFilter, Map<String, Object> getValues) implements IUpdate {
}

// Stand-in for the host framework: a named value with named children.
package com.zalberio.midev.metadata;

import java.util.LinkedHashMap;
import java.util.Map;

public final class Metadata {
    private final String m_name;
    private final String m_value;
    private final Map<String, Metadata> m_children = new LinkedHashMap<>();

    public Metadata(String name, String value) {
        m_name = name;
        m_value = value;
    }

    public String getName() {
        return m_name;
    }

    public String getValue() {
        return m_value;
    }

    public Metadata get(String name) {
        return m_children.get(name);
    }

    public Metadata add(Metadata child) {
        m_children.put(child.getName(), child);
        return this;
    }
}

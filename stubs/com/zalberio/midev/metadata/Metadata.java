// Stand-in for the host framework: a named value with named children.
package com.zalberio.midev.metadata;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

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

    @Override
    public boolean equals(Object other) {
        return other instanceof Metadata metadata && Objects.equals(m_name, metadata.m_name)
                && Objects.equals(m_value, metadata.m_value) && m_children.equals(metadata.m_children);
    }

    @Override
    public int hashCode() {
        return Objects.hash(m_name, m_value, m_children);
    }
}

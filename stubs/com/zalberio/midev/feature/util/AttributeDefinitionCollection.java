// Stand-in for the host framework: an ordered list of attribute definitions, found by name.
package com.zalberio.midev.feature.util;

import com.zalberio.midev.feature.IAttributeDefinition;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class AttributeDefinitionCollection implements Iterable<IAttributeDefinition> {
    private final List<IAttributeDefinition> m_list;

    public AttributeDefinitionCollection(List<IAttributeDefinition> list) {
        m_list = new ArrayList<>(list);
    }

    public int size() {
        return m_list.size();
    }

    public IAttributeDefinition get(int index) {
        return m_list.get(index);
    }

    /** The definition of that name, matched exactly first and then ignoring case; null if none. */
    public IAttributeDefinition get(String name) {
        int index = indexOf(name);
        return index < 0 ? null : m_list.get(index);
    }

    public int indexOf(String name) {
        for (int i = 0; i < m_list.size(); i++) {
            if (m_list.get(i).getName().equals(name)) {
                return i;
            }
        }
        for (int i = 0; i < m_list.size(); i++) {
            if (m_list.get(i).getName().equalsIgnoreCase(name)) {
                return i;
            }
        }
        return -1;
    }

    public List<IAttributeDefinition> toList() {
        return new ArrayList<>(m_list);
    }

    public Iterator<IAttributeDefinition> iterator() {
        return m_list.iterator();
    }

    @Override
    public String toString() {
        return m_list.toString();
    }
}

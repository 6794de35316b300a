// Stand-in for the host framework: builds attribute definition filters.
package com.zalberio.midev.util;

import com.zalberio.midev.feature.IAttributeDefinition;
import com.zalberio.midev.feature.RemoveAttributeDefinitionFilter;
import com.zalberio.midev.feature.util.AttributeDefinitionCollection;
import com.zalberio.midev.language.filter.SelectList;

import java.util.HashSet;
import java.util.Set;

public final class AttributeDefinitionFilterUtilities {
    private AttributeDefinitionFilterUtilities() {
    }

    /** Keeps the attributes of the select list (or, with keepSelected false, all others). */
    public static RemoveAttributeDefinitionFilter createRemoveAttributeDefinitionFilter(SelectList selectList, AttributeDefinitionCollection adc, boolean keepSelected) {
        Set<String> kept = new HashSet<>();
        for (IAttributeDefinition ad : adc) {
            if (selectList.contains(ad.getName()) == keepSelected) {
                kept.add(ad.getName());
            }
        }
        return new RemoveAttributeDefinitionFilter(kept);
    }
}

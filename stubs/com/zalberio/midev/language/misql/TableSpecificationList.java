// Stand-in for the host framework: the alias of each table of a search, in the order of its
// table list.
package com.zalberio.midev.language.misql;

import java.util.ArrayList;
import java.util.List;

public final class TableSpecificationList extends ArrayList<String> {
    public TableSpecificationList(List<String> aliases) {
        super(aliases);
    }
}

// Stand-in for the host framework: the attribute names a search returns.
package com.zalberio.midev.language.filter;

import java.util.ArrayList;

public final class SelectList extends ArrayList<String> {
}

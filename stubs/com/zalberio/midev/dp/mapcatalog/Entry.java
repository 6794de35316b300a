// Stand-in for the host framework: a map catalog entry, the default style of a table.
package com.zalberio.midev.dp.mapcatalog;

import com.zalberio.midev.style.IStyle;

public record Entry(IStyle getDefaultStyle) {
}

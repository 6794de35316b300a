// Stand-in for the host framework: the properties a caller may give a cursor.
package com.zalberio.midev.data;

public enum CursorProperties {
    PAGE_INFO
}

// Stand-in for the host framework: what a table is opened from.
package com.zalberio.midev.data;

public interface ITableDefinition {
}

// Stand-in for the host framework: a search over one or more tables.
package com.zalberio.midev.language;

public interface ISearch {
}

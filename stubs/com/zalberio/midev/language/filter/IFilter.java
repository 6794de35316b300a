// Stand-in for the host framework: a condition on rows.
package com.zalberio.midev.language.filter;

public interface IFilter {
}

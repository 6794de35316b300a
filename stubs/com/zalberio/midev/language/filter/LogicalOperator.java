// Stand-in for the host framework: the logical operators.
package com.zalberio.midev.language.filter;

public enum LogicalOperator {
    AND, OR, NOT
}

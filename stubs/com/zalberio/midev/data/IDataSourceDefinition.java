// Stand-in for the host framework: what a data source is created from.
package com.zalberio.midev.data;

public interface IDataSourceDefinition {
}

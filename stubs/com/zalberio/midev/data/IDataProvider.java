// Stand-in for the host framework: a data provider plug-in, which the host asks for data sources.
package com.zalberio.midev.data;

public interface IDataProvider {
    IDataSource createDataSource(IDataSourceDefinition definition);
}

// Stand-in for the host framework: told when a table closes.
package com.zalberio.midev.data;

public interface IDataSourceTableListener {
    void tableClosed(IDataSourceTable table);
}

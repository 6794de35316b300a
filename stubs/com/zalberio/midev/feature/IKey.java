// Stand-in for the host framework: the key values of one row.
package com.zalberio.midev.feature;

import java.util.List;

public interface IKey {
    List<Object> getValues();
}

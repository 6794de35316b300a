// Stand-in for the host framework: how a feature's key is given.
package com.zalberio.midev.feature;

public enum KeyType {
    NONE, EXPLICIT, IMPLICIT
}

// Stand-in for the host framework: a rendering style.
package com.zalberio.midev.style;

public interface IStyle {
}

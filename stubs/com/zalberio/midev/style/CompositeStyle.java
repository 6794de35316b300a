// Stand-in for the host framework: a style made of area, grid, line, point, raster and text parts.
package com.zalberio.midev.style;

import java.util.Arrays;

public final class CompositeStyle implements IStyle {
    private final IStyle[] m_parts = new IStyle[6];

    public void setAreaStyle(IStyle style) {
        m_parts[0] = style;
    }

    public void setGridStyle(IStyle style) {
        m_parts[1] = style;
    }

    public void setLineStyle(IStyle style) {
        m_parts[2] = style;
    }

    public void setPointStyle(IStyle style) {
        m_parts[3] = style;
    }

    public void setRasterStyle(IStyle style) {
        m_parts[4] = style;
    }

    public void setTextStyle(IStyle style) {
        m_parts[5] = style;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CompositeStyle && Arrays.equals(m_parts, ((CompositeStyle) o).m_parts);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(m_parts);
    }

    @Override
    public String toString() {
        return "CompositeStyle" + Arrays.toString(m_parts);
    }
}

// Stand-in for the host framework: turns a style string such as
// "Pen (1,2,0) Brush (2,16777215,0)" into a style, one part per clause.
package com.zalberio.midev.style.mapbasic;

import com.zalberio.midev.style.CompositeStyle;
import com.zalberio.midev.style.IStyle;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class MapBasicStyleConvertor {
    private static final Pattern CLAUSE = Pattern.compile("(\\w+)\\s*\\(([^)]*)\\)");

    /** One clause of a style string: its keyword and arguments, compared without spaces or case. */
    public record Clause(String name, String arguments) implements IStyle {
    }

    private MapBasicStyleConvertor() {
    }

    public static IStyle getStyle(String mapbasic) {
        CompositeStyle style = new CompositeStyle();
        Matcher m = CLAUSE.matcher(mapbasic);
        while (m.find()) {
            String name = m.group(1).toLowerCase(Locale.ROOT);
            Clause clause = new Clause(name, m.group(2).replaceAll("\\s", "").toLowerCase(Locale.ROOT));
            switch (name) {
                case "pen": style.setLineStyle(clause); break;
                case "brush": style.setAreaStyle(clause); break;
                case "symbol": style.setPointStyle(clause); break;
                case "font": style.setTextStyle(clause); break;
                default: throw new IllegalArgumentException("Unknown style clause: " + m.group());
            }
        }
        return style;
    }
}

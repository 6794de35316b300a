// Stand-in for the host framework: the codes identifying a coordinate system.
package com.zalberio.midev.coordsys;

import com.zalberio.midev.util.Code;
import java.util.List;

public class CodeSet {
    private final List<Code> codes;

    public CodeSet(Code... codes) {
        this.codes = List.of(codes);
    }

    public Code getFirstCode(String codeSpace) {
        for (Code c : codes) {
            if (c.getCodeSpace().equalsIgnoreCase(codeSpace)) return c;
        }
        return null;
    }
}

// Stand-in for the host framework: a code within a code space, e.g. EPSG 4326.
package com.zalberio.midev.util;

public class Code {
    private final String codeSpace, code;

    public Code(String codeSpace, String code) {
        this.codeSpace = codeSpace;
        this.code = code;
    }

    public String getCodeSpace() { return codeSpace; }
    public String getCode() { return code; }
}

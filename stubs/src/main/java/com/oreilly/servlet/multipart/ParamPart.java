// Stand-in for cos (com.oreilly.servlet.multipart) 05Nov2002: a form field of a multipart body.
package com.oreilly.servlet.multipart;

import java.io.UnsupportedEncodingException;

public class ParamPart extends Part {
    private final byte[] value;
    private final String encoding;

    ParamPart(String name, byte[] value, String encoding) {
        super(name);
        this.value = value;
        this.encoding = encoding;
    }

    /** The value decoded with the parser's encoding at the time the part was read. */
    public String getStringValue() throws UnsupportedEncodingException {
        return getStringValue(encoding);
    }

    public String getStringValue(String encoding) throws UnsupportedEncodingException {
        return new String(value, encoding);
    }
}

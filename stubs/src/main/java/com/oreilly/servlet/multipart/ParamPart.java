// Stand-in for cos (com.oreilly.servlet.multipart) 05Nov2002: a form field of a multipart body.
package com.oreilly.servlet.multipart;

import java.io.UnsupportedEncodingException;

public class ParamPart extends Part {
    private final byte[] value;

    ParamPart(String name, byte[] value) {
        super(name);
        this.value = value;
    }

    public String getStringValue(String encoding) throws UnsupportedEncodingException {
        return new String(value, encoding);
    }
}

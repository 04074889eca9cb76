// Stand-in for cos (com.oreilly.servlet.multipart) 05Nov2002: the served jar lacks members that
// coldfusion.filter.FormScope calls, so these four classes replace it with just the members called.
package com.oreilly.servlet.multipart;

public abstract class Part {
    private final String name;

    Part(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public boolean isFile() {
        return false;
    }
}

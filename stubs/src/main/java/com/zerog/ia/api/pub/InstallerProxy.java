// Stand-in for the installer framework's install-time proxy: the installer variables, read,
// written and substituted into text. Names may be given with or without their enclosing '$'.
package com.zerog.ia.api.pub;

import java.util.Map;

public class InstallerProxy implements ActionProxy {

    private final Map<String, Object> variables;

    InstallerProxy(Map<String, Object> variables) {
        this.variables = variables;
    }

    /** Replaces each $NAME$ of a set variable by its value; any other text stays as it is. */
    public String substitute(String text) {
        StringBuilder out = new StringBuilder();
        int pos = 0;
        while (true) {
            int start = text.indexOf('$', pos);
            int end = start < 0 ? -1 : text.indexOf('$', start + 1);
            if (end < 0) {
                out.append(text, pos, text.length());
                return out.toString();
            }
            Object value = variables.get(text.substring(start + 1, end));
            if (value != null) {
                out.append(text, pos, start).append(value);
                pos = end + 1;
            } else {
                // The closing '$' may open the next name.
                out.append(text, pos, end);
                pos = end;
            }
        }
    }

    public void setVariable(String name, Object value) {
        variables.put(bare(name), value);
    }

    public Object getVariable(String name) {
        return variables.get(bare(name));
    }

    private static String bare(String name) {
        if (name.length() > 1 && name.startsWith("$") && name.endsWith("$")) {
            return name.substring(1, name.length() - 1);
        }
        return name;
    }
}

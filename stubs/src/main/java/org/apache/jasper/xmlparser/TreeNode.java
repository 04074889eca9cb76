// Stands in for org.apache.jasper.xmlparser.TreeNode of Tomcat's Jasper: no version on Maven Central
// has both ParserUtils(boolean) and TreeNode.removeNode, so this holds just the members the project calls.
package org.apache.jasper.xmlparser;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A node of an XML tree: a name, attributes in document order, an optional text body and child
 * nodes.
 */
public class TreeNode {

    private final String name;
    private final Map<String, String> attributes = new LinkedHashMap<String, String>();
    private final List<TreeNode> children = new ArrayList<TreeNode>();
    private String body;

    /** Makes the node and, if parent is not null, appends it to the parent's children. */
    public TreeNode(String name, TreeNode parent) {
        this.name = name;
        if (parent != null) {
            parent.children.add(this);
        }
    }

    public String getName() {
        return name;
    }

    public void addAttribute(String name, String value) {
        attributes.put(name, value);
    }

    /** The attribute's value, or null if the node has no such attribute. */
    public String findAttribute(String name) {
        return attributes.get(name);
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    /** The first child of that name, or null. */
    public TreeNode findChild(String name) {
        for (TreeNode child : children) {
            if (child.name.equals(name)) {
                return child;
            }
        }
        return null;
    }

    /**
     * The children of that name, taken as a copy, so the caller may remove nodes while it iterates.
     */
    public Iterator<TreeNode> findChildren(String name) {
        List<TreeNode> found = new ArrayList<TreeNode>();
        for (TreeNode child : children) {
            if (child.name.equals(name)) {
                found.add(child);
            }
        }
        return found.iterator();
    }

    /** Removes that direct child; a node that is not a child (or null) leaves the tree as it is. */
    public void removeNode(TreeNode node) {
        children.remove(node);
    }

    /** The tree from this node down, written as XML. */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        toString(sb, 0, this);
        return sb.toString();
    }

    /** Writes node and its children as XML at the given indent; children go through this method too. */
    protected void toString(StringBuilder sb, int indent, TreeNode node) {
        indent(sb, indent);
        sb.append('<').append(node.name);
        for (Map.Entry<String, String> attribute : node.attributes.entrySet()) {
            sb.append(' ').append(attribute.getKey()).append("=\"").append(escape(attribute.getValue(), true)).append('"');
        }
        boolean hasBody = node.body != null && node.body.length() > 0;
        if (node.children.isEmpty()) {
            if (hasBody) {
                sb.append('>').append(escape(node.body, false)).append("</").append(node.name).append(">\n");
            } else {
                sb.append("/>\n");
            }
            return;
        }
        sb.append(">\n");
        if (hasBody) {
            indent(sb, indent + 2);
            sb.append(escape(node.body, false)).append('\n');
        }
        for (TreeNode child : node.children) {
            toString(sb, indent + 2, child);
        }
        indent(sb, indent);
        sb.append("</").append(node.name).append(">\n");
    }

    private static void indent(StringBuilder sb, int indent) {
        for (int i = 0; i < indent; i++) {
            sb.append(' ');
        }
    }

    private static String escape(String text, boolean attribute) {
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
            case '&':
                sb.append("&amp;");
                break;
            case '<':
                sb.append("&lt;");
                break;
            case '>':
                sb.append("&gt;");
                break;
            case '"':
                sb.append(attribute ? "&quot;" : "\"");
                break;
            default:
                sb.append(c);
            }
        }
        return sb.toString();
    }
}

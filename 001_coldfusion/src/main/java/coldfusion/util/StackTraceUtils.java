package coldfusion.util;

import coldfusion.compiler.ASTfunctionDefinition;
import coldfusion.compiler.NeoTranslationContext;
import coldfusion.compiler.Node;
import coldfusion.runtime.Array;
import coldfusion.runtime.Struct;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns a Java stack into the CFML call stack. Templates run by the evaluator leave no CFML
 * frames of their own in the Java stack: the evaluator records here, per thread, the statement
 * nodes it is running (enter on start, removed at their end), and the CFML part of the thread's
 * stack is made of them: a node that is not inside the one before it starts a new frame (a
 * function called, a template included).
 */
public class StackTraceUtils {

    private static final ThreadLocal<List<Node>> running = ThreadLocal.withInitial(ArrayList::new);

    /** Records n as running in this thread; the caller removes the list's last element when n ends. */
    public static List<Node> enter(Node n) {
        // The live list is returned, so the caller removes from the same list it added to.
        List<Node> nodes = running.get();
        nodes.add(n);
        return nodes;
    }

    private static boolean inside(Node n, Node outer) {
        // A node counts as inside itself.
        for (Node p = n; p != null; p = p.jjtGetParent()) {
            if (p == outer) {
                return true;
            }
        }
        return false;
    }

    /** The frames, innermost first: structs of Template, LineNumber and Function ("" outside functions). */
    public static List java2cfStack(StackTraceElement[] stack) {
        return frames(false);
    }

    /** The tag context of an error: per frame, innermost first, the template, line and column of its innermost node. */
    public static List tagContext() {
        return frames(true);
    }

    private static List frames(boolean tagContext) {
        List<Node> nodes = running.get();
        Array frames = new Array();
        Node last = null;
        for (int i = 0; i < nodes.size(); i++) {
            Node n = nodes.get(i);
            if (n == null) {
                // A null entry is skipped and does not end a frame.
                continue;
            }
            // Each node is compared with the previous node only. E.g. nodes A, then B inside A,
            // then C not inside B give two frames, [C, A]. A's frame shows B's line, since each
            // inner node overwrites its frame's fields.
            if (last == null || !inside(n, last)) {
                // Frames are added at the front, so the list is innermost first.
                frames.add(0, new Struct());
            }
            Struct frame = (Struct) frames.get(0);
            NeoTranslationContext tc = n.getTranslationContext();
            String template = tc == null || tc.getPageFile() == null ? "" : tc.getPageFile().getPath();
            // The line is 0 when the node has no start token, and the template is "" when there is
            // no page file.
            int line = n.getStartToken() == null ? 0 : n.getStartToken().beginLine;
            if (tagContext) {
                frame.put("TEMPLATE", template);
                frame.put("LINE", Integer.valueOf(line));
                frame.put("COLUMN", Integer.valueOf(n.getStartToken() == null ? 0 : n.getStartToken().beginColumn));
            } else {
                ASTfunctionDefinition f = n.getFunctionDef();
                frame.put("Template", template);
                // LineNumber is a Double here, while the tag context's LINE is an Integer.
                frame.put("LineNumber", Double.valueOf(line));
                frame.put("Function", f == null || f.functionName == null ? "" : f.functionName);
            }
            last = n;
        }
        return frames;
    }

    /** The frames as lines: "function (template:line)", or "template:line" outside functions. */
    public static List java2cfStringStack(StackTraceElement[] stack) {
        List frames = java2cfStack(stack);
        List lines = new ArrayList();
        for (int i = 0; i < frames.size(); i++) {
            Struct f = (Struct) frames.get(i);
            String place = f.get("Template") + ":" + coldfusion.runtime.Cast._String(f.get("LineNumber"));
            lines.add("".equals(f.get("Function")) ? place : f.get("Function") + " (" + place + ")");
        }
        return lines;
    }
}

package coldfusion.compiler;

import coldfusion.runtime.AbortException;
import coldfusion.runtime.Array;
import coldfusion.runtime.CFOutput;
import coldfusion.runtime.CFPage;
import coldfusion.runtime.Cast;
import coldfusion.runtime.RequestMonitor;
import coldfusion.runtime.CfJspPage;
import coldfusion.runtime.Closure;
import coldfusion.runtime.CustomException;
import coldfusion.runtime.ExpressionException;
import coldfusion.runtime.LocalScope;
import coldfusion.runtime.NeoException;
import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.QueryFunction;
import coldfusion.runtime.Struct;
import coldfusion.runtime.TemplatePage;
import coldfusion.runtime.TemplateProxy;
import coldfusion.runtime.UDFMethod;
import coldfusion.xml.rpc.ServiceProxy;
import coldfusion.runtime.UndefinedVariableException;
import coldfusion.sql.QueryTable;
import coldfusion.tagext.GenericTag;
import coldfusion.tagext.validation.CFMLTagLibrary;
import coldfusion.tagext.io.FileStreamWrapper;
import coldfusion.tagext.io.FileUtils;
import coldfusion.tagext.lang.CustomTag;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTag;
import javax.servlet.jsp.tagext.DynamicAttributes;
import javax.servlet.jsp.tagext.IterationTag;
import javax.servlet.jsp.tagext.Tag;
import javax.servlet.jsp.tagext.TryCatchFinally;

/**
 * Runs an analysed tree against a page: statements write to the page's output and set its
 * variables, expressions give their values. Built-in functions are the page's methods
 * (BuiltinFunctions), operators follow Operators; with precise set, arithmetic is BigDecimal.
 */
final class TreeEvaluator {

    /** Ends a loop (break). */
    static final class BreakSignal extends RuntimeException {
        private static final long serialVersionUID = 1L;

        BreakSignal() {
            // No suppressed exceptions and no stack trace. These are thrown for control flow on
            // every break, continue and return, and they carry no state, so one instance can be
            // shared.
            super(null, null, false, false);
        }
    }

    /** Ends an iteration of a loop (continue). */
    static final class ContinueSignal extends RuntimeException {
        private static final long serialVersionUID = 1L;

        ContinueSignal() {
            super(null, null, false, false);
        }
    }

    /** Ends the page or function with a value (return). */
    static final class ReturnSignal extends RuntimeException {
        private static final long serialVersionUID = 1L;
        /**
         * Null for a return without a value.
         */
        final Object value;

        ReturnSignal(Object value) {
            super(null, null, false, false);
            this.value = value;
        }
    }

    /** cfrethrow outside a cfcatch. */
    static class RethrowOutsideCatchException extends ExpressionException {
        private static final long serialVersionUID = 1L;

        RethrowOutsideCatchException() {
            msg = "cfrethrow can only be used inside a cfcatch block.";
        }
    }

    /** A tag that has no handler to run it. */
    static class UnsupportedTagException extends ExpressionException {
        private static final long serialVersionUID = 1L;

        UnsupportedTagException(String tag) {
            msg = "The tag " + tag + " has no handler.";
        }
    }

    /**
     * A thrown signal holds nothing, so one instance serves every break and every continue.
     */
    private static final BreakSignal BREAK = new BreakSignal();
    private static final ContinueSignal CONTINUE = new ContinueSignal();

    private final CFPage page;
    private final boolean precise;

    /** In a cfquery body: single quotes in the values of #expr# parts are doubled. */
    private boolean escapeQuotes;

    /** The exceptions of the cfcatch blocks being run, innermost last (for cfrethrow). */
    private final List caught = new ArrayList();

    /** The arguments of the cfinvoke tags being run, innermost last. */
    private final List invokeArguments = new ArrayList();

    /**
     * The query and rows of the group whose body runs, and its tag's name (an inner tag of that
     * name loops over the rows or groups them further); null outside one.
     */
    private QueryTable groupQuery;
    /**
     * groupStart and groupEnd are 1-based rows, both inclusive.
     */
    private String groupTag;
    private int groupStart;
    private int groupEnd;

    TreeEvaluator(CFPage page, boolean precise) {
        this.page = page;
        this.precise = precise;
    }

    private NeoPageContext pc() {
        return page.pageContext;
    }

    private JspWriter out() {
        return page.pageContext.getOut();
    }

    /* Statements */

    void runChildren(Node n) {
        for (int i = 0; i < n.jjtGetNumChildren(); i++) {
            run(n.jjtGetChild(i));
        }
    }

    void run(Node n) {
        // The node is pushed on the list of running nodes and popped in finally, so the list keeps
        // matching the nesting even when a signal or an error leaves the node.
        List running = coldfusion.util.StackTraceUtils.enter(n);
        try {
            runNode(n);
        } catch (NeoException e) {
            throw at(e, n);
        } finally {
            running.remove(running.size() - 1);
        }
    }

    /** A CFML error's place: the template and line of n, the innermost node it came out of. */
    private static NeoException at(NeoException e, Node n) {
        NeoTranslationContext tc = n == null ? null : n.getTranslationContext();
        // Only an error with no line yet is placed. The innermost node that has a page file and a
        // start token wins, and outer nodes leave it alone.
        if (e.line == 0 && tc != null && tc.getPageFile() != null && n.getStartToken() != null) {
            e.template = tc.getPageFile().getPath();
            e.line = n.getStartToken().beginLine;
            e.tagContext = coldfusion.util.StackTraceUtils.tagContext();
        }
        return e;
    }

    private void runNode(Node n) {
        if (n == null) {
            return;
        }
        if (n instanceof ASTliteral && !escapeQuotes && ((ASTliteral) n).tokens.size() > 1) {
            // each piece is written in turn: a function called in #...# writes after the text before it
            for (Iterator it = ((ASTliteral) n).tokens.iterator(); it.hasNext();) {
                Object piece = it.next();
                write(Cast._String(piece instanceof Node ? eval((Node) piece) : piece));
            }
        } else if (n instanceof ASTliteral) {
            // A one-piece literal, or any literal in a cfquery body, where the whole text is built
            // first with its quotes doubled.
            write(escapeQuotes ? quotedText((ASTliteral) n) : Cast._String(eval(n)));
        } else if (n instanceof ASTcfscriptStatement) {
            statement((ASTcfscriptStatement) n);
        } else if (isLoop(n)) {
            cfloop((TagNode) n);
        } else if (n instanceof TagNode) {
            tag((TagNode) n);
        } else if (n instanceof ASTcftry) {
            cftry((ASTcftry) n);
        } else if (n instanceof ASTcfswitch) {
            cfswitch((ASTcfswitch) n);
        } else if (n instanceof ASTfunctionDefinition || n instanceof ASTparameterDefinition) {
            // functions are defined by the page's function table, not run in line
        } else if (n instanceof ASTvariableDefinition) {
            declare(n);
        } else if (n instanceof ASTstart) {
            // The functions are defined before any statement runs, so a call placed above a
            // function's definition still finds it.
            defineFunctions((ASTstart) n);
            runChildren(n);
        } else if (n instanceof ExprNode) {
            eval(n);
        } else {
            // Any other node runs its children in order.
            runChildren(n);
        }
    }

    /**
     * Defines the page's functions (its function table) in the variables scope before its code
     * runs; in a component, the ones not private are its methods in this too.
     */
    private void defineFunctions(ASTstart start) {
        if (start.factoredNodes == null) {
            return;
        }
        NeoPageContext.Frame frame = pc().getFrame();
        // owner is the component instance when the frame's this scope is one; on a plain page the
        // functions go only to the variables scope.
        TemplateProxy owner = frame != null && frame.thisScope instanceof TemplateProxy ? (TemplateProxy) frame.thisScope : null;
        for (Iterator it = start.factoredNodes.values().iterator(); it.hasNext();) {
            ASTfunctionDefinition def = (ASTfunctionDefinition) it.next();
            TreeFunction body = new TreeFunction(def, precise);
            body.superScope = owner != null ? frame.superScope : null;
            UDFMethod f = new UDFMethod(def.functionName, body, owner);
            pc().getVariableScope().put(def.functionName, f);
            // Any access value but the word private, case ignored, also makes the function a
            // method of this.
            if (owner != null && !"private".equalsIgnoreCase(TreeFunction.constant(def.getAttrNode("access")))) {
                owner.put(def.functionName, f);
            }
        }
    }

    /** var declarations: the names go to the running function's local scope. */
    private void declare(Node n) {
        NeoPageContext.Frame frame = pc().getFrame();
        for (int i = 0; i < n.jjtGetNumChildren(); i++) {
            Node c = n.jjtGetChild(i);
            Node lval = c instanceof ASTcfscriptStatement ? c.getNamedAttribute("LVAL") : null;
            // Only var name [= value] inside a function frame goes to the local scope; other
            // forms, and var outside a function, run as ordinary statements.
            if (frame != null && frame.local != null && lval instanceof ASTsimpleVariableReference) {
                Node rval = c.getNamedAttribute("RVAL");
                // var x without a value gets "".
                frame.local.put(variableName((ASTsimpleVariableReference) lval), rval == null ? "" : page._arrayAssign(eval(rval)));
            } else {
                run(c);
            }
        }
    }

    /** A cfquery body's text: each #expr# value with its single quotes doubled, but PreserveSingleQuotes'. */
    private String quotedText(ASTliteral lit) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < lit.tokens.size(); i++) {
            Object piece = lit.tokens.get(i);
            if (!(piece instanceof Node)) {
                b.append(Cast._String(piece));
                continue;
            }
            String value = Cast._String(eval((Node) piece));
            // Only an unscoped call named PreserveSingleQuotes, case ignored, keeps its quotes.
            // With x = "O'Brien", "n = '#x#'" gives "n = 'O''Brien'". Text outside #...# is never
            // changed.
            boolean preserve = piece instanceof ASTruntimeCall && ((ASTruntimeCall) piece).getStem() == null
                    && ((ASTruntimeCall) piece).getFunctionName().equalsIgnoreCase("PreserveSingleQuotes");
            b.append(preserve ? value : value.replace("'", "''"));
        }
        return b.toString();
    }

    private void write(String s) {
        try {
            out().write(s);
        } catch (IOException e) {
            // Wrapped as a NeoException so run() can attach the template and line.
            throw new NeoException(e);
        }
    }

    private void statement(ASTcfscriptStatement s) {
        switch (s.getStatementType()) {
        case ASTcfscriptStatement.ASSIGNMENT: {
            Node lval = s.getNamedAttribute("LVAL");
            Node rval = s.getNamedAttribute("RVAL");
            // An assignment missing either side does nothing.
            if (lval != null && rval != null) {
                assign(lval, page._arrayAssign(eval(rval)));
            }
            break;
        }
        case ASTcfscriptStatement.EXPRESSION:
            eval(s.getNamedAttribute("EXPR"));
            break;
        case ASTcfscriptStatement.IF:
            // Child 0 is the then-branch and child 1 the else, when there is one.
            if (Cast._boolean(eval(s.getNamedAttribute("PREDICATE")))) {
                run(s.jjtGetChild(0));
            } else if (s.jjtGetNumChildren() > 1) {
                run(s.jjtGetChild(1));
            }
            break;
        case ASTcfscriptStatement.FOR: {
            // run(null) does nothing, so a for loop without init or update works, and one without
            // a test loops until break.
            run(s.getNamedAttribute("INIT"));
            Node test = s.getNamedAttribute("TEST");
            while (test == null || Cast._boolean(eval(test))) {
                if (!loopBody(s.jjtGetChild(0))) {
                    break;
                }
                // Runs after a pass that ended normally or with continue, not after break.
                run(s.getNamedAttribute("UPDATE"));
            }
            break;
        }
        case ASTcfscriptStatement.FOR_IN: {
            // The collection is evaluated once. ITEM is set with assign, so any reference works as
            // the loop variable.
            Object collection = eval(s.getNamedAttribute("COLLECTION"));
            Node item = s.getNamedAttribute("ITEM");
            for (Iterator it = items(collection); it.hasNext();) {
                assign(item, it.next());
                if (!loopBody(s.jjtGetChild(0))) {
                    break;
                }
            }
            break;
        }
        case ASTcfscriptStatement.WHILE:
            while (Cast._boolean(eval(s.getNamedAttribute("TEST")))) {
                if (!loopBody(s.jjtGetChild(0))) {
                    break;
                }
            }
            break;
        case ASTcfscriptStatement.DO_WHILE:
            // The body runs once before the first test, and break leaves without testing.
            do {
                if (!loopBody(s.jjtGetChild(0))) {
                    break;
                }
            } while (Cast._boolean(eval(s.getNamedAttribute("TEST"))));
            break;
        case ASTcfscriptStatement.RETURN: {
            Node rval = s.getNamedAttribute("RVAL");
            // The value is evaluated before the signal is thrown, so an error in it is placed at
            // this statement.
            throw new ReturnSignal(rval == null ? null : eval(rval));
        }
        case ASTcfscriptStatement.BREAK:
            throw BREAK;
        case ASTcfscriptStatement.CONTINUE:
            throw CONTINUE;
        default:
            // Blocks and other statement kinds run their children.
            runChildren(s);
        }
    }

    /**
     * Runs one pass of a loop's body (a statement, or the children of a cfloop); false when it
     * ended with break.
     */
    private boolean loopBody(Node body) {
        try {
            // A cfloop's body is its children; a script loop's body is one statement.
            if (isLoop(body)) {
                runChildren(body);
            } else {
                run(body);
            }
        } catch (BreakSignal b) {
            return false;
        } catch (ContinueSignal c) {
            // next pass
        }
        return true;
    }

    /** The values a for-in or collection loop visits: a struct's keys, an array's elements. */
    private static Iterator items(Object collection) {
        if (collection instanceof Map) {
            // The keys are copied first, so the loop visits the keys present at its start even if
            // the body adds or removes some.
            return new ArrayList(((Map) collection).keySet()).iterator();
        }
        if (collection instanceof Object[]) {
            return java.util.Arrays.asList((Object[]) collection).iterator();
        }
        if (collection instanceof QueryTable) {
            List rows = new ArrayList();
            // Each row becomes a struct of its columns, for rows 1 up to the record count.
            for (int r = 1; r <= ((QueryTable) collection).getRecordCount(); r++) {
                rows.add(QueryFunction.QueryGetRow(collection, r));
            }
            return rows.iterator();
        }
        return new ArrayList(Cast._List(collection)).iterator();
    }

    /* Tags */

    private Object attr(TagNode tag, String name) {
        // Looked up upper-cased, though findAttribute ignores case anyway. A missing attribute
        // gives null, which differs from an empty value.
        Node v = tag.getAttrNode(name.toUpperCase());
        return v == null ? null : eval(v);
    }

    private String attrString(TagNode tag, String name, String dflt) {
        Object v = attr(tag, name);
        return v == null ? dflt : Cast._String(v);
    }

    /** A cfloop tag, or cfloop(...) {...} in script. */
    private static boolean isLoop(Node n) {
        return n instanceof ASTcfloop || n instanceof ASTcftag && "cfloop".equalsIgnoreCase(((ASTcftag) n).getTagName());
    }

    private void cfloop(TagNode loop) {
        if (loop.id == cfml40TreeConstants.JJTCFTAG && (loop instanceof ASTcfloop || loop.getAttrNode("FILE") != null
                || loop.getAttrNode("QUERY") != null || inGroup(loop))) {
            // the analyzer hands query, group and file loops (and a group's inner loop) over as tags
            if (loop.getAttrNode("FILE") != null) {
                fileLoop(loop);
            } else if (loop.getAttrNode("QUERY") != null || inGroup(loop)) {
                queryLoop(loop, () -> loopBody(loop));
            } else {
                tag(loop);
            }
            return;
        }
        Node index = loop.getAttrNode("INDEX");
        Node item = loop.getAttrNode("ITEM");
        String indexName = index == null ? null : Cast._String(eval(index));
        String itemName = item == null ? null : Cast._String(eval(item));
        // A list or array loop needs a variable to set.
        if (indexName == null && itemName == null && (loop.getAttrNode("LIST") != null || loop.getAttrNode("ARRAY") != null)) {
            throw new CFMLTagLibrary.MissingAttributeException("cfloop", "index or item");
        }
        if (loop.getAttrNode("FROM") != null) {
            if (loop.getAttrNode("TO") == null) {
                throw new CFMLTagLibrary.MissingAttributeException("cfloop", "to");
            }
            double from = Cast._double(attr(loop, "FROM"));
            double to = Cast._double(attr(loop, "TO"));
            Object stepValue = attr(loop, "STEP");
            // step defaults to 1. The loop counts up when step > 0 and down otherwise: from 1 to
            // 10 step 3 gives 1, 4, 7, 10; from 10 to 1 step -2 gives 10, 8, 6, 4, 2; from 5 to 1
            // with step 1 runs no pass.
            double step = stepValue == null ? 1 : Cast._double(stepValue);
            for (double i = from; step > 0 ? i <= to : i >= to; i += step) {
                // i is the loop's own counter, so changing the index variable in the body does not
                // change the passes. The index is set as a Double.
                pc().setAttribute(indexName, Double.valueOf(i));
                // With step 0 the body runs once rather than forever.
                if (!loopBody(loop) || step == 0) {
                    break;
                }
            }
        } else if (loop.getAttrNode("CONDITION") != null) {
            Node condition = loop.getAttrNode("CONDITION");
            Object c = eval(condition);
            // condition="i LT 5" is the text of an expression, evaluated before each pass
            EvaluateFunction test = c instanceof String && !CfJspPage.internalIsBoolean(c)
                    ? ExprClassLoader.compileStatement((String) c) : null;
            // The text is compiled once, before the first pass. A value that is a boolean, or not
            // a string, makes the attribute itself be evaluated again before each pass.
            while (Cast._boolean(test != null ? test.evaluate(page, null) : eval(condition))) {
                if (!loopBody(loop)) {
                    break;
                }
            }
        } else if (loop.getAttrNode("LIST") != null) {
            String delimiters = attrString(loop, "DELIMITERS", ",");
            // The default delimiter is a comma.
            List elements = CFPage.ListToArray(attrString(loop, "LIST", ""), delimiters);
            // index wins over item here.
            String name = indexName != null ? indexName : itemName;
            for (Iterator it = elements.iterator(); it.hasNext();) {
                pc().setAttribute(name, it.next());
                if (!loopBody(loop)) {
                    break;
                }
            }
        } else if (loop.getAttrNode("ARRAY") != null) {
            List elements = Cast._List(attr(loop, "ARRAY"));
            for (int i = 0; i < elements.size(); i++) {
                // With item, item holds the element and index its 1-based position: ["a", "b"]
                // gives a and 1, then b and 2. With only index, index holds the element.
                if (itemName != null) {
                    pc().setAttribute(itemName, elements.get(i));
                    if (indexName != null) {
                        pc().setAttribute(indexName, Double.valueOf(i + 1));
                    }
                } else {
                    pc().setAttribute(indexName, elements.get(i));
                }
                if (!loopBody(loop)) {
                    break;
                }
            }
        } else if (loop.getAttrNode("COLLECTION") != null) {
            Object collection = attr(loop, "COLLECTION");
            // item wins over index here, the other way round from a list loop.
            String name = itemName != null ? itemName : indexName;
            for (Iterator it = items(collection); it.hasNext();) {
                pc().setAttribute(name, it.next());
                if (!loopBody(loop)) {
                    break;
                }
            }
        } else {
            // Any other cfloop is left to its handler.
            tag(loop);
        }
    }

    /**
     * Runs body once for each row of the query that the tag's query attribute names, from
     * startrow to endrow (or maxrows rows), with that row current; false from body ends the loop.
     * With group (columns), body runs once for each run of rows of equal group values, at its
     * first row; a tag without query in body (an inner loop or group) runs over that run's rows.
     * The query's current row is put back afterwards.
     */
    private void queryLoop(TagNode tag, java.util.function.BooleanSupplier body) {
        // Without a query attribute this is an inner loop of a group, running over the group's
        // query and rows.
        boolean inner = tag.getAttrNode("QUERY") == null;
        Object q = inner ? groupQuery : attr(tag, "QUERY");
        // A query may be given by its variable's name.
        if (q instanceof String) {
            q = pc().findAttribute((String) q);
        }
        if (!(q instanceof QueryTable)) {
            throw new Cast.ValueConversionException(q, "query");
        }
        QueryTable query = (QueryTable) q;
        Object startValue = attr(tag, "STARTROW");
        Object endValue = attr(tag, "ENDROW");
        Object maxValue = attr(tag, "MAXROWS");
        // A startrow below 1 counts as 1, and an endrow past the end counts as the last row. An
        // inner loop ignores both.
        int start = inner ? groupStart : startValue == null ? 1 : Math.max(1, Cast._int(startValue));
        int end = inner ? groupEnd : endValue == null ? query.getRecordCount() : Math.min(Cast._int(endValue), query.getRecordCount());
        // maxrows counts from start: startrow 3 with maxrows 5 gives rows 3 to 7. A value of 0
        // gives no row, and a negative value is ignored.
        if (maxValue != null && Cast._int(maxValue) >= 0) {
            end = Math.min(end, start + Cast._int(maxValue) - 1);
        }
        Object group = attr(tag, "GROUP");
        // Comma-separated column names; sameGroup trims each one.
        List columns = group == null ? null : CFPage.ListToArray(Cast._String(group), ",");
        Object caseValue = attr(tag, "GROUPCASESENSITIVE");
        // Groups compare with case unless groupcasesensitive is false.
        boolean caseSensitive = caseValue == null || Cast._boolean(caseValue);
        // The current row and the outer group are saved here and restored in finally, so an error
        // or a break leaves an enclosing loop as it was.
        int saved = query.getCurrentRow();
        QueryTable outerQuery = groupQuery;
        String outerTag = groupTag;
        int outerStart = groupStart;
        int outerEnd = groupEnd;
        pc().setQueryLoop(query);
        try {
            for (int row = start; row <= end;) {
                int last = row;
                // A group grows while the next row has the same values, and never past end. Only
                // adjacent rows group: the values A, A, B, A give the runs 1-2, 3 and 4.
                while (columns != null && last < end && sameGroup(query, columns, caseSensitive, row, last + 1)) {
                    last++;
                }
                // Without group, groupQuery stays null, so inGroup sends no inner tag to a group's
                // rows.
                groupQuery = columns == null ? null : query;
                groupTag = tag.getTagName();
                groupStart = row;
                groupEnd = last;
                // The run's first row is current while the body runs.
                seek(query, row);
                // A cfoutput body always returns true; a loop body returns false on break.
                if (!body.getAsBoolean()) {
                    break;
                }
                row = last + 1;
            }
        } finally {
            groupQuery = outerQuery;
            groupTag = outerTag;
            groupStart = outerStart;
            groupEnd = outerEnd;
            pc().setQueryLoop(null);
            // getCurrentRow is 0-based (row r is current when it gives r - 1), hence saved + 1.
            seek(query, saved + 1);
        }
    }

    private boolean inGroup(TagNode tag) {
        // Only a tag with the grouping tag's name, case ignored, takes part in the group.
        return groupQuery != null && groupTag.equalsIgnoreCase(tag.getTagName());
    }

    /** True when rows a and b hold the same values in the group columns. */
    private static boolean sameGroup(QueryTable q, List columns, boolean caseSensitive, int a, int b) {
        for (int i = 0; i < columns.size(); i++) {
            int col = q.findColumn(((String) columns.get(i)).trim());
            if (col == -1) {
                throw new QueryFunction.ColumnNotFoundException((String) columns.get(i), q.getColumnList());
            }
            String x = Cast._String(q.getField(a, col));
            String y = Cast._String(q.getField(b, col));
            // Values compare as their strings.
            if (caseSensitive ? !x.equals(y) : !x.equalsIgnoreCase(y)) {
                return false;
            }
        }
        return true;
    }

    /** Makes the 1-based row current. */
    private static void seek(QueryTable q, int row) {
        // To go back, the query is closed first and then stepped forward with next(). A row past
        // the end stops where next() gives false.
        if (q.getCurrentRow() > row - 1) {
            q.close();
        }
        while (q.getCurrentRow() < row - 1 && q.next()) {
        }
    }

    /** Runs the loop's body for each line of the file, or each run of characters characters. */
    private void fileLoop(TagNode loop) {
        // index wins over item.
        String name = attrString(loop, "INDEX", attrString(loop, "ITEM", null));
        Object characters = attr(loop, "CHARACTERS");
        // The path goes through FileOpen; the charset defaults to FileUtils' default.
        FileStreamWrapper f = page.FileOpen(attrString(loop, "FILE", ""), "read", attrString(loop, "CHARSET", FileUtils.DEFAULT_CHARSET));
        try {
            while (!f.isEndOfFile()) {
                // The file is read line by line, or characters characters at a time.
                pc().setAttribute(name, characters == null ? page.FileReadLine(f) : page.FileRead(f, Cast._String(characters)));
                if (!loopBody(loop)) {
                    break;
                }
            }
        } finally {
            // Closed even after a break or an error in the body.
            f.close();
        }
    }

    private void cftry(ASTcftry t) {
        try {
            run(t.jjtGetChild(0));
        } catch (BreakSignal | ContinueSignal | ReturnSignal | AbortException e) {
            throw e;
        } catch (Throwable e) {
            // A JspException is matched by its root cause.
            Throwable ex = unwrap(e);
            ASTcfcatch handler = null;
            // The first catch block whose type matches wins, in the order written.
            for (int i = 0; i < t.catchBlocks.size() && handler == null; i++) {
                ASTcfcatch c = (ASTcfcatch) t.catchBlocks.get(i);
                if (ExceptionTypes.matches(c.getExceptionType(), ex)) {
                    handler = c;
                }
            }
            if (handler == null) {
                // Without a match, the unwrapped throwable goes on unchanged, after the finally
                // block runs.
                throw sneaky(ex);
            }
            // Without var, the details are in cfcatch.
            String var = handler.getVarname() == null ? "cfcatch" : handler.getVarname();
            pc().setAttribute(var, ExceptionTypes.describe(ex));
            // Kept for a cfrethrow in the handler, and removed even when the handler throws.
            caught.add(ex);
            try {
                runChildren(handler);
            } finally {
                caught.remove(caught.size() - 1);
            }
        } finally {
            // Runs after the body, after a handler, and when an error or a signal passes through.
            if (t.finallyStmt != null) {
                run(t.finallyStmt);
            }
        }
    }

    private static Throwable unwrap(Throwable e) {
        // Only one level is unwrapped.
        if (e instanceof JspException && ((JspException) e).getRootCause() != null) {
            return ((JspException) e).getRootCause();
        }
        return e;
    }

    /** Throws any throwable unchanged. */
    static RuntimeException sneaky(Throwable t) {
        // The unchecked cast is erased, so a checked exception leaves without being declared. The
        // return type lets callers write throw sneaky(t); the return itself never happens.
        TreeEvaluator.<RuntimeException>sneakyThrow(t);
        return null;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> void sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }

    private void cfswitch(ASTcfswitch sw) {
        Object value = eval(sw.getNamedAttribute("EXPRESSION"));
        int matched = -1;
        int dflt = -1;
        // Case values are evaluated in order until one matches; a default is remembered wherever
        // it stands.
        for (int i = 0; i < sw.jjtGetNumChildren() && matched < 0; i++) {
            ASTcfcase c = (ASTcfcase) sw.jjtGetChild(i);
            if (c.isDefault) {
                dflt = i;
            } else if (caseMatches(sw, c, value)) {
                matched = i;
            }
        }
        // With no match, the default runs, or nothing does.
        if (matched < 0) {
            matched = dflt;
        }
        if (matched < 0) {
            return;
        }
        try {
            // A cfswitch tag runs only the matched case.
            if (sw.isCFSWITCH) {
                runChildren(sw.jjtGetChild(matched));
            } else {
                // script cases fall through to the next until a break
                for (int i = matched; i < sw.jjtGetNumChildren(); i++) {
                    runChildren(sw.jjtGetChild(i));
                }
            }
        } catch (BreakSignal b) {
            // end of the switch
        }
    }

    private boolean caseMatches(ASTcfswitch sw, ASTcfcase c, Object value) {
        Object caseValue = eval(c.getNamedAttribute("VALUE"));
        if (!sw.isCFSWITCH) {
            // A script case compares as the operators do: 1 matches "1.0", and strings match
            // without case.
            return Operators.compare(value, caseValue) == 0;
        }
        Node delims = c.getNamedAttribute("DELIMITERS");
        String d = delims == null ? "," : Cast._String(eval(delims));
        // A cfcase value is a list, so value="a,b" matches "A" and "b". Items compare as text
        // without case, so "01" does not match "1".
        List values = CFPage.ListToArray(Cast._String(caseValue), d);
        String v = Cast._String(value);
        for (int i = 0; i < values.size(); i++) {
            if (v.equalsIgnoreCase(Cast._String(values.get(i)))) {
                return true;
            }
        }
        return false;
    }

    private void tag(TagNode tag) {
        // Names are matched lower-cased; a tag not listed here runs through its handler.
        String name = tag.getTagName().toLowerCase();
        switch (name) {
        case "cfoutput": {
            // The writer is marked as inside cfoutput for the body and unmarked in finally.
            JspWriter w = out();
            if (w instanceof CFOutput) {
                ((CFOutput) w).cfoutput(true);
            }
            try {
                if (tag.getAttrNode("QUERY") != null || inGroup(tag)) {
                    queryLoop(tag, () -> {
                        runChildren(tag);
                        return true;
                    });
                } else {
                    runChildren(tag);
                }
            } finally {
                if (w instanceof CFOutput) {
                    ((CFOutput) w).cfoutput(false);
                }
            }
            return;
        }
        case "cfsilent": {
            // The body's output goes to a pushed body that is then dropped.
            pc().pushBody();
            try {
                runChildren(tag);
            } finally {
                pc().popBody();
            }
            return;
        }
        case "cfsetting": {
            Object only = attr(tag, "enablecfoutputonly");
            // Only a CFOutput writer knows enablecfoutputonly.
            if (only != null && out() instanceof CFOutput) {
                ((CFOutput) out()).setEnableCFOutputOnly(Cast._boolean(only));
            }
            if (attr(tag, "requesttimeout") != null) {
                RequestMonitor.setRequestTimeout(Cast._long(attr(tag, "requesttimeout")));
            }
            runChildren(tag);
            return;
        }
        case "cfthrow": {
            Object object = attr(tag, "object");
            // A throwable object is thrown as it is; otherwise any missing attribute is null in
            // the CustomException.
            if (object instanceof Throwable) {
                throw sneaky((Throwable) object);
            }
            throw new CustomException(attrString(tag, "type", null), attrString(tag, "message", null),
                    attrString(tag, "detail", null), attrString(tag, "errorcode", null),
                    attrString(tag, "extendedinfo", null));
        }
        case "cfrethrow":
            // The innermost error being handled is thrown again.
            if (caught.isEmpty()) {
                throw new RethrowOutsideCatchException();
            }
            throw sneaky((Throwable) caught.get(caught.size() - 1));
        case "cfabort": {
            String message = attrString(tag, "showerror", null);
            // showerror turns the abort into an Application error with that message.
            if (message != null) {
                throw new CustomException("Application", message, null, null, null);
            }
            throw new AbortException();
        }
        case "cfparam": {
            String varName = attrString(tag, "name", "");
            Object dflt = attr(tag, "default");
            // The default is applied before the type is checked, so the resulting value is what
            // must fit the type.
            CFPage._checkParam(varName, dflt, page);
            String type = attrString(tag, "type", null);
            if (type != null && !ExceptionTypes.isOfType(pc().findAttribute(varName), type)) {
                throw new CustomException("Expression", "Invalid parameter type.", "The value of " + varName
                        + " cannot be converted to " + type + ".", null, null);
            }
            return;
        }
        case "cfinclude":
            include(attrString(tag, "template", ""));
            return;
        case "cfsavecontent": {
            String variable = attrString(tag, "variable", "");
            // The body writes into a pushed body, and the variable is set only if the body ends
            // without an error.
            BodyContent body = pc().pushBody();
            try {
                runChildren(tag);
            } finally {
                pc().popBody();
            }
            // With append, the old value comes first; a missing old value counts as "".
            Object old = Cast._boolean(attr(tag, "append") == null ? Boolean.FALSE : attr(tag, "append"))
                    ? pc().findAttribute(variable) : null;
            pc().setAttribute(variable, (old == null ? "" : Cast._String(old)) + body.getString());
            return;
        }
        case "cflock": {
            Runnable release;
            try {
                release = coldfusion.runtime.RWLock.acquire(attr(tag, "generatedlock"), attrString(tag, "name", null),
                        attrString(tag, "scope", null), attr(tag, "timeout"), attrString(tag, "type", null),
                        attr(tag, "throwontimeout"));
            } catch (InterruptedException e) {
                throw new NeoException(e);
            }
            // A null release means the lock was not taken, and the body is then skipped. The
            // release runs in finally.
            if (release != null) {
                try {
                    runChildren(tag);
                } finally {
                    release.run();
                }
            }
            return;
        }
        case "cfthread": {
            // the body (a function the analyzer made of it) runs in the thread, with a page of its own
            Map attributes = new java.util.LinkedHashMap();
            // The attributes are evaluated here, in the calling thread, before the thread starts.
            for (int i = 0; tag.attrList != null && i < tag.attrList.jjtGetNumChildren(); i++) {
                ASTtagAttribute a = (ASTtagAttribute) tag.attrList.jjtGetChild(i);
                attributes.put(a.getName(), eval(a.getValueNode()));
            }
            Node body = tag.jjtGetNumChildren() > 0 ? tag.jjtGetChild(0) : null;
            int line = tag.getStartToken() == null ? 0 : tag.getStartToken().beginLine;
            try {
                // The body runs on a new evaluator for the thread's page, so only precise carries
                // over from this one.
                coldfusion.tagext.lang.ThreadTag.threadTag(page, line, attributes, body == null ? null
                        : threadPage -> new TreeEvaluator(threadPage, precise).runChildren(body), ExceptionTypes::describe);
            } catch (InterruptedException e) {
                throw new NeoException(e);
            }
            return;
        }
        case "cfinvoke": {
            // the other attributes and the cfinvokeargument tags of the body are the arguments
            Map args = new java.util.LinkedHashMap();
            // Later sources override earlier ones: argumentcollection first, then the tag's other
            // attributes, then each cfinvokeargument in the body.
            Object collection = attr(tag, "argumentcollection");
            if (collection instanceof Map) {
                args.putAll((Map) collection);
            }
            for (int i = 0; tag.attrList != null && i < tag.attrList.jjtGetNumChildren(); i++) {
                ASTtagAttribute a = (ASTtagAttribute) tag.attrList.jjtGetChild(i);
                // Names are matched lower-cased between spaces, so only whole names are left out.
                if (!" component method returnvariable argumentcollection ".contains(" " + a.getName().toLowerCase() + " ")) {
                    args.put(a.getName(), eval(a.getValueNode()));
                }
            }
            // The body's cfinvokeargument tags add to the innermost map.
            invokeArguments.add(args);
            try {
                runChildren(tag);
            } finally {
                invokeArguments.remove(invokeArguments.size() - 1);
            }
            Object component = attr(tag, "component");
            Object result;
            try {
                result = page.invoke(component == null ? "" : component, attrString(tag, "method", ""), args);
            } catch (RuntimeException | Error e) {
                throw e;
            } catch (Throwable t) {
                throw sneaky(t);
            }
            String variable = attrString(tag, "returnvariable", null);
            if (variable != null) {
                pc().setAttribute(variable, result);
            }
            return;
        }
        case "cfinvokeargument":
            // Outside a cfinvoke, or with omit true, the argument is dropped.
            if (!invokeArguments.isEmpty() && !Cast._boolean(attr(tag, "omit") == null ? Boolean.FALSE : attr(tag, "omit"))) {
                ((Map) invokeArguments.get(invokeArguments.size() - 1)).put(attrString(tag, "name", ""), attr(tag, "value"));
            }
            return;
        case "cfimport":
            if (tag.getAttrNode("PATH") != null) {
                // import a.b.*; or import a.b.Name;: where component names are looked up
                if (page.importList == null) {
                    page.importList = new ArrayList();
                }
                page.importList.add(attrString(tag, "path", ""));
                return;
            }
            if (tag.getAttrNode("TAGLIB") != null) {
                // the prefix's tags are the templates of the library's folder
                if (page.tagLibraries == null) {
                    page.tagLibraries = new java.util.HashMap();
                }
                // The prefix is stored upper-cased; the folder is resolved like an include.
                page.tagLibraries.put(attrString(tag, "prefix", "").toUpperCase(), file(attrString(tag, "taglib", "")));
                return;
            }
            genericTag(tag);
            return;
        case "cfproperty":
            // a component's property: its metadata, set up when the instance is made
            return;
        case "cftimer":
        case "cfprocessingdirective":
            runChildren(tag);
            return;
        case "cfexit":
            // The default method is exitTemplate.
            throw new CustomTag.ExitException(attrString(tag, "method", "exitTemplate"));
        case "cflocation": {
            javax.servlet.http.HttpServletResponse response = (javax.servlet.http.HttpServletResponse) pc().getResponse();
            // The status defaults to 302. The header is set before the abort ends the page.
            response.setStatus(Cast._int(attr(tag, "statuscode") == null ? "302" : attr(tag, "statuscode")));
            response.setHeader("Location", attrString(tag, "url", ""));
            throw new AbortException();
        }
        case "cfheader": {
            javax.servlet.http.HttpServletResponse response = (javax.servlet.http.HttpServletResponse) pc().getResponse();
            if (attr(tag, "statuscode") != null) {
                response.setStatus(Cast._int(attr(tag, "statuscode")));
            }
            if (attr(tag, "name") != null) {
                response.setHeader(attrString(tag, "name", ""), attrString(tag, "value", ""));
            }
            return;
        }
        case "cfcontent": {
            if (attr(tag, "file") != null || attr(tag, "variable") != null) {
                // the file's or the variable's bytes are the whole response
                String path = attrString(tag, "file", null);
                // An absolute file path is used as it is; a relative one is resolved from the
                // running template.
                File f = path == null ? null : new File(path).isAbsolute() ? new File(path) : file(path);
                try {
                    byte[] data = f == null ? Cast._Binary(attr(tag, "variable")) : java.nio.file.Files.readAllBytes(f.toPath());
                    pc().sendBinary(data, attrString(tag, "type", pc().getResponse().getContentType()));
                } catch (IOException e) {
                    throw new NeoException(e);
                }
                // The file is deleted only after its bytes have been sent.
                if (f != null && Cast._boolean(attr(tag, "deletefile") == null ? Boolean.FALSE : attr(tag, "deletefile"))) {
                    f.delete();
                }
                return;
            }
            if (attr(tag, "type") != null) {
                pc().getResponse().setContentType(attrString(tag, "type", ""));
            }
            // reset defaults to true, which clears what was written so far.
            if (Cast._boolean(attr(tag, "reset") == null ? Boolean.TRUE : attr(tag, "reset"))) {
                try {
                    out().clearBuffer();
                } catch (IOException e) {
                    throw new NeoException(e);
                }
            }
            return;
        }
        case "cflogout":
            coldfusion.runtime.SecurityScopeTracker.getInstance().logout(pc(), "current");
            return;
        case "cfflush":
            try {
                out().flush();
            } catch (IOException e) {
                throw new NeoException(e);
            }
            return;
        default:
            genericTag(tag);
        }
    }

    /** Runs the template at path (relative to the running one, or from the web root) in this page. */
    private void include(String path) {
        // An IOException, including a missing file, becomes MissingInclude; a ParseException in
        // the template goes on as it is.
        File file = file(path);
        EvaluateFunction body;
        try {
            body = TemplateCache.get(file);
        } catch (IOException e) {
            throw new CustomException("MissingInclude", "Could not find the included template " + path + ".",
                    e.getMessage(), null, null);
        }
        // The included file is the current path while it runs, so its own relative paths resolve
        // from it. The old path is restored in finally.
        String previous = page instanceof TemplatePage ? ((TemplatePage) page).setCurrentPath(file.getPath()) : null;
        try {
            body.run(this);
        } finally {
            if (page instanceof TemplatePage) {
                ((TemplatePage) page).setCurrentPath(previous);
            }
        }
    }

    /** A path relative to the running template, or from the web root when it starts with a slash. */
    private File file(String path) {
        // A leading slash or backslash means a path from the web root, resolved through the
        // servlet context when there is one; otherwise the path is used as given.
        if (path.startsWith("/") || path.startsWith("\\")) {
            String real = pc().getServletContext() == null ? null : pc().getServletContext().getRealPath(path);
            return new File(real != null ? real : path);
        }
        String current = page.getPagePath();
        // Without a page path, the path is relative to the working directory.
        return new File(current == null ? null : new File(current).getParentFile(), path);
    }

    /** Runs a tag through its handler by the JSP tag protocol. */
    private void genericTag(TagNode node) {
        Class handlerClass = node.tagClass;
        // tagClass comes from the analysis; without it the tag cannot run.
        if (handlerClass == null) {
            throw new UnsupportedTagException(node.getTagName());
        }
        Tag tag;
        try {
            // A new handler is made for each run, through its no-argument constructor.
            tag = (Tag) handlerClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new NeoException(e);
        }
        NeoPageContext pc = pc();
        tag.setPageContext(pc);
        tag.setParent(pc.getParentTag());
        if (tag instanceof CustomTag) {
            ((CustomTag) tag).setTagInfo(node.getTagName(),
                    node.templateInfo == null ? null : node.templateInfo.getTemplateName(), node.hasEndTag() || node.isEmpty());
        }
        if (node.attrList != null) {
            for (int i = 0; i < node.attrList.jjtGetNumChildren(); i++) {
                ASTtagAttribute a = (ASTtagAttribute) node.attrList.jjtGetChild(i);
                // Attributes are evaluated and set in the order written.
                setAttribute(tag, a.getName(), eval(a.getValueNode()));
            }
        }
        // Only a GenericTag becomes the parent of nested tags; otherwise the current parent stays.
        // The parent is restored in finally.
        GenericTag previousParent = pc.setParentTag(tag instanceof GenericTag ? (GenericTag) tag : pc.getParentTag());
        boolean previousEscape = escapeQuotes;
        // Once on, quote doubling stays on for nested tags; the flag is restored in finally.
        escapeQuotes = escapeQuotes || node.getEscapeSingleQuotes();
        try {
            int start = tag.doStartTag();
            // The body runs only when doStartTag asks for it and there is one. A tag without a
            // body that asks for one still gets a single doAfterBody below.
            if (start != Tag.SKIP_BODY && node.jjtGetNumChildren() > 0) {
                // Only a BodyTag that asks for buffering gets a body content, which is set and
                // initialised before the first pass.
                boolean buffered = start == BodyTag.EVAL_BODY_BUFFERED && tag instanceof BodyTag;
                if (buffered) {
                    BodyContent body = pc.pushBody();
                    ((BodyTag) tag).setBodyContent(body);
                    ((BodyTag) tag).doInitBody();
                }
                try {
                    int again;
                    do {
                        runChildren(node);
                        // The body repeats while doAfterBody returns EVAL_BODY_AGAIN; for a plain
                        // Tag it runs once.
                        again = tag instanceof IterationTag ? ((IterationTag) tag).doAfterBody() : Tag.SKIP_BODY;
                    } while (again == IterationTag.EVAL_BODY_AGAIN);
                } finally {
                    if (buffered) {
                        pc.popBody();
                    }
                }
            } else if (start != Tag.SKIP_BODY && tag instanceof IterationTag) {
                ((IterationTag) tag).doAfterBody();
            }
            // SKIP_PAGE ends the page, as cfabort does.
            if (tag.doEndTag() == Tag.SKIP_PAGE) {
                throw new AbortException();
            }
        } catch (BreakSignal | ContinueSignal | ReturnSignal | AbortException e) {
            // Signals and aborts skip doCatch but still get doFinally and release.
            throw e;
        } catch (Throwable e) {
            // A TryCatchFinally handler sees the throwable as it was thrown. If doCatch returns
            // normally, the error is handled and goes no further.
            if (tag instanceof TryCatchFinally) {
                try {
                    ((TryCatchFinally) tag).doCatch(e);
                } catch (Throwable t) {
                    throw sneaky(unwrap(t));
                }
            } else {
                throw sneaky(unwrap(e));
            }
        } finally {
            // The order is doFinally, then restoring the parent and the quote flag, then release.
            if (tag instanceof TryCatchFinally) {
                ((TryCatchFinally) tag).doFinally();
            }
            pc.setParentTag(previousParent);
            escapeQuotes = previousEscape;
            tag.release();
        }
    }

    /** Calls the handler's setter of the attribute (its name's case ignored), value converted. */
    private static void setAttribute(Tag tag, String name, Object value) {
        // A DynamicAttributes handler takes every attribute, with no namespace, and no setter is
        // looked for.
        if (tag instanceof DynamicAttributes) {
            try {
                ((DynamicAttributes) tag).setDynamicAttribute(null, name, value);
            } catch (JspException e) {
                throw sneaky(unwrap(e));
            }
            return;
        }
        String setter = "set" + name;
        Method[] methods = tag.getClass().getMethods();
        for (int i = 0; i < methods.length; i++) {
            // The first public one-argument method named "set" plus the name, case ignored: the
            // attribute Name finds setName. With overloads, whichever one getMethods lists first
            // is used.
            if (methods[i].getName().equalsIgnoreCase(setter) && methods[i].getParameterTypes().length == 1) {
                try {
                    methods[i].invoke(tag, BuiltinFunctions.convert(methods[i].getParameterTypes()[0], value));
                    return;
                } catch (java.lang.reflect.InvocationTargetException e) {
                    // An error from the setter goes on as itself, not wrapped.
                    throw sneaky(e.getTargetException());
                } catch (IllegalAccessException e) {
                    throw new NeoException(e);
                }
            }
        }
        // An attribute without a setter is an Application error naming the tag.
        throw new CustomException("Application", "Attribute validation error for tag "
                + (tag instanceof GenericTag ? ((GenericTag) tag).getTagPublicName() : tag.getClass().getName())
                + ": it has no attribute " + name + ".", null, null, null);
    }

    /* Expressions */

    Object eval(Node n) {
        try {
            return evalNode(n);
        } catch (NeoException e) {
            throw at(e, n);
        }
    }

    private Object evalNode(Node n) {
        if (n == null) {
            return null;
        }
        if (n instanceof ASTliteral) {
            return literal((ASTliteral) n);
        }
        if (n instanceof ASToperator) {
            return operator((ASToperator) n);
        }
        if (n instanceof ASTruntimeCall) {
            return call((ASTruntimeCall) n);
        }
        if (n instanceof ASTsimpleVariableReference) {
            String name = variableName((ASTsimpleVariableReference) n);
            // A name that resolves to null counts as undefined, which is what IsNull catches.
            Object v = pc().SymTab_resolveSplitName(new String[] { name });
            if (v == null) {
                throw new UndefinedVariableException(name);
            }
            return v;
        }
        if (n instanceof ASTstructureReference) {
            ASTstructureReference ref = (ASTstructureReference) n;
            Object v = eval(ref.getStem());
            // The path grows with each key for messages: a missing c in a.b.c reads "Element C is
            // undefined in A.B.".
            String path = source(ref.getStem());
            String[] keys = ref.getStructureKeys();
            for (int i = 0; i < keys.length; i++) {
                v = element(v, keys[i], path);
                path = path + "." + keys[i];
            }
            return v;
        }
        if (n instanceof ASTarrayReference) {
            ASTarrayReference ref = (ASTarrayReference) n;
            Node stem = ref.getStem();
            String path = source(stem);
            Object v;
            Object column = null;
            if (stem instanceof ASTstructureReference) {
                // q.col[row]: the stem's last key may name a column of a query
                String[] keys = ((ASTstructureReference) stem).getStructureKeys();
                // For q.col[2], the value of the stem without its last key is q.
                v = allButLastKey((ASTstructureReference) stem);
                column = keys[keys.length - 1];
                // When the last key names no column, the stem is read as usual.
                if (!isColumn(v, column)) {
                    v = element(v, column, path.substring(0, path.lastIndexOf('.')));
                    column = null;
                }
            } else {
                v = eval(stem);
            }
            for (int i = 0; i < ref.indices.size(); i++) {
                Object key = eval((Node) ref.indices.get(i));
                if (column != null) {
                    v = QueryFunction.getCell((QueryTable) v, (String) column, Cast._int(key));
                    column = null;
                } else if (i + 1 < ref.indices.size() && isColumn(v, key)) {
                    column = key; // q["col"][row]
                } else {
                    v = element(v, key, path);
                }
                path = path + "[" + Cast._String(key) + "]";
            }
            return v;
        }
        if (n instanceof ASTArrayInitializer) {
            Array a = new Array();
            for (int i = 0; i < n.jjtGetNumChildren(); i++) {
                a.add(eval(n.jjtGetChild(i)));
            }
            return a;
        }
        if (n instanceof ASTStructInitializer) {
            Struct s = new Struct();
            for (int i = 0; i < n.jjtGetNumChildren(); i++) {
                Node entry = n.jjtGetChild(i);
                // Each entry has its key as child 0, read as a string, and its value as child 1.
                s.put(Cast._String(eval(entry.jjtGetChild(0))), eval(entry.jjtGetChild(1)));
            }
            return s;
        }
        if (n instanceof InstanceFieldReference) {
            return instanceField((InstanceFieldReference) n);
        }
        if (n instanceof ASTtagAttribute) {
            return eval(((ASTtagAttribute) n).getValueNode());
        }
        if (n instanceof ASTfunctionDefinition) {
            NeoPageContext.Frame frame = pc().getFrame();
            TemplateProxy owner = frame != null && frame.thisScope instanceof TemplateProxy ? (TemplateProxy) frame.thisScope : null;
            // The closure keeps the current frame and variables scope, and the component when
            // there is one.
            return new Closure(((ASTfunctionDefinition) n).functionName, new TreeFunction((ASTfunctionDefinition) n, precise),
                    owner, frame, (LocalScope) pc().getVariableScope());
        }
        // Only the node kinds above have a value.
        throw new CompilerInternalException("cannot evaluate " + n.getClass().getName());
    }

    private Object instanceField(InstanceFieldReference ref) {
        String field = ref.getFieldName();
        // this, or a page reference, gives the component's this scope when there is one, and the
        // page otherwise.
        if (ref.getType() == CFPage.class || "this".equals(field)) {
            NeoPageContext.Frame frame = pc().getFrame();
            return frame != null && frame.thisScope != null ? frame.thisScope : page;
        }
        Map scope = pc().getScope(field);
        if (scope != null) {
            // a scope's name (cfparam name="url.x"): a slot holding the scope itself
            coldfusion.runtime.Variable v = new coldfusion.runtime.Variable(field);
            v.set(scope);
            return v;
        }
        // Any other name is a variable slot in the variables scope.
        return ((LocalScope) pc().getVariableScope()).getVariable(field);
    }

    /** The value of ref's stem and its keys but the last (q of q.col). */
    private Object allButLastKey(ASTstructureReference ref) {
        // For a.b.c this is the value of a.b.
        Object v = eval(ref.getStem());
        String path = source(ref.getStem());
        String[] keys = ref.getStructureKeys();
        for (int i = 0; i < keys.length - 1; i++) {
            v = element(v, keys[i], path);
            path = path + "." + keys[i];
        }
        return v;
    }

    private static boolean isColumn(Object v, Object key) {
        // Only a string key that names an existing column counts.
        return v instanceof QueryTable && key instanceof String && ((QueryTable) v).findColumn((String) key) != -1;
    }

    /** A query's column as an array of its rows' values: setting element n sets the cell of row n. */
    private static List column(QueryTable q, String column) {
        return new java.util.AbstractList() {
            // List index i is row i + 1.
            public Object get(int i) {
                return QueryFunction.getCell(q, column, i + 1);
            }

            public int size() {
                return q.getRecordCount();
            }

            public Object set(int i, Object value) {
                Object old = get(i);
                QueryFunction.QuerySetCell(q, column, value, i + 1);
                return old;
            }

            public void add(int i, Object value) {
                // a row past the end: the query's own error
                QueryFunction.QuerySetCell(q, column, value, i + 1);
            }
        };
    }

    static String variableName(ASTsimpleVariableReference ref) {
        return ref.getName();
    }

    /** The name of a reference as written, for error messages. */
    private static String source(Node n) {
        if (n instanceof ASTsimpleVariableReference) {
            return variableName((ASTsimpleVariableReference) n);
        }
        if (n instanceof ASTstructureReference) {
            StringBuilder b = new StringBuilder(source(((ASTstructureReference) n).getStem()));
            String[] keys = ((ASTstructureReference) n).getStructureKeys();
            for (int i = 0; i < keys.length; i++) {
                b.append('.').append(keys[i]);
            }
            return b.toString();
        }
        if (n instanceof ASTarrayReference) {
            return source(((ASTarrayReference) n).getStem()) + "[...]";
        }
        if (n instanceof ASTruntimeCall) {
            return ((ASTruntimeCall) n).getFunctionName() + "(...)";
        }
        return "expression";
    }

    /** The element key of a struct or index of an array; an undefined element is an error. */
    private static Object element(Object container, Object key, String path) {
        Object v = CfJspPage._getElement(container, key);
        // A null element counts as undefined. The message upper-cases both key and path.
        if (v == null) {
            throw new UndefinedVariableException(path + "." + Cast._String(key)) {
                private static final long serialVersionUID = 1L;

                {
                    msg = "Element " + Cast._String(key).toUpperCase() + " is undefined in " + path.toUpperCase() + ".";
                }
            };
        }
        return v;
    }

    private Object literal(ASTliteral lit) {
        List tokens = lit.tokens;
        Class type = lit.getType();
        // One token that is not an expression is a constant.
        if (tokens.size() == 1 && !(tokens.get(0) instanceof Node)) {
            Object piece = tokens.get(0);
            // A token that is already a value is returned as it is.
            if (!(piece instanceof String)) {
                return piece;
            }
            String text = (String) piece;
            // Boolean words go through Cast._boolean, so "yes" is true.
            if (type == Boolean.class || type == boolean.class) {
                return Boolean.valueOf(Cast._boolean(text));
            }
            if (type == Double.class || type == double.class) {
                // With precise, a number keeps its digits as written: "0.1" is exactly 0.1, not
                // the nearest double.
                return precise ? (Object) new java.math.BigDecimal(text) : (Object) Double.valueOf(text);
            }
            return text;
        }
        // Otherwise the pieces are joined as strings: "a#x#b" with x = 1 gives "a1b".
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < tokens.size(); i++) {
            Object piece = tokens.get(i);
            b.append(piece instanceof Node ? Cast._String(eval((Node) piece)) : Cast._String(piece));
        }
        return b.toString();
    }

    private Object operator(ASToperator op) {
        int id = op.id;
        switch (id) {
        case cfml40TreeConstants.OP_HOOK: {
            // Child 1 holds the two branches, and only the chosen one is evaluated.
            Node choice = op.jjtGetChild(1);
            return Cast._boolean(eval(op.jjtGetChild(0))) ? eval(choice.jjtGetChild(0)) : eval(choice.jjtGetChild(1));
        }
        case cfml40TreeConstants.OP_PREINC:
        case cfml40TreeConstants.OP_POSTINC:
        case cfml40TreeConstants.OP_PREDEC:
        case cfml40TreeConstants.OP_POSTDEC: {
            Node target = op.jjtGetChild(0);
            // With x = 5, ++x gives 6 and x++ gives 5, and x is 6 after either. The step goes
            // through Operators, so with precise it is BigDecimal.
            Object old = eval(target);
            boolean inc = id == cfml40TreeConstants.OP_PREINC || id == cfml40TreeConstants.OP_POSTINC;
            Object now = Operators.binary(inc ? "+" : "-", old, Double.valueOf(1), precise);
            assign(target, now);
            return id == cfml40TreeConstants.OP_PREINC || id == cfml40TreeConstants.OP_PREDEC ? now : old;
        }
        case cfml40TreeConstants.OP_PLUS_ASSIGN:
        case cfml40TreeConstants.OP_MINUS_ASSIGN:
        case cfml40TreeConstants.OP_MULT_ASSIGN:
        case cfml40TreeConstants.OP_DIV_ASSIGN:
        case cfml40TreeConstants.OP_CONCAT_ASSIGN:
        case cfml40TreeConstants.OP_MOD_ASSIGN: {
            Node target = op.jjtGetChild(0);
            // name maps x += 2 to "+" and x &= "b" to "&". The target is evaluated before the
            // right side, and the result is the new value.
            Object now = Operators.binary(Operators.name(id), eval(target), eval(op.jjtGetChild(1)), precise);
            assign(target, now);
            return now;
        }
        case cfml40TreeConstants.OP_AND:
            // The right side is evaluated only when the left does not decide: in false AND f(), f
            // is not called.
            return Cast._boolean(eval(op.jjtGetChild(0))) && Cast._boolean(eval(op.jjtGetChild(1)));
        case cfml40TreeConstants.OP_OR:
            return Cast._boolean(eval(op.jjtGetChild(0))) || Cast._boolean(eval(op.jjtGetChild(1)));
        case cfml40TreeConstants.OP_NOT:
        case cfml40TreeConstants.OP_NEGATE:
        case cfml40TreeConstants.OP_PLUS:
            return Operators.unary(Operators.name(id), eval(op.jjtGetChild(0)), precise);
        default:
            // Every other operator evaluates both sides, left first.
            return Operators.binary(Operators.name(id), eval(op.jjtGetChild(0)), eval(op.jjtGetChild(1)), precise);
        }
    }

    private Object[] arguments(ASTruntimeCall call) {
        Node params = call.getParameters();
        int count = params == null ? 0 : params.jjtGetNumChildren();
        Object[] args = new Object[count];
        String name = call.getFunctionName();
        // ValueList(query.column), QuotedValueList and PreserveSingleQuotes take the name, not the value
        boolean columnName = call.getStem() == null && (name.equalsIgnoreCase("ValueList")
                || name.equalsIgnoreCase("QuotedValueList") || name.equalsIgnoreCase("PreserveSingleQuotes"));
        // the array an Array function takes first may be a query column (q.col, q["col"]): its values
        boolean array = call.getStem() == null && name.regionMatches(true, 0, "Array", 0, 5);
        for (int i = 0; i < count; i++) {
            Node p = params.jjtGetChild(i);
            // Only the first argument, and only when written as a name, is passed as its text:
            // ValueList(q.col) gets "q.col".
            args[i] = columnName && i == 0 && (p instanceof ASTstructureReference || p instanceof ASTsimpleVariableReference)
                    ? source(p) : array && i == 0 ? arrayArgument(p) : eval(p);
        }
        // an empty value (a NULL column) reaches DateFormat and TimeFormat as the null date, which they format as ""
        if (call.getStem() == null && count > 0 && "".equals(args[0])
                && (name.equalsIgnoreCase("DateFormat") || name.equalsIgnoreCase("TimeFormat"))) {
            args[0] = null;
        }
        return args;
    }

    /** The value of p; a query column (q.col, q["col"]) as an array of its values. */
    private Object arrayArgument(Node p) {
        Object v;
        Object key;
        String path;
        if (p instanceof ASTstructureReference) {
            String[] keys = ((ASTstructureReference) p).getStructureKeys();
            v = allButLastKey((ASTstructureReference) p);
            key = keys[keys.length - 1];
            path = source(p).substring(0, source(p).lastIndexOf('.'));
        } else if (p instanceof ASTarrayReference && ((ASTarrayReference) p).indices.size() == 1) {
            v = eval(((ASTarrayReference) p).getStem());
            key = eval((Node) ((ASTarrayReference) p).indices.get(0));
            path = source(((ASTarrayReference) p).getStem());
        } else {
            return eval(p);
        }
        if (isColumn(v, key)) {
            Array values = new Array();
            // The values are copied into a new array, so changes to it do not reach the query.
            values.addAll(column((QueryTable) v, (String) key));
            return values;
        }
        return element(v, key, path);
    }

    /** Calls a UDF with the call's arguments: named (f(a=1)) as a map, else positional. */
    private Object invokeUDF(UDFMethod f, TemplateProxy proxy, String name, ASTruntimeCall call) throws Throwable {
        Object args = udfArguments(call);
        return args instanceof Map ? f.invoke(proxy, name, page, (Map) args) : f.invoke(proxy, name, page, (Object[]) args);
    }

    /** The arguments of a call to a UDF: named (f(a=1)) as a map, else positional. */
    private Object udfArguments(ASTruntimeCall call) {
        Node params = call.getParameters();
        // The arguments are named only when the last parameter is name=value. Positional ones
        // before it are then keyed by position: f(1, b = 2) gives {"1": 1, "b": 2}.
        if (params != null && params.jjtGetNumChildren() > 0
                && params.jjtGetChild(params.jjtGetNumChildren() - 1) instanceof ASTtagAttribute) {
            Map named = new java.util.LinkedHashMap();
            for (int i = 0; i < params.jjtGetNumChildren(); i++) {
                Node p = params.jjtGetChild(i);
                if (p instanceof ASTtagAttribute) {
                    named.put(((ASTtagAttribute) p).getName(), eval(((ASTtagAttribute) p).getValueNode()));
                } else {
                    named.put(String.valueOf(i + 1), eval(p));
                }
            }
            return named;
        }
        return arguments(call);
    }

    private Object call(ASTruntimeCall call) {
        String name = call.getFunctionName();
        Node stem = call.getStem();
        try {
            if (stem == null) {
                // A UDF of the name wins over a built-in function of the same name.
                Object f = pc().SymTab_resolveSplitName(new String[] { name });
                if (f instanceof UDFMethod) {
                    return invokeUDF((UDFMethod) f, null, name, call);
                }
                if (name.equalsIgnoreCase("IsNull") && call.getParameters() != null && call.getParameters().jjtGetNumChildren() == 1) {
                    // true for null and for an undefined variable or element
                    try {
                        return Boolean.valueOf(eval(call.getParameters().jjtGetChild(0)) == null);
                    } catch (UndefinedVariableException e) {
                        return Boolean.TRUE;
                    }
                }
                return BuiltinFunctions.call(page, name, arguments(call));
            }
            Object target = eval(stem);
            // Java objects and exceptions are called through their Java methods.
            if (target instanceof coldfusion.runtime.java.JavaProxy || target instanceof Throwable) {
                return coldfusion.runtime.java.JavaProxy.invoke(target, name, arguments(call));
            }
            // Members are looked up in maps, and component instances are maps too.
            Object member = target instanceof Map ? NeoPageContext.getKey((Map) target, name) : null;
            if (member instanceof UDFMethod) {
                Object result = invokeUDF((UDFMethod) member, target instanceof TemplateProxy ? (TemplateProxy) target : null, name, call);
                // new X(args) (its init call starts at the token new) gives the instance when init returns nothing
                return result == null && "new".equalsIgnoreCase(call.getStartToken().image) && name.equalsIgnoreCase("init") ? target : result;
            }
            if (target instanceof TemplateProxy) {
                // new X() of a component without init gives the instance
                if (name.equalsIgnoreCase("init")) {
                    return target;
                }
                // A component method that does not exist goes to the page's missing-method
                // handling, with the call's arguments.
                return page.missingMethod((TemplateProxy) target, name, udfArguments(call));
            }
            Object[] args = arguments(call);
            if (target instanceof ServiceProxy) {
                return ((ServiceProxy) target).invoke(name, args);
            }
            // Member functions map to built-ins: an array's len() is ArrayLen, a struct's x() is
            // StructX, and a query's or a date's x() is QueryX or DateX when such a built-in
            // exists; anything else uses the name itself.
            String kind = target instanceof QueryTable ? "Query" : target instanceof java.util.Date ? "Date" : "";
            String prefix = target instanceof List ? "Array" : target instanceof Map ? "Struct" : BuiltinFunctions.exists(page, kind + name) ? kind : "";
            // the string is the second argument of Find and REFind, REMatch and their NoCase forms; a date the first date argument
            int at = target instanceof String && " FIND FINDNOCASE REFIND REFINDNOCASE REMATCH REMATCHNOCASE ".contains(" " + name.toUpperCase() + " ")
                    ? Math.min(1, args.length) : prefix.equals("Date") ? BuiltinFunctions.dateParameter(page, prefix + name, args.length + 1) : 0;
            // The target goes in at position at: with at 1 and args [x], the call gets [x,
            // target].
            Object[] withTarget = new Object[args.length + 1];
            System.arraycopy(args, 0, withTarget, 0, at);
            withTarget[at] = target;
            System.arraycopy(args, at, withTarget, at + 1, args.length - at);
            if (BuiltinFunctions.exists(page, prefix + name)) {
                return BuiltinFunctions.call(page, prefix + name, withTarget);
            }
            // When no prefixed function exists, a string tries the name alone and anything else
            // tries List plus the name.
            String function = (target instanceof String ? "" : "List") + name;
            if (target != null && !BuiltinFunctions.exists(page, function)) {
                // no member function of the name: the Java method of the value
                return coldfusion.runtime.java.JavaProxy.invoke(target, name, args);
            }
            return BuiltinFunctions.call(page, function, withTarget);
        } catch (RuntimeException | Error e) {
            throw e;
        } catch (Throwable t) {
            throw new NeoException(t);
        }
    }

    /* Assignment */

    /** Stores value in the variable that target names, making the structs on its path. */
    void assign(Node target, Object value) {
        if (target instanceof ASTsimpleVariableReference) {
            String name = variableName((ASTsimpleVariableReference) target);
            // unscopedTarget chooses the scope that an unscoped name is set in.
            pc().unscopedTarget(name).put(name, value);
        } else if (target instanceof ASTstructureReference) {
            ASTstructureReference ref = (ASTstructureReference) target;
            Object container = container(ref.getStem());
            String[] keys = ref.getStructureKeys();
            // Every key but the last is made as needed: a.b.c = 1 with nothing defined makes a and
            // a.b structs.
            for (int i = 0; i < keys.length - 1; i++) {
                container = child(container, keys[i]);
            }
            CfJspPage._setElement(container, keys[keys.length - 1], value);
        } else if (target instanceof ASTarrayReference) {
            ASTarrayReference ref = (ASTarrayReference) target;
            Object container = container(ref.getStem());
            int last = ref.indices.size() - 1;
            // Each index is evaluated once and in order, the last one after the containers are
            // made.
            for (int i = 0; i < last; i++) {
                container = child(container, eval((Node) ref.indices.get(i)));
            }
            CfJspPage._setElement(container, eval((Node) ref.indices.get(last)), value);
        } else if (target instanceof InstanceFieldReference) {
            ((coldfusion.runtime.Variable) instanceField((InstanceFieldReference) target)).set(value);
        } else if (target instanceof ASTliteral) {
            // <cfset "#name#" = v>: the text names the variable
            pc().setAttribute(Cast._String(eval(target)), value);
        } else {
            throw new CompilerInternalException("cannot assign to " + source(target));
        }
    }

    /** The struct or array that ref names, made as a struct in the variables scope if missing. */
    private Object container(Node ref) {
        if (ref instanceof ASTsimpleVariableReference) {
            String name = variableName((ASTsimpleVariableReference) ref);
            Map scope = pc().getScope(name);
            // A scope's name gives the scope itself.
            if (scope != null) {
                return scope;
            }
            Object v = pc().SymTab_resolveSplitName(new String[] { name });
            // A value that holds no elements is replaced: after x = 5, x.y = 1 makes x a new
            // struct in the variables scope.
            if (!(v instanceof Map) && !(v instanceof List) && !(v instanceof coldfusion.xml.XmlNodeList) && !(v instanceof QueryTable)) {
                v = new Struct();
                pc().getVariableScope().put(name, v);
            }
            return v;
        }
        if (ref instanceof ASTstructureReference) {
            ASTstructureReference s = (ASTstructureReference) ref;
            Object c = container(s.getStem());
            String[] keys = s.getStructureKeys();
            for (int i = 0; i < keys.length; i++) {
                c = child(c, keys[i]);
            }
            return c;
        }
        if (ref instanceof ASTarrayReference) {
            ASTarrayReference a = (ASTarrayReference) ref;
            Object c = container(a.getStem());
            for (int i = 0; i < a.indices.size(); i++) {
                c = child(c, eval((Node) a.indices.get(i)));
            }
            return c;
        }
        return eval(ref);
    }

    /** The struct or array under key of container, made (a struct, or an array in an array of more dimensions) if missing. */
    private static Object child(Object container, Object key) {
        // A query column comes back as its live list, so q.col[2] = v sets a cell.
        if (isColumn(container, key)) {
            return column((QueryTable) container, (String) key);
        }
        Object v = CfJspPage._getElement(container, key);
        if (!(v instanceof Map) && !(v instanceof List) && !(v instanceof coldfusion.xml.XmlNodeList)) {
            // in an array of two or three dimensions, an array of one dimension less
            int dimension = container instanceof Array ? ((Array) container).getDimension() : 1;
            // In a two-dimensional array a, a[1][2] = x makes a[1] a one-dimensional array;
            // anywhere else the new container is a struct.
            v = dimension > 1 ? new Array(dimension - 1) : new Struct();
            CfJspPage._setElement(container, key, v);
        }
        return v;
    }
}

package coldfusion.compiler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Iterator;
import java.util.Map;

import org.junit.Test;

/**
 * Checks the CFML parser by comparing a one-line dump of the tree with an expected string.
 */
public class CFMLParserTest {

    /** Parses text as a page, without a translation context (every cf tag is a tag). */
    static ASTstart parse(String text) {
        return new cfml40(new StringCharStream(text)).start();
    }

    /** The tree as one line of text, to compare. */
    static String dump(Object o) {
        StringBuilder b = new StringBuilder();
        dump(o, b);
        return b.toString();
    }

    /**
     * Notation: strings in single quotes, literals as Type<tokens>, references by name, operators
     * as OP(args), tags as class:tagname(attributes), other nodes by class name without "AST",
     * named attributes as " KEY=value" and children in {}.
     */
    private static void dump(Object o, StringBuilder b) {
        if (o == null) {
            b.append("null");
        } else if (o instanceof String) {
            b.append('\'').append(o).append('\'');
        } else if (o instanceof ASTliteral) {
            ASTliteral l = (ASTliteral) o;
            // String literals carry no type name: 'x' dumps as <'x'>, the number 1 as Double<'1'>.
            b.append(l.getType() == String.class ? "" : l.getType().getSimpleName());
            b.append('<');
            for (int i = 0; i < l.tokens.size(); i++) {
                if (i > 0) b.append(' ');
                dump(l.tokens.get(i), b);
            }
            b.append('>');
        } else if (o instanceof ASTsimpleVariableReference) {
            b.append(((ASTsimpleVariableReference) o).getName());
        } else if (o instanceof ASTstructureReference) {
            dump(((Node) o).getNamedAttribute("STEM"), b);
            for (String k : ((ASTstructureReference) o).getStructureKeys()) b.append('.').append(k);
        } else if (o instanceof ASTarrayReference) {
            dump(((Node) o).getNamedAttribute("STEM"), b);
            for (Object i : ((ASTarrayReference) o).indices) { b.append('['); dump(i, b); b.append(']'); }
        } else if (o instanceof ASTruntimeCall) {
            ASTruntimeCall c = (ASTruntimeCall) o;
            if (c.getNamedAttribute("STEM") != null) { dump(c.getNamedAttribute("STEM"), b); b.append('.'); }
            b.append(c.getFunctionName());
            children(c.getParameters(), b);
        } else if (o instanceof ASToperator) {
            ASToperator op = (ASToperator) o;
            // Upper-cased, so "gt" and "GT" dump alike.
            b.append(op.operatorToken.image.toUpperCase());
            children(op, b);
        } else if (o instanceof ASTtagAttribute) {
            ASTtagAttribute a = (ASTtagAttribute) o;
            b.append(a.getName()).append('=');
            dump(a.getValueNode(), b);
        } else {
            Node n = (Node) o;
            b.append(n.getClass().getSimpleName().replace("AST", ""));
            // The statement type follows the class name, as in cfscriptStatement3.
            if (n instanceof ASTcfscriptStatement) b.append(((ASTcfscriptStatement) n).getStatementType());
            if (n instanceof TagNode) b.append(':').append(((TagNode) n).getTagName());
            // A tag without an attribute list, or with an empty one, shows no parentheses.
            if (n instanceof TagNode && ((TagNode) n).attrList != null && ((TagNode) n).attrList.children != null) {
                children(((TagNode) n).attrList, b);
            }
            // Attributes appear in the map's iteration order, which the expected strings depend
            // on.
            for (Iterator it = n.getNamedAttributes().entrySet().iterator(); it.hasNext();) {
                Map.Entry e = (Map.Entry) it.next();
                b.append(' ').append(e.getKey()).append('=');
                dump(e.getValue(), b);
            }
            if (n.children != null) {
                b.append(' ');
                b.append('{');
                for (int i = 0; i < n.children.length; i++) {
                    if (i > 0) b.append(", ");
                    dump(n.children[i], b);
                }
                b.append('}');
            }
        }
    }

    private static void children(Node n, StringBuilder b) {
        b.append('(');
        // A null node dumps as "()".
        for (int i = 0; n != null && i < n.jjtGetNumChildren(); i++) {
            if (i > 0) b.append(", ");
            dump(n.jjtGetChild(i), b);
        }
        b.append(')');
    }

    @Test
    public void cfifTagGivesIfStatementWithBlocks() {
        // The cfelse body is the second block. An empty cfif body is a block with no children.
        assertEquals("start {cfscriptStatement2 PREDICATE=GT(a, Double<'1'>) {cfscriptStatement1 {<'x'>}, cfscriptStatement1 {<'y'>}}}",
            dump(parse("<cfif a GT 1>x<cfelse>y</cfif>")));
        assertEquals("start {cfscriptStatement2 PREDICATE=a {cfscriptStatement1, cfscriptStatement2 PREDICATE=b {cfscriptStatement1 {<'B'>}}}}",
            dump(parse("<cfif a><cfelseif b>B</cfif>")));
    }

    @Test
    public void outputEvaluatesHashesOnlyInsideCfoutput() {
        // Outside cfoutput, hashes stay text. Inside, #a# is an expression and ## a literal '#'.
        assertEquals("start {<'#x# ## '>, cftag:cfoutput(query=<'q'>) {<a ' # ' f(Double<'1'>, b=Double<'2'>)>}}",
            dump(parse("#x# ## <cfoutput query=\"q\">#a# ## #f(1, b=2)#</cfoutput>")));
    }

    @Test
    public void precedenceOfOperators() {
        assertEquals("start {cfscriptStatement1 {cfscriptStatement3 LVAL=a RVAL=+(Double<'1'>, *(Double<'2'>, Double<'3'>))}}",
            dump(parse("<cfscript>a=1+2*3;</cfscript>")));
        // The expression is parsed directly in the CFEXPR lexical state, with no tag around it.
        ExprNode e = new cfml40(new cfml40TokenManager(new StringCharStream("2 * (a - 1) MOD 3"), cfml40Constants.CFEXPR)).expressionStart();
        assertEquals("MOD(*(Double<'2'>, -(a, Double<'1'>)), Double<'3'>)", dump(e));
        // NOT binds tighter than IS-free AND, OR binds loosest, and unary minus applies to the
        // power: -2^2 is -(2^2).
        assertEquals("start {cfscriptStatement3 LVAL=x RVAL=OR(AND(NOT(IS(a, <'s'>)), b), &(c, -(^(Double<'2'>, Double<'2'>))))}",
            dump(parse("<cfset x = NOT a IS 's' AND b OR c & -2^2>")));
    }

    @Test
    public void elvisBecomesIsDefinedElvisCall() {
        // The left side becomes the string 'x.k', passed with the default 'd' and false.
        assertEquals("start {cfscriptStatement3 LVAL=y RVAL=_isDefinedElvis(<'x.k'>, <'d'>, Boolean<'false'>)}",
            dump(parse("<cfset y = x.k ?: 'd'>")));
    }

    @Test
    public void postIncrementInIndexIsHoistedAfterTheStatement() {
        // The i++ in the index becomes its own statement after the assignment, which reads arr[i].
        assertEquals("start {cfscriptStatement1 {cfscriptStatement3 LVAL=x RVAL=arr[i], cfscriptStatement4 EXPR=++(i)}}",
            dump(parse("<cfscript>x = arr[i++];</cfscript>")));
    }

    @Test
    public void endTagGivesGenericTagItsBody() {
        // An unquoted value is a string (<'u'>); #t# is an expression. The end tag makes
        // cfhttpparam the body of cfhttp, while the self-closed cfinclude has none.
        assertEquals("start {cftag:cfhttp(url=<'u'>, timeout=t) {cftag:cfhttpparam(value=<'v' n>)}, cftag:cfinclude(template=<'x'>)}",
            dump(parse("<cfhttp url=u timeout=#t#><cfhttpparam value='v#n#'></cfhttp><cfinclude template=\"x\"/>")));
    }

    @Test
    public void scriptStatementsAndFunctions() {
        // The doc comment's "@a first" becomes the argument's hint, and "required" becomes
        // REQUIRED='true'.
        assertEquals("start {cfscriptStatement1 {functionDefinition {parameterDefinition {cfargument:cfargument(type=<'numeric'>, "
            + "name=<'a'>, REQUIRED=<'true'>, hint=<'first'>)}, variableDefinition {cfscriptStatement3 LVAL=s RVAL=+(a, Double<'1'>)}, "
            + "cfscriptStatement8 RVAL=s}, cfscriptStatement10 COLLECTION=c ITEM=k {cfscriptStatement1 {cfscriptStatement11}}, "
            + "cftry {cfscriptStatement1 {cftag:cfthrow(message=<'m'>)}, cfcatch {cftag:cfinclude(template=<'e.cfm'>)}}}}",
            dump(parse("<cfscript>/** @a first */ public numeric function f(required numeric a) { var s = a + 1; return s; }"
                + " for (k in c) continue; try { throw(message='m'); } catch (any e) { include 'e.cfm'; }</cfscript>")));
    }

    @Test
    public void undottedLexerSplitsDottedNames() {
        UndottedCFMLLexer lex = new UndottedCFMLLexer("a.b[2].c");
        StringBuilder kinds = new StringBuilder();
        for (Token t = lex.getNextToken(); ; t = lex.getNextToken()) {
            kinds.append(t.kind).append(' ');
            if (t.kind == 0) break;
        }
        // Kinds are the generated token constants, and kind 0 ends the stream. A grammar change
        // that renumbers the constants changes this string.
        assertEquals("130 106 130 107 128 108 106 130 0 ", kinds.toString());
    }

    /**
     * Returns the thrown exception and fails when none is thrown. The return after fail is never
     * reached.
     */
    private static ParseException error(String text) {
        try {
            parse(text);
        } catch (ParseException e) {
            return e;
        }
        fail("no error: " + text);
        return null;
    }

    @Test
    public void errorsCarryTheirPlaceAndSnippet() {
        ParseException e = error("<p>\n<cfelse>");
        assertTrue(e instanceof InvalidTagNestingException);
        assertEquals("2 2 <cfelse", e.getLine() + " " + e.getColumn() + " " + e.snippet);
        e = error("a\n  </cfhttp>");
        assertTrue(e instanceof UnmatchedEndTagException);
        // Tag errors point at the tag name: in "  </cfhttp>" it starts at column 5, and in
        // "<cfelse" at column 2.
        assertEquals("2 5 </cfhttp>", e.getLine() + " " + e.getColumn() + " " + e.snippet);
        e = error("<cfset x = 'ab>");
        assertTrue(e instanceof CFMLParserBase.UnterminatedStringException);
        // Reported at the opening quote: "<cfset x = " is 11 characters, so the quote is in column
        // 12.
        assertEquals("1 12", e.getLine() + " " + e.getColumn());
        e = error("a\nb <!--- c <!--- d ---> e");
        assertTrue(e instanceof CFMLParserBase.UnterminatedCommentException);
        // The inner ---> closes only the inner comment, so the outer one opened at "b <!---",
        // column 3, stays open.
        assertEquals("2 3", e.getLine() + " " + e.getColumn());
        e = error("<cfset a = 1 @ 2>");
        // '@' is the 14th character. The snippet is the text before it.
        assertEquals("1 14 <cfset a = 1", e.getLine() + " " + e.getColumn() + " " + e.snippet);
    }
}

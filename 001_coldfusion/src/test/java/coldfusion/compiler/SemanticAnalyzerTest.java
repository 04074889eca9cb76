package coldfusion.compiler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

import coldfusion.runtime.CFComponent;
import coldfusion.runtime.RWLock;
import coldfusion.tagext.lang.CustomTag;
import coldfusion.tagext.validation.CFMLTagLibrary;

/** Templates parsed by cfml40 and analysed by SemanticAnalyzer, as the compiler joins them. */
public class SemanticAnalyzerTest {

    private NeoTranslationContext tc;

    private Node analyse(String file, String src) {
        // Each call replaces tc, so tests read the context of their latest template. The class
        // name is the file name with dots turned into 2, e.g. "t.cfm" gives "cft2cfm".
        tc = new NeoTranslationContext(new File(file), "cf" + file.replace('.', '2'));
        cfml40 parser = new cfml40(new StringCharStream(src));
        parser.setTranslationContext(tc);
        // The walk is postorder, so children are rewritten before their parent is analysed.
        return Treewalker.postorder(parser.start(), new SemanticAnalyzer(tc));
    }

    private Node analyse(String src) {
        return analyse("t.cfm", src);
    }

    private static ASTruntimeCall call(Node statement, String part) {
        // Rewritten statements keep their expression under a named attribute such as "EXPR" or
        // "RVAL".
        return (ASTruntimeCall) statement.getNamedAttribute(part);
    }

    private static String text(Node literal) {
        return EvaluateEngine._String((ExprNode) literal);
    }

    @Test
    public void cfparamBecomesAParameterCheck() {
        Node page = analyse("<cfparam name=\"x\" default=\"1\"><cfparam name=\"#n#\" default=\"2\">");
        ASTruntimeCall simple = call(page.jjtGetChild(0), "EXPR");
        assertEquals("checkSimpleParameter", simple.getFunctionName());
        // Names are upper-cased: "x" becomes field "X" and is recorded among the page variables.
        assertEquals("X", ((InstanceFieldReference) simple.getParameters().jjtGetChild(0)).getFieldName());
        assertEquals("1", text(simple.getParameters().jjtGetChild(1)));
        // A name holding # is only known at run time, so the generic _checkParam is used.
        assertEquals("_checkParam", call(page.jjtGetChild(1), "EXPR").getFunctionName());
        assertTrue(tc.getPageVariables().contains("X"));
    }

    @Test
    public void constantIsDefinedIsFolded() {
        Node page = analyse("<cfset r = IsDefined('a.b')><cfset s = IsDefined('a.b.c')>");
        ASTruntimeCall two = call(page.jjtGetChild(0), "RVAL");
        // A constant two-part name folds into variable A, key "B" and full name "A.B"; three parts
        // fall back to the canonical-name check.
        assertEquals("isDefinedCanonicalVariableAndKey", two.getFunctionName());
        Node[] args = two.getParameters().children;
        assertEquals("A", ((InstanceFieldReference) args[0]).getFieldName());
        assertEquals("B", text(args[1]));
        assertEquals("A.B", text(args[2]));
        assertEquals("isDefinedCanonicalName", call(page.jjtGetChild(1), "RVAL").getFunctionName());
    }

    @Test
    public void indexLoopGetsStepOne() {
        TagNode loop = (TagNode) analyse("<cfloop from=1 to=3 index=i>x</cfloop>").jjtGetChild(0);
        // With no step attribute the analyser adds STEP as the double 1.0.
        assertEquals(Double.valueOf(1.0), ((ASTliteral) loop.getAttrNode("STEP")).tokens.get(0));
    }

    @Test(expected = TagInfoNotFoundException.class)
    public void unknownTag() {
        analyse("<cffoo>");
    }

    @Test
    public void tryWithoutCatchOrFinally() {
        try {
            analyse("<cftry><cfset x=1></cftry>");
            throw new AssertionError("accepted");
        } catch (SemanticAnalyzer.InvalidTryCatchFinallyException e) {
            // The exception carries the prefix "CF" of the rejected cftry.
            assertEquals("CF", e.prefix);
        }
    }

    @Test(expected = CFMLTagLibrary.UnknownAttributeException.class)
    public void unknownAttribute() {
        analyse("<cflog text=\"a\" bogus=\"1\">");
    }

    @Test(expected = CFMLTagLibrary.MissingAttributeException.class)
    public void missingRequiredAttribute() {
        analyse("<cfhttp method=\"get\"/>");
    }

    @Test
    public void unnamedLockGetsItsOwnLockObject() {
        TagNode lock = (TagNode) analyse("<cflock timeout=\"3\"><cfset y=1></cflock>").jjtGetChild(0);
        // An unnamed cflock gets its own RWLock literal, and its body is wrapped in a TagBodyNode.
        assertTrue(((ASTliteral) lock.getAttrNode("GENERATEDLOCK")).tokens.get(0) instanceof RWLock);
        assertTrue(lock.jjtGetChild(0) instanceof TagBodyNode);
    }

    @Test
    public void threadBodyBecomesAFunction() {
        TagNode thread = (TagNode) analyse("<cfthread name=\"t\"><cfset z=1></cfthread>").jjtGetChild(0);
        ASTfunctionDefinition f = (ASTfunctionDefinition) thread.jjtGetChild(0);
        // The thread body is replaced by a single generated function whose name starts with
        // _cffunccfthread_.
        assertEquals(1, thread.jjtGetNumChildren());
        assertTrue(f.functionName.startsWith("_cffunccfthread_"));
    }

    @Test(expected = SemanticAnalyzer.IllegallyNestedFunctionException.class)
    public void namedFunctionInsideFunction() {
        analyse("<cfscript>function f(){ function g(){} }</cfscript>");
    }

    @Test(expected = ASTvariableDefinition.CannotRedefineException.class)
    public void catchVariableClashesWithLocal() {
        // The catch variable e would redefine the local var e.
        analyse("<cfscript>function f(){ var e = 1; try { x=1; } catch (any e) {} }</cfscript>");
    }

    @Test
    public void structLiteralArgumentIsHoisted() {
        Node block = analyse("<cfscript>f({a:1});</cfscript>").jjtGetChild(0);
        ASTcfscriptStatement init = (ASTcfscriptStatement) block.jjtGetChild(0);
        // The struct literal moves into a preceding statement that assigns a generated variable
        // numbered from 0; the call then passes that variable.
        assertEquals("___IMPLICITARRYSTRUCTVAR0", init.implicitArrayStructVarName);
        assertTrue(init.getNamedAttribute("RVAL") instanceof ASTStructInitializer);
        Node arg = call(block.jjtGetChild(1), "EXPR").getParameters().jjtGetChild(0);
        assertEquals("___IMPLICITARRYSTRUCTVAR0", ((ASTsimpleVariableReference) arg).getCodegenVariableName());
    }

    @Test
    public void componentAndCustomTag() {
        analyse("c.cfc", "component { function f(){ return 1; } }");
        // A .cfc source makes the page extend CFComponent.
        assertSame(CFComponent.class, tc.getBaseClass());
        TagNode custom = (TagNode) analyse("<cf_greet who=\"x\">").jjtGetChild(0);
        // cf_greet resolves to greet.cfm and runs as a CustomTag under cfmodule's tag info.
        assertSame(CustomTag.class, custom.tagClass);
        assertEquals("greet.cfm", custom.templateInfo.getTemplateName());
        assertEquals("cfmodule", custom.tagInfo.getTagName());
    }
}

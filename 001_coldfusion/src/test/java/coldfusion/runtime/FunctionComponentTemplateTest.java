package coldfusion.runtime;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/** Functions, closures, components and Application.cfc from templates. */
public class FunctionComponentTemplateTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /**
     * Creates parent folders for names such as "sub/Base.cfc".
     */
    private File write(String name, String text) throws Exception {
        File f = new File(dir.getRoot(), name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    private String run(String text) throws Exception {
        return run("t.cfm", text);
    }

    private String run(String name, String text) throws Exception {
        MockHttpServletResponse response = new MockHttpServletResponse();
        TemplatePage.run(write(name, text), new MockHttpServletRequest(), response);
        // Trimmed, so whitespace before or after the page output is not compared.
        return response.getContentAsString().trim();
    }

    @Test
    public void functionsComponentsAndApplicationCfc() throws Exception {
        // init returns this, so CreateObject(...).init() yields the instance. count lives in the
        // variables scope and persists across calls.
        write("Counter.cfc", "component { function init() { variables.count = 0; return this; }"
                + " function inc() { count++; return count; } }");
        write("Application.cfc", "component { function onRequestStart(target) { request.x = 'app'; } }");
        // f(1) uses the default b = 2. Each instance counts from its own 0, so both show 1,2.
        // onRequestStart sets request.x before the page runs.
        assertEquals("3,6|2,4,6|1,2;1,2|Counter|The X parameter to the g function is required but was not passed in.|app",
                run("<cfscript>function f(a, b=2){return a+b;} writeOutput(f(1) & ',' & f(a=1,b=5));"
                + "writeOutput('|' & ArrayToList(ArrayMap([1,2,3], function(x){return x*2;})));"
                + "c = CreateObject('component', 'Counter').init(); writeOutput('|' & c.inc() & ',' & c.inc());"
                + "d = new Counter(); writeOutput(';' & d.inc() & ',' & d.inc() & '|' & GetMetadata(d).name);</cfscript>"
                + "<cffunction name='g'><cfargument name='x' required='true'><cfreturn x></cffunction>"
                + "<cftry><cfset g()><cfcatch><cfoutput>|#cfcatch.message#</cfoutput></cfcatch></cftry>"
                + "<cfoutput>|#request.x#</cfoutput>"));
    }

    @Test
    public void scopesArgumentsAndClosures() throws Exception {
        // fact(5) = 120 and loc gives 5 + 6. The unscoped z lands in the page's variables (7),
        // while the var x does not (NO). args shows position 1, name b and a count of 2. The
        // closure adds to outer's total: 6, and add5(10) = 15. f2 is called before its
        // declaration: 3 × 4. invoke('', 'fact', [4]) = 24. output='false' hides "hidden". The
        // replace removes the expected type error message, so any other message would stay and
        // fail the match.
        assertEquals("120|11|NO7|1-2-2|6|15|2,4|6|a=1|1x2y|12|YESYES|24|3",
                run("<cfscript>function fact(n) { if (n LE 1) return 1; return n * fact(n-1); }"
                + "function loc() { var x = 5; local.y = 6; z = 7; return x + y; }"
                + "function args() { return arguments[1] & '-' & arguments.b & '-' & StructCount(arguments); }"
                + "function outer() { var total = 0; ArrayEach([1,2,3], function(v) { total += v; }); return total; }"
                + "function mk(n) { return function(x) { return x + n; }; } add5 = mk(5);"
                + "writeOutput(fact(5) & '|' & loc() & '|' & isDefined('x') & z & '|' & args(1, b=2) & '|' & outer() & '|' & add5(10));"
                + "writeOutput('|' & ArrayToList(ArrayFilter([1,2,3,4], function(v){ return v MOD 2 EQ 0; }))"
                + " & '|' & ArrayReduce([1,2,3], function(acc, v){ return acc + v; }, 0));"
                + "s = ''; StructEach({a:1}, function(k, v){ s &= k & '=' & v; }); writeOutput('|' & s);"
                + "l = ''; ListEach('x,y', function(v, i){ l &= i & v; }); writeOutput('|' & l);"
                + "writeOutput('|' & f2(argumentCollection={a:3, b:4}) & '|' & isClosure(add5) & isCustomFunction(fact)"
                + " & '|' & invoke('', 'fact', [4])); function f2(a, b) { return a * b; }</cfscript>"
                + "<cffunction name='quiet' output='false' returntype='numeric'><cfargument name='a' type='numeric'>"
                + "hidden<cfreturn a></cffunction><cfoutput>|#quiet(3)#</cfoutput>"
                + "<cftry><cfset quiet('x')><cfcatch><cfoutput>#cfcatch.message#</cfoutput></cfcatch></cftry>")
                .replace("The A argument passed to the quiet function is not of type numeric.", ""));
    }

    @Test
    public void inheritanceAndErrors() throws Exception {
        // accessors='true' adds setColor, which returns the component, so the call can be chained;
        // the property default gives red.
        write("sub/Base.cfc", "<cfcomponent hint='base' accessors='true'><cfproperty name='color' default='red'><cfset this.kind = 'base'>"
                + "<cffunction name='hello'><cfreturn 'hello from ' & getName()></cffunction>"
                + "<cffunction name='getName' access='private'><cfreturn 'base'></cffunction>"
                + "<cffunction name='getColor'><cfreturn variables.color></cffunction></cfcomponent>");
        write("Dyn.cfc", "component { function onMissingMethod(missingMethodName, missingMethodArguments) {"
                + " return missingMethodName & ':' & missingMethodArguments[1]; } }");
        write("I.cfc", "<cfinterface><cffunction name='run'></cffunction></cfinterface>");
        write("J.cfc", "interface { function run(); }");
        write("Bad.cfc", "component implements='I' { function other() {} }");
        write("Bad2.cfc", "component implements='J' { function other() {} }");
        // Child overrides Base's private getName and calls it through super; hello in Base reaches
        // the override.
        write("sub/Child.cfc", "component extends='Base' { this.kind = 'child';"
                + " function getName() { return 'child/' & super.getName(); } private function secret() { return 1; } }");
        // Calling private secret from outside is "not found". Dyn is not a Base, and Bad lacks
        // run. ListLast with " ." as delimiters takes J from the Bad2 message. A closure fills the
        // function-typed g, giving 3. cfinvoke reaches twice, declared later, giving abab. import
        // sub.* lets new Child() resolve.
        assertEquals("hello from child/base|child|red|YESNO|sub.Base|base|hello from child/base"
                + "|The method secret was not found in component sub.Child.|Could not find the component or interface Nope.|blue|foo:5|ok"
                + "|The B argument passed to the takeB function is not of type Base."
                + "|The component Bad does not implement the function run of the interface I.|J|3|abab|sub.Child",
                run("<cfscript>c = createObject('component', 'sub.Child');"
                + "writeOutput(c.hello() & '|' & c.kind & '|' & c.getColor() & '|' & isInstanceOf(c, 'sub.Base') & isInstanceOf(c, 'Other'));"
                + "writeOutput('|' & GetMetadata(c).extends.name & '|' & GetComponentMetadata('sub.Base').hint & '|' & invoke(c, 'hello'));"
                + "try { c.secret(); } catch (any e) { writeOutput('|' & e.message); }"
                + "try { createObject('component', 'Nope'); } catch (any e) { writeOutput('|' & e.message); }"
                + "writeOutput('|' & c.setColor('blue').getColor() & '|' & new Dyn().foo(5));"
                + "function takeB(Base b) { return 'ok'; } writeOutput('|' & takeB(c));"
                + "try { takeB(new Dyn()); } catch (any e) { writeOutput('|' & e.message); }"
                + "try { x = new Bad(); } catch (any e) { writeOutput('|' & e.message); }"
                + "try { new Bad2(); } catch (any e) { writeOutput('|' & ListLast(e.message, ' .')); }"
                + "function ap(function g) { return g(2); } writeOutput('|' & ap(function(x) { return x + 1; }));</cfscript>"
                + "<cfinvoke method='twice' returnvariable='r'><cfinvokeargument name='s' value='ab'></cfinvoke>"
                + "<cfoutput>|#r#</cfoutput><cffunction name='twice'><cfargument name='s'><cfreturn s & s></cffunction>"
                + "<cfscript>import sub.*; writeOutput('|' & GetMetadata(new Child()).name);</cfscript>"));
    }

    @Test
    public void superChainNewAndMetadataProperties() throws Exception {
        // Each init calls super first, so t is built as A, then B, then C.
        write("A.cfc", "component { function who() { return 'A'; } function init() { variables.t = 'A'; return this; } function t() { return t; } }");
        write("B.cfc", "component extends='A' { function who() { return 'B>' & super.who(); } function init() { super.init(); t &= 'B'; return this; } }");
        write("C.cfc", "component extends='B' { property name='size' default='2'; function who() { return 'C>' & super.who(); }"
                + " function init() { super.init(); t &= 'C'; return this; } }");
        // Arguments to new go to init; new yields the instance although init returns nothing. The
        // areas are 2 × 2 and 3 × 3.
        write("Circle.cfc", "component { function init(r) { variables.r = r; } function area() { return r * r; } }");
        write("Square.cfc", "<cfcomponent><cffunction name='init'><cfargument name='s'><cfset variables.s = s></cffunction>"
                + "<cffunction name='area'><cfreturn s * s></cffunction></cfcomponent>");
        // Only C declares a property, so it has one: size, default 2.
        assertEquals("C>B>A|ABC|4|9|size,2,1",
                run("<cfscript>c = new C(); md = getMetadata(c); writeOutput(c.who() & '|' & c.t() & '|' & new Circle(2).area()"
                + " & '|' & new Square(3).area() & '|' & md.properties[1].name & ',' & md.properties[1].default"
                + " & ',' & arrayLen(getComponentMetadata('C').properties));</cfscript>"));
    }

    @Test
    public void invokeRefusesPrivateMethodsAndCallsOnMissingMethod() throws Exception {
        write("Person.cfc", "component { private function secret() { return 'hidden'; } }");
        write("Ghost.cfc", "component { function onMissingMethod(missingMethodName, missingMethodArguments) {"
                + " return missingMethodName & StructCount(missingMethodArguments); } }");
        // cfinvoke and invoke refuse a private method with the same message. onMissingMethod gets
        // attribute a as one argument, and none from invoke.
        assertEquals("The method secret was not found in component Person.|The method secret was not found in component Person.|any1|other0",
                run("<cftry><cfinvoke component='Person' method='secret'><cfcatch><cfoutput>#cfcatch.message#</cfoutput></cfcatch></cftry>"
                + "<cftry><cfset invoke(new Person(), 'secret')><cfcatch><cfoutput>|#cfcatch.message#</cfoutput></cfcatch></cftry>"
                + "<cfinvoke component='Ghost' method='any' returnvariable='r' a='1'><cfoutput>|#r#|#invoke(new Ghost(), 'other')#</cfoutput>"));
    }

    @Test
    public void tagContextOfCfcatchAndOnError() throws Exception {
        write("Thrower.cfc", "component {\n function go() {\n  throw(message='deep'); } }");
        // The expected templates use the canonical path of the temporary folder.
        String path = dir.getRoot().getCanonicalPath() + File.separator;
        assertEquals(path + "Thrower.cfc:3:3;" + path + "t.cfm:2:8;",
                run("<cftry>\n<cfset new Thrower().go()><cfcatch><cfloop array='#cfcatch.tagContext#' index='f'>"
                + "<cfoutput>#f.template#:#f.line#:#f.column#;</cfoutput></cfloop></cfcatch></cftry>"));
        write("Application.cfc", "component { function onError(e, eventName) { writeOutput(e.tagContext[1].template & ':' & e.tagContext[1].line); } }");
        assertEquals(path + "u.cfm:2", run("u.cfm", "<cfset a = 1>\n<cfset b = nothing>"));
    }

    @Test
    public void applicationOnErrorAndRequestEnd() throws Exception {
        write("Application.cfc", "component { function onRequestEnd(target) { writeOutput('|end ' & target); }"
                + " function onError(e, eventName) { writeOutput('|' & eventName & ': ' & e.message); } }");
        // onRequestEnd gets the page path from the root. When the page throws, onError runs with
        // eventName onRequest and no "|end" follows.
        assertEquals("a|end /t.cfm", run("a"));
        assertEquals("b|onRequest: bang", run("u.cfm", "b<cfthrow message='bang'>"));
    }
}

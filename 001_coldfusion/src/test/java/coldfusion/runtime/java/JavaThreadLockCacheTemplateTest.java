package coldfusion.runtime.java;

import static org.junit.Assert.assertEquals;

import coldfusion.runtime.TemplatePage;
import coldfusion.security.SecurityManager;
import coldfusion.server.ServiceFactory;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/** Java objects, threads, locks and the object cache from a template. */
public class JavaThreadLockCacheTemplateTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @After
    public void tearDown() {
        // The security service is static, so it is cleared so later tests do not inherit it.
        ServiceFactory.setSecurityService(null);
    }

    /**
     * This installs a security service with the sandbox off and the test folder as its path. It
     * then runs the template from a fresh file in that folder, so components written there
     * resolve, and returns the output trimmed.
     */
    private String run(String template) throws Exception {
        // the security service the server sets at start, sandbox off
        ServiceFactory.setSecurityService(new SecurityManager(null, null, null, dir.getRoot().getPath(), null, null));
        File f = dir.newFile();
        Files.write(f.toPath(), template.getBytes(StandardCharsets.UTF_8));
        MockHttpServletResponse response = new MockHttpServletResponse();
        TemplatePage.run(f, new MockHttpServletRequest("GET", "/t.cfm"), response);
        return response.getContentAsString().trim();
    }

    @Test
    public void javaObjects() throws Exception {
        assertEquals("ab|3|2147483647|YES|YES|java.lang.IndexOutOfBoundsException|1,2|the class no.Such was not found."
                + "|The nosuch method was not found on java.lang.StringBuilder: no form of it takes 1 argument of these types.",
                run("<cfset sb = CreateObject('java','java.lang.StringBuilder').init('a')>\n<cfset cs = CallStackGet()><cfset sb.append('b')>"
                + "<cfset s = {a:1, b:[1,2]}><cfset l = CreateObject('java','java.util.ArrayList')>"
                + "<cftry><cfset l.get(5)><cfcatch><cfset e = GetException(l)></cfcatch></cftry><cfoutput>#sb.toString()#"
                + "|#CreateObject('java','java.lang.Math').max(2,3)#|#CreateObject('java','java.lang.Integer').MAX_VALUE#"
                + "|#ObjectEquals(s, ObjectLoad(ObjectSave(s)))#|#IsInstanceOf(sb,'java.lang.CharSequence')#"
                + "|#e.getClass().getName()#|#ArrayLen(cs)#,#cs[1].LineNumber#|</cfoutput><cftry><cfset CreateObject('java','no.Such')><cfcatch>"
                + "<cfoutput>#ListLast(cfcatch.message,':')#|</cfoutput></cfcatch></cftry>"
                + "<cftry><cfset sb.nosuch(1)><cfcatch><cfoutput>#cfcatch.message#</cfoutput></cfcatch></cftry>")
                .replace(" the class", "the class"));
    }

    @Test
    public void javaMethodsOfValuesThatAreNoProxies() throws Exception {
        // methods of a string, a number, a list a Java method returned and the page context's request;
        // an iterator and a key set are of classes that are not public: their public interfaces' methods
        assertEquals("3|java.lang.Integer|1|GET|YES|2", run("<cfset s = 'abc'><cfset l = CreateObject('java','java.util.ArrayList')>"
                + "<cfset l.add('x')><cfset l.add('y')><cfset m = CreateObject('java','java.util.HashMap')><cfset m.put('a',1)>"
                + "<cfset m.put('b',2)><cfoutput>#s.length()#|#JavaCast('int',1).getClass().getName()#|#l.subList(0,1).size()#"
                + "|#GetPageContext().getRequest().getMethod()#|#l.iterator().hasNext()#|#m.keySet().size()#</cfoutput>"));
    }

    @Test
    public void componentAsJavaInterface() throws Exception {
        // Job.cfc lies next to the template, so both new Job() and the name 'Job' find it.
        Files.write(new File(dir.getRoot(), "Job.cfc").toPath(), ("<cfcomponent><cffunction name='run'>"
                + "<cfset request.done = CreateObject('java','java.lang.Thread').currentThread().getName()></cffunction>"
                + "<cffunction name='compare'><cfargument name='a'><cfargument name='b'><cfreturn len(a) - len(b)></cffunction>"
                + "<cffunction name='where'><cfreturn CallStackGet()></cffunction></cfcomponent>").getBytes(StandardCharsets.UTF_8));
        // run() executes on the thread named 'worker' and its request.done is read after join, so
        // the thread shares the page's request scope.
        assertEquals("worker|[a, bb, ccc]|YES|2,where,1|The dynamic proxy cannot implement java.lang.Thread: it is not a Java interface.",
                run("<cfset job = new Job()><cfset t = CreateObject('java','java.lang.Thread').init("
                + "CreateDynamicProxy(job, ['java.lang.Runnable']), 'worker')><cfset t.start()><cfset t.join()>"
                + "<cfset l = CreateObject('java','java.util.ArrayList')><cfset l.add('ccc')><cfset l.add('a')><cfset l.add('bb')>"
                + "<cfset CreateObject('java','java.util.Collections').sort(l, CreateDynamicProxy('Job', ['java.util.Comparator']))>"
                + "<cfset cs = job.where()><cfoutput>#request.done#|#l.toString()#|#ObjectEquals(cs, Duplicate(cs))#"
                + "|#ArrayLen(cs)#,#cs[1].Function#,#cs[2].LineNumber#|</cfoutput>"
                + "<cftry><cfset CreateDynamicProxy(job, ['java.lang.Thread'])><cfcatch><cfoutput>#cfcatch.message#</cfoutput></cfcatch></cftry>"));
    }

    @Test
    public void objectSaveAndLoadOfQueriesAndComponents() throws Exception {
        // Counter state survives the save to a file: add(5) makes n 5, add(0) returns 5, the label
        // is kept, and add(1) gives 6.
        Files.write(new File(dir.getRoot(), "Counter.cfc").toPath(), ("<cfcomponent><cfset n = 0><cffunction name='add'>"
                + "<cfargument name='k'><cfset n = n + k><cfreturn n></cffunction></cfcomponent>").getBytes(StandardCharsets.UTF_8));
        // The path is put into the template text as is.
        String saved = new File(dir.getRoot(), "c.bin").getPath();
        assertEquals("2 x,y YES|5 mine 6", run("<cfset q = QueryNew('a')><cfset QueryAddRow(q, 2)><cfset QuerySetCell(q, 'a', 'x', 1)>"
                + "<cfset QuerySetCell(q, 'a', 'y', 2)><cfset q2 = ObjectLoad(ObjectSave(q))>"
                + "<cfset c = new Counter()><cfset c.add(5)><cfset c.label = 'mine'><cfset ObjectSave(c, '" + saved + "')>"
                + "<cfset c2 = ObjectLoad('" + saved + "')><cfoutput>#q2.recordcount# #ValueList('q2.a')# #IsQuery(q2)#"
                + "|#c2.add(0)# #c2.label# #c2.add(1)#</cfoutput>"));
    }

    @Test
    public void threadsAndLocks() throws Exception {
        // The data attribute is a deep copy, so the thread's writes leave st at 1 and 2 ("12").
        assertEquals("12|a1|b2|COMPLETED|out|TERMINATED|NO|Lock: A timeout occurred while attempting to lock l.|-|TERMINATED",
                run("<cfset st = {a: 1, inner: {b: 2}}><cfthread name='c' data='#st#'><cfset attributes.data.a = 9>"
                + "<cfset attributes.data.inner.b = 9></cfthread><cfthread action='join' name='c'/><cfoutput>#st.a##st.inner.b#|</cfoutput>"
                + "<cfthread name='t1' v='a'><cfset thread.r = attributes.v & '1'>out</cfthread>"
                + "<cfthread name='t2'><cfset sleep(50)><cfset thread.r = 'b2'></cfthread><cfset ThreadJoin('t1,t2')>"
                + "<cfthread name='s'><cfset sleep(10000)><cfset thread.done = 1></cfthread>"
                + "<cfset ThreadTerminate('s')><cfset ThreadJoin('s', 2000)>"
                + "<cfoutput>#t1.r#|#cfthread.t2.r#|#t1.status#|#t1.output#|#s.status#|#StructKeyExists(s,'done')#|</cfoutput>"
                + "<cfthread name='h'><cflock name='L' timeout='5'><cfset sleep(1000)></cflock></cfthread><cfset sleep(200)>"
                + "<cftry><cflock name='l' timeout='0.2'>got</cflock><cfcatch type='lock'>"
                + "<cfoutput>#cfcatch.type#: #cfcatch.message#</cfoutput></cfcatch></cftry>"
                + "|<cflock name='L' timeout='0.1' throwontimeout='false'>got</cflock>-|"
                + "<cfthread name='e'><cfset x = nosuchvar></cfthread><cfthread action='join' name='e'/><cfoutput>#e.status#</cfoutput>"));
    }

    @Test
    public void objectCache() throws Exception {
        // Cache ids ignore case and are listed upper case. Only the default region's ids are
        // listed, so z in r1 is not. hitcount is 1 after one CacheGet. 'R1' collides with 'r1'.
        assertEquals("1|YES|K,T|5|1|OBJECT|Cache R1 already exists.|NO|NO|100|NO|The id nope given to the CACHEREMOVE function is not in the cache.",
                run("<cfscript>CachePut('k', {a:1}); v = CacheGet('k'); CachePut('t', 'x', CreateTimeSpan(0,0,0,1));"
                + "CacheRegionNew('r1'); CachePut('z', 5, '', '', 'r1');</cfscript>"
                + "<cfoutput>#v.a#|#CacheIdExists('K')#|#ArrayToList(CacheGetAllIds())#|#CacheGet('z','r1')#|#CacheGetMetadata('k').hitcount#"
                + "|#CacheGetSession('object').getName()#|</cfoutput>"
                + "<cftry><cfset CacheRegionNew('R1')><cfcatch><cfoutput>#cfcatch.message#</cfoutput></cfcatch></cftry>"
                + "<cfset CacheRemove('k')><cfset sleep(1300)><cfoutput>|#CacheIdExists('k')#|#CacheIdExists('t')#|</cfoutput>"
                + "<cfset CacheSetProperties({timetoliveseconds:100}, 'r1')><cfoutput>#CacheGetProperties('r1').timetoliveseconds#|</cfoutput>"
                + "<cfset CacheRegionRemove('r1')><cfoutput>#CacheRegionExists('r1')#|</cfoutput>"
                + "<cftry><cfset CacheRemove('nope', true)><cfcatch><cfoutput>#cfcatch.message#</cfoutput></cfcatch></cftry>"
                + "<cfset CacheRemoveAll()>"));
    }
}

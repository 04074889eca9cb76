package coldfusion.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import coldfusion.filter.FusionContext;
import coldfusion.rds.RdsServlet;
import coldfusion.runtime.Array;
import coldfusion.runtime.CFPage;
import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.Struct;
import coldfusion.runtime.TemplatePage;
import coldfusion.server.ConfigMap;
import coldfusion.server.ServiceFactory;
import coldfusion.tagext.sql.QueryTag;
import coldfusion.tagext.sql.QueryUtils;
import coldfusion.util.PasswordUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Map;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * Datasources, cfquery, QueryExecute, transactions and the query cache against the local
 * PostgreSQL that .ci/run starts (role cftest); the test makes its own role, database and table.
 */
public class DatabaseTest {

    @ClassRule
    public static TemporaryFolder dir = new TemporaryFolder();

    private static final String URL = "jdbc:postgresql://127.0.0.1:5432/cfdb";
    private static Executive ex;
    private CFPage page;

    @BeforeClass
    public static void setUpDatabase() throws Exception {
        Connection admin;
        try {
            admin = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/postgres", "cftest", "cftest");
        } catch (Exception e) {
            Assume.assumeNoException("PostgreSQL with the role cftest is not running (.ci/run starts it)", e);
            return;
        }
        try (Statement s = admin.createStatement()) {
            s.execute("DROP DATABASE IF EXISTS cfdb");
            s.execute("DROP ROLE IF EXISTS cfdb");
            s.execute("CREATE ROLE cfdb LOGIN PASSWORD 'cfdbpw'");
            s.execute("GRANT cfdb TO cftest");
            s.execute("CREATE DATABASE cfdb OWNER cfdb");
        } finally {
            admin.close();
        }
        try (Connection c = DriverManager.getConnection(URL, "cfdb", "cfdbpw")) {
            c.createStatement().execute("CREATE TABLE t (id int PRIMARY KEY, n varchar(20))");
            PreparedStatement ps = c.prepareStatement("INSERT INTO t (id, n) VALUES (?, ?)");
            String[] names = { "one", "two", "three" };
            for (int i = 0; i < names.length; i++) {
                ps.setInt(1, i + 1);
                ps.setString(2, names[i]);
                ps.executeUpdate();
            }
            Statement st = c.createStatement();
            st.execute("CREATE TABLE items (id serial PRIMARY KEY, name varchar(20), qty int, price numeric(8,2), cat varchar(10))");
            st.execute("INSERT INTO items (name, qty, price, cat) VALUES ('apple', 5, 1.2, 'fruit'), ('pear', 3, 0.8, 'fruit'),"
                    + " ('plum', 7, 2.5, 'fruit'), ('kale', 2, 3.1, 'veg'), ('leek', 4, 1.75, 'veg'), ('nut', 1, 9.99, 'other')");
            st.execute("CREATE FUNCTION bars_add(a int, b int) RETURNS int AS 'SELECT a * 10 + b' LANGUAGE sql");
            st.execute("CREATE FUNCTION bars_split(n int, OUT tens int, OUT ones int) AS 'SELECT n / 10, n % 10' LANGUAGE sql");
            st.execute("CREATE FUNCTION bars_twice(INOUT n int) AS 'SELECT n * 2' LANGUAGE sql");
            st.execute("CREATE FUNCTION bars_list(c varchar) RETURNS SETOF items AS 'SELECT * FROM items WHERE cat = c ORDER BY id' LANGUAGE sql");
        }
        // an application that declares its datasource (the port a number) in this.datasources
        Files.createDirectories(new File(dir.getRoot(), "app").toPath());
        Files.write(new File(dir.getRoot(), "app/Application.cfc").toPath(), ("component { this.name = 'dbapp'; this.datasource = 'x';"
                + " this.datasources = {x: {driver: 'PostgreSQL', host: '127.0.0.1', port: 5432, database: 'cfdb',"
                + " username: 'cfdb', password: 'cfdbpw'}}; }").getBytes(StandardCharsets.UTF_8));
        // the server root: the shipped datasource config and a seed
        File lib = dir.newFolder("lib");
        File shipped = new File("serverroot/lib");
        for (String f : new String[] { "neo-drivers.xml", "neo-datasource.xml" })
            Files.copy(new File(shipped, f).toPath(), new File(lib, f).toPath());
        Files.write(new File(lib, "seed.properties").toPath(),
                "seed=0123456789abcdef\nalgorithm=AES/CBC/PKCS5Padding\n".getBytes(StandardCharsets.UTF_8));
        if (PasswordUtils.getInstance() == null)
            PasswordUtils.getInstance(dir.getRoot().getPath());
        ex = new Executive(new File(lib, "neo-drivers.xml"), new File(lib, "neo-datasource.xml"), dir.getRoot().getPath());
        ex.start();
        ServiceFactory.setDataSourceService(ex);
        RdsServlet.setAuthenticated(true);
        Map sources = ex.getDatasources();
        sources.put("cfdb", datasource("cfdb", "cfdbpw", true));
        sources.put("cfdbro", datasource("cfdbro", "cfdbpw", false));
        sources.put("cfdbbad", datasource("cfdbbad", "wrong", true));
        RdsServlet.setAuthenticated(false);
    }

    @AfterClass
    public static void stopService() throws Exception {
        if (ex != null)
            ex.stop();
        ServiceFactory.setDataSourceService(null);
    }

    /** A datasource entry as the administrator stores it: the password encrypted with the seed. */
    private static ConfigMap datasource(String name, String password, boolean delete) {
        ConfigMap m = new ConfigMap();
        m.put("name", name);
        m.put("driver", "PostgreSQL");
        m.put("class", "org.postgresql.Driver");
        m.put("url", URL);
        m.put("username", "cfdb");
        m.put("password", PasswordUtils.encryptPassword(password, ex.getSeed()));
        m.put("delete", Boolean.valueOf(delete));
        m.put("clientinfo", new ConfigMap());
        return m;
    }

    @Before
    public void setUpPage() throws Exception {
        NeoPageContext pc = new NeoPageContext();
        pc.initialize(null, new MockHttpServletRequest("GET", "/t.cfm"), new MockHttpServletResponse(), null, false, 8192, true);
        page = new CFPage() {
        };
        page.pageContext = pc;
    }

    @After
    public void tearDown() {
        FusionContext.setCurrent(null);
        ServiceFactory.setSecurityService(null);
    }

    private String run(String text, String query) throws Exception {
        File f = dir.newFile();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/t.cfm");
        request.setQueryString(query);
        MockHttpServletResponse response = new MockHttpServletResponse();
        TemplatePage.run(f, request, response);
        return response.getContentAsString();
    }

    /** Runs a page of the application in app/ (datasource x). */
    private static String app(String text) throws Exception {
        File f = File.createTempFile("page", ".cfm", new File(dir.getRoot(), "app"));
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        MockHttpServletResponse response = new MockHttpServletResponse();
        TemplatePage.run(f, new MockHttpServletRequest("GET", "/p.cfm"), response);
        return response.getContentAsString().trim();
    }

    private static Map opts(String dsn) {
        Struct o = new Struct();
        o.put("datasource", dsn);
        return o;
    }

    private static Struct param(Object value, String type) {
        Struct p = new Struct();
        p.put("value", value);
        p.put("cfsqltype", type);
        return p;
    }

    @Test
    public void cfqueryWithParamAndRolledBackTransactionInATemplate() throws Exception {
        assertEquals("two", run("<cfquery name=\"q\" datasource=\"cfdb\">select n from t where id = "
                + "<cfqueryparam value=\"#url.id#\" cfsqltype=\"cf_sql_integer\"></cfquery>"
                + "<cfset r = QueryGetRow(q, 1)><cfoutput>#r.n#</cfoutput>", "id=2"));
        assertEquals("a'b a", run("<cfset x = \"a'b\"><cfset w = \"'a'\"><cfquery name=\"q\" datasource=\"cfdb\">"
                + "select '#x#' as v, #PreserveSingleQuotes(w)# as p</cfquery><cfoutput>#q.v# #q.p#</cfoutput>", ""));
        run("<cftransaction><cfquery datasource=\"cfdb\">insert into t (id, n) values "
                + "(<cfqueryparam value=\"9\" cfsqltype=\"cf_sql_integer\">, 'nine')</cfquery>"
                + "<cfset TransactionRollback()></cftransaction>", "");
        QueryTable q = (QueryTable) page.QueryExecute("select n from t where id = 9", null, opts("cfdb"));
        assertEquals(0, q.getRecordCount());
    }

    @Test
    public void queryExecuteBindsNamedListAndPositionalParameters() {
        Struct params = new Struct();
        params.put("id", param(2, "cf_sql_integer"));
        QueryTable q = (QueryTable) page.QueryExecute("select n from t where id=:id", params, opts("cfdb"));
        assertEquals(1, q.getRecordCount());
        assertEquals("two", q.getField(1, 1));
        Struct list = param("1,2", "cf_sql_integer");
        list.put("list", Boolean.TRUE);
        q = (QueryTable) page.QueryExecute("select n from t where id in (?) order by id", Arrays.asList(list), opts("cfdb"));
        assertEquals("one", q.getField(1, 1));
        assertEquals("two", q.getField(2, 1));
        try {
            page.QueryExecute("select n from t where id = ? or id = ?", Arrays.asList("1"), opts("cfdb"));
            fail();
        } catch (QueryUtils.QueryParseException e) {
            assertTrue(e.getMessage().startsWith("Lesser number (1)"));
        }
    }

    @Test
    public void namedParameterEndingInANewlineLeavesALongerNameAlone() {
        Struct params = new Struct();
        params.put("id", param(1, "cf_sql_integer"));
        params.put("idx", param(2, "cf_sql_integer"));
        QueryTable q = (QueryTable) page.QueryExecute("select n from t where id=:id\nor id=:idx order by id", params, opts("cfdb"));
        assertEquals("one", q.getField(1, 1));
        assertEquals("two", q.getField(2, 1));
    }

    /** A password stored by a 9.x release from 9.05 on is AES, and is re-encrypted as such. */
    @Test
    public void migratedPasswordOfALater9ReleaseKeepsItsText() {
        String stored = PasswordUtils.encryptPassword("pw", "0123456789ABCDEF");
        assertEquals("pw", PasswordUtils.decryptPassword(PasswordUtils.reEncryptWithNewSeed(stored, "0123456789ABCDEF",
                ex.getSeed(), "AES/CBC/PKCS5Padding", 9, 6), ex.getSeed()));
    }

    @Test
    public void restrictedDatasourceRefusesDeleteInCapitals() {
        try {
            page.QueryExecute("DELETE from t", null, opts("cfdbro"));
            fail();
        } catch (QueryTag.QueryException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("not allowed"));
        }
        assertEquals(3, ((QueryTable) page.QueryExecute("select id from t where id < 4", null, opts("cfdbro"))).getRecordCount());
    }

    @Test
    public void verifyDatasourceOpensAConnectionOrReportsWhyNot() {
        assertTrue(ex.verifyDatasource("CFDB"));
        try {
            ex.verifyDatasource("cfdbbad");
            fail();
        } catch (Executive.ConnectionVerificationFailedException e) {
            assertTrue(e.getCause().getMessage(), e.getCause().getMessage().contains("password authentication failed"));
        }
    }

    @Test
    public void cachedQueryStaysUntilRemoved() throws Exception {
        Map o = opts("cfdb");
        o.put("cachedwithin", 1.0);
        String sql = "select n from t where id = 3";
        assertEquals("three", ((QueryTable) page.QueryExecute(sql, null, o)).getField(1, 1));
        try (Connection c = DriverManager.getConnection(URL, "cfdb", "cfdbpw")) {
            PreparedStatement ps = c.prepareStatement("UPDATE t SET n = ? WHERE id = ?");
            ps.setString(1, "drei");
            ps.setInt(2, 3);
            ps.executeUpdate();
        }
        QueryTable q = (QueryTable) page.QueryExecute(sql, null, o);
        assertEquals("three", q.getField(1, 1));
        assertEquals(Boolean.TRUE, q.getExtendedMetadata().get("CACHED"));
        // RemoveCachedQuery's sandbox check waits for the security service: the call it makes
        ex.removeCachedQuery(sql, "cfdb", new Array(), "QUERY");
        assertEquals("drei", ((QueryTable) page.QueryExecute(sql, null, o)).getField(1, 1));
    }

    @Test
    public void columnByRowAndForIn() throws Exception {
        assertEquals("pear|pear|apple|plum7,apple,pear,plum,kale,leek,nut", app("<cfquery name='q'>select name, qty from items order by id</cfquery>"
                + "<cfoutput>#q.name[2]#|#q['name'][2]#|#q.name#</cfoutput><cfscript>c = 'qty'; writeOutput('|' & q.name[3] & q[c][3]);"
                + " for (row in q) writeOutput(',' & row.name);</cfscript>"));
    }

    @Test
    public void lessThanSignThatOpensNoTagIsText() throws Exception {
        assertEquals("<p>a <> b</p> 1|4,6|4,6|3 < 4 <b>x</b> a << b", app("<p>a <> b</p> <cfset n = 3><cfset t = 'b'>"
                + "<cfquery name='q'>select 1 as a where 1 <> 2</cfquery><cfquery name='r'>select id from items where qty < #n# order by id</cfquery>"
                + "<cfquery name='p'>select id from items where qty < <cfqueryparam value='#n#' cfsqltype='cf_sql_integer'> order by id</cfquery>"
                + "<cfoutput>#q.a#|#ValueList(r.id)#|#ValueList(p.id)#|#n# < #n + 1# <#t#>x</#t#></cfoutput> a << b"));
    }

    @Test
    public void groupedAndFileLoops() throws Exception {
        File f = dir.newFile();
        Files.write(f.toPath(), "ab\ncde".getBytes(StandardCharsets.UTF_8));
        // the security service the server sets at start (the file functions check it), sandbox off
        ServiceFactory.setSecurityService(new coldfusion.security.SecurityManager(null, null, null, dir.getRoot().getPath(), null, null));
        assertEquals("fruit(pearappleplum)veg(kaleleek)|fruit[pear][appleplum]veg[kale][leek]|[ab][cde]{ab}{\nc}{de}",
                app("<cfquery name='q'>select name, cat, qty > 3 as big from items where cat in ('fruit', 'veg') order by cat, big, name</cfquery>"
                + "<cfoutput query='q' group='cat'>#cat#(<cfoutput>#name#</cfoutput>)</cfoutput>|<cfloop query='q' group='cat'>"
                + "<cfoutput>#cat#</cfoutput><cfloop group='big'>[<cfloop><cfoutput>#name#</cfoutput></cfloop>]</cfloop></cfloop>|"
                + "<cfloop file='" + f + "' index='l'><cfoutput>[#l#]</cfoutput></cfloop>"
                + "<cfloop file='" + f + "' index='c' characters='2'><cfoutput>{#c#}</cfoutput></cfloop>"));
    }

    @Test
    public void writesNumericScaleAndGeneratedKey() throws Exception {
        assertEquals("YES|1|YES|2|1|1.26", app("<cfquery result='r'>insert into items (name, qty, price, cat) values ('w1', 1, 1, 'w')</cfquery>"
                + "<cfquery name='m'>select max(id) as m from items</cfquery><cfscript>"
                + " i = QueryExecute('insert into items (name, qty, price, cat) values (?, 1, 1, ?)', ['w2', 'w'], {datasource: 'x'});"
                + " u = QueryExecute('update items set qty = qty + 10 where cat = ?', ['w'], {datasource: 'x'});"
                + " d = QueryExecute('delete from items where cat = ? and name = ?', ['w', 'w1']);"
                + " s = QueryExecute('select ? as v', [{value: 1.256, cfsqltype: 'cf_sql_decimal', scale: 2}]);"
                + " writeOutput((r.generatedkey EQ m.m) & '|' & r.recordcount & '|' & (i.generatedkey GT m.m) & '|' & u.recordcount"
                + " & '|' & d.recordcount & '|' & s.v); QueryExecute(\"delete from items where cat = 'w'\");</cfscript>"));
    }

    @Test
    public void databaseErrors() throws Exception {
        assertEquals("Datasource nosuch_ds could not be found.|Database|select * from nosuchtable|42P01|0|YES",
                app("<cftry><cfquery datasource='nosuch_ds'>select 1</cfquery><cfcatch><cfoutput>#cfcatch.message#</cfoutput></cfcatch></cftry>"
                + "<cftry><cfquery>select * from nosuchtable</cfquery><cfcatch type='database'><cfoutput>|#cfcatch.type#|#cfcatch.sql#"
                + "|#cfcatch.sqlState#|#cfcatch.nativeErrorCode#|#cfcatch.queryError CONTAINS 'nosuchtable'#</cfoutput></cfcatch></cftry>"));
    }

    @Test
    public void storedProcedures() throws Exception {
        String in = "<cfprocparam cfsqltype='cf_sql_integer' value='4'><cfprocparam type='in' cfsqltype='cf_sql_integer' value='2'>";
        assertEquals("42|42|4,2|42|kale,leek", app("<cfstoredproc procedure='bars_add' datasource='x' result='r' returncode='yes'>" + in
                + "</cfstoredproc><cfstoredproc procedure='bars_add'>" + in + "<cfprocresult name='rs'></cfstoredproc>"
                + "<cfstoredproc procedure='bars_split'><cfprocparam cfsqltype='cf_sql_integer' value='42'>"
                + "<cfprocparam type='out' cfsqltype='cf_sql_integer' variable='t'><cfprocparam type='out' cfsqltype='cf_sql_integer' variable='o'>"
                + "</cfstoredproc><cfstoredproc procedure='bars_twice'><cfprocparam type='inout' cfsqltype='cf_sql_integer' value='21' variable='tw'>"
                + "</cfstoredproc><cfstoredproc procedure='bars_list'><cfprocparam cfsqltype='cf_sql_varchar' value='veg'><cfprocresult name='l'>"
                + "</cfstoredproc><cfoutput>#r.statusCode#|#rs.result#|#t#,#o#|#tw#|#ValueList(l.name)#</cfoutput>"));
    }
}

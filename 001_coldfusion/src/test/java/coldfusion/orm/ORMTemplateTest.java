package coldfusion.orm;

import static org.junit.Assert.assertEquals;

import coldfusion.rds.RdsServlet;
import coldfusion.runtime.TemplatePage;
import coldfusion.server.ConfigMap;
import coldfusion.server.ServiceFactory;
import coldfusion.sql.Executive;
import coldfusion.util.PasswordUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * Persistent components over Hibernate against the local PostgreSQL (role cftest; the
 * test makes its own role and database), through templates of an application with ORM enabled.
 */
public class ORMTemplateTest {

    @ClassRule
    public static TemporaryFolder dir = new TemporaryFolder();

    /**
     * count() connects here as the role the test creates, so it sees only committed rows.
     */
    private static final String URL = "jdbc:postgresql://127.0.0.1:5432/cform";
    private static Executive ex;

    @BeforeClass
    public static void setUp() throws Exception {
        // Needs a local PostgreSQL with the role cftest.
        try (Connection admin = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/postgres", "cftest", "cftest");
                Statement s = admin.createStatement()) {
            // The database is dropped before the role that owns it, because PostgreSQL refuses to
            // drop a role that still owns a database.
            s.execute("DROP DATABASE IF EXISTS cform");
            s.execute("DROP ROLE IF EXISTS cform");
            s.execute("CREATE ROLE cform LOGIN PASSWORD 'cformpw'");
            // cftest must be a member of cform to create a database owned by cform.
            s.execute("GRANT cform TO cftest");
            s.execute("CREATE DATABASE cform OWNER cform");
        } catch (java.sql.SQLException e) {
            // Without the server the class is skipped, not failed.
            Assume.assumeNoException("PostgreSQL with the role cftest is not running (.ci/run starts it)", e);
        }
        File lib = dir.newFolder("lib");
        for (String f : new String[] { "neo-drivers.xml", "neo-datasource.xml" })
            Files.copy(new File("serverroot/lib", f).toPath(), new File(lib, f).toPath());
        // The datasource password below is encrypted with this same seed.
        Files.write(new File(lib, "seed.properties").toPath(),
                "seed=0123456789abcdef\nalgorithm=AES/CBC/PKCS5Padding\n".getBytes(StandardCharsets.UTF_8));
        // PasswordUtils is process-wide and may already exist from another test class; it is set
        // up only when absent.
        if (PasswordUtils.getInstance() == null)
            PasswordUtils.getInstance(dir.getRoot().getPath());
        ex = new Executive(new File(lib, "neo-drivers.xml"), new File(lib, "neo-datasource.xml"), dir.getRoot().getPath());
        ex.start();
        ServiceFactory.setDataSourceService(ex);
        // The flag is set only for registering the datasource and cleared right after, so the
        // templates run without it.
        RdsServlet.setAuthenticated(true);
        ConfigMap m = new ConfigMap();
        m.put("name", "cform");
        m.put("driver", "PostgreSQL");
        m.put("class", "org.postgresql.Driver");
        m.put("url", URL);
        m.put("username", "cform");
        m.put("password", PasswordUtils.encryptPassword("cformpw", "0123456789abcdef"));
        m.put("clientinfo", new ConfigMap());
        ex.getDatasources().put("cform", m);
        RdsServlet.setAuthenticated(false);
        // dropcreate rebuilds the tables when the application starts, so each run begins empty.
        write("app/Application.cfc", "component { this.name = 'ormapp'; this.ormEnabled = true; this.datasource = 'cform';"
                + " this.ormSettings = {dbcreate: 'dropcreate'}; }");
        // inverse='true' leaves the foreign key to Art's many-to-one side; Artist.works is only
        // read back.
        write("app/Artist.cfc", "component persistent='true' table='artists' { property name='id' fieldtype='id' generator='increment';"
                + " property name='name'; property name='works' fieldtype='one-to-many' cfc='Art' fkcolumn='artistid' inverse='true'; }");
        write("app/Art.cfc", "component persistent='true' { property name='id' fieldtype='id' generator='increment'; property name='title';"
                + " property name='artist' fieldtype='many-to-one' cfc='Artist' fkcolumn='artistid';"
                + " property name='fans' fieldtype='many-to-many' cfc='Artist' linktable='fans' fkcolumn='artid' inversejoincolumn='fanid'; }");
        // An application without ORM, used to check the "not configured" error.
        write("off/Application.cfc", "component { this.name = 'ormappoff'; }");
    }

    @AfterClass
    public static void tearDown() throws Exception {
        if (ex != null)
            ex.stop();
        ServiceFactory.setDataSourceService(null);
    }

    private static File write(String name, String text) throws Exception {
        File f = new File(dir.getRoot(), name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    private static String run(String name, String text) throws Exception {
        MockHttpServletResponse response = new MockHttpServletResponse();
        TemplatePage.run(write(name, text), new MockHttpServletRequest("GET", "/t.cfm"), response);
        return response.getContentAsString().trim();
    }

    /**
     * A separate connection, so only rows actually committed by the templates are counted.
     */
    private static int count(String sql) throws Exception {
        try (Connection c = DriverManager.getConnection(URL, "cform", "cformpw"); ResultSet r = c.createStatement().executeQuery(sql)) {
            r.next();
            return r.getInt(1);
        }
    }

    @Test
    public void saveLoadQueryTransactionsAndThreads() throws Exception {
        // EntityNew + EntitySave: the row is written when the request ends (the session is flushed and closed)
        assertEquals("", run("app/save.cfm", "<cfscript>a = EntityNew('Artist', {name: 'Nina'}); EntitySave(a);"
                + " b = EntityNew('Artist'); b.setName('Otto'); EntitySave(b);</cfscript>"));
        assertEquals(1, count("SELECT count(*) FROM artists WHERE name = 'Nina'"));
        // Expected parts: at least two artists; Nina three ways (filter, primary key, unique
        // query); 1 by named parameter; 1 under maxresults; 1 row updated; 1 found under the new
        // name.
        assertEquals("YES|Nina|Nina|Nina,1|1|1|1",
                run("app/load.cfm", "<cfscript>all = EntityLoad('Artist'); n = EntityLoad('Artist', {name: 'Nina'}, true);"
                + " writeOutput((ArrayLen(all) GTE 2) & '|' & n.getName() & '|' & EntityLoadByPK('Artist', n.getId()).getName());"
                + " q = ORMExecuteQuery('from Artist where name=?', ['Nina'], true); writeOutput('|' & q.getName());"
                + " writeOutput(',' & ArrayLen(ORMExecuteQuery('from Artist where name=:name', {name: 'Nina'})));"
                + " writeOutput('|' & ArrayLen(ORMExecuteQuery('from Artist', false, {maxresults: 1})));"
                + " writeOutput('|' & ORMExecuteQuery(\"update Artist set name='Nina2' where name='Nina'\"));"
                + " writeOutput('|' & ArrayLen(EntityLoad('Artist', {name: 'Nina2'})));</cfscript>"));
        // One placeholder but two values.
        assertEquals("The number of parameters passed does not match the parameters in the HQL query.",
                run("app/params.cfm", "<cftry><cfset ORMExecuteQuery('from Artist where name=?', ['a', 'b'])>"
                + "<cfcatch><cfoutput>#cfcatch.message#</cfoutput></cfcatch></cftry>"));
        // a save in a transaction that rolls back leaves no row
        run("app/tx.cfm", "<cftry><cftransaction><cfset EntitySave(EntityNew('Artist', {name: 'Rolled'}))><cfthrow message='x'>"
                + "</cftransaction><cfcatch></cfcatch></cftry>");
        // The cfthrow rolls back the transaction before the request ends, so the flush at request
        // end has nothing to write.
        assertEquals(0, count("SELECT count(*) FROM artists WHERE name = 'Rolled'"));
        run("app/tx2.cfm", "<cftransaction><cfset EntitySave(EntityNew('Artist', {name: 'Kept'}))></cftransaction>");
        assertEquals(1, count("SELECT count(*) FROM artists WHERE name = 'Kept'"));
        // a cfthread's session is flushed when the thread ends
        run("app/thr.cfm", "<cfthread name='t1'><cfset EntitySave(EntityNew('Artist', {name: 'Thr'}))></cfthread><cfthread action='join' name='t1'/>");
        assertEquals(1, count("SELECT count(*) FROM artists WHERE name = 'Thr'"));
        // replaceAll drops the hint that follows the "not configured" message, leaving only its
        // first sentence to compare.
        assertEquals("Mapping for component Nope not found. The component is not persistent, or the application does not map it."
                + "|ORM is not configured for the current application.",
                run("app/nope.cfm", "<cftry><cfset EntityLoad('Nope')><cfcatch><cfoutput>#cfcatch.message#</cfoutput></cfcatch></cftry>")
                + "|" + run("off/off.cfm", "<cftry><cfset EntityLoad('Artist')><cfcatch><cfoutput>#cfcatch.message#</cfoutput></cfcatch></cftry>")
                        .replaceAll(" Set this.*", ""));
    }

    @Test
    public void relationshipsDeleteAndFlush() throws Exception {
        // Expected parts: 2 works; Ada with 1 fan; Ada by example; 1 under maxresults; title as
        // the last query column; 2 rows; 0 Moon after delete; 0 Tx after rollback. ORMClearSession
        // makes getWorks read from the database, since only the Art side was set in memory.
        assertEquals("2|Ada1|Ada|1|title|2|0|0", run("app/rel.cfm", "<cfscript>a = EntityNew('Artist', {name: 'Ada'}); EntitySave(a);"
                + " for (t in ['Sun', 'Moon']) { w = EntityNew('Art', {title: t}); w.setArtist(a); w.setFans([a]); EntitySave(w); } ORMFlush();"
                + " ORMClearSession(); x = EntityLoad('Artist', {name: 'Ada'}, true); writeOutput(ArrayLen(x.getWorks()));"
                + " sun = EntityLoad('Art', {title: 'Sun'}, true);"
                + " writeOutput('|' & sun.getArtist().getName() & ArrayLen(sun.getFans()));"
                + " ex = EntityNew('Artist'); ex.setName('Ada'); writeOutput('|' & EntityLoadByExample(ex, true).getName());"
                + " q = EntityToQuery(EntityLoad('Art', {}, 'title desc')); writeOutput('|' & ArrayLen(EntityLoad('Art', {}, {maxresults: 1}))"
                + " & '|' & ListLast(q.columnList) & '|' & q.recordCount);"
                + " EntityDelete(EntityLoad('Art', {title: 'Moon'}, true)); ORMFlush();"
                + " writeOutput('|' & ArrayLen(ORMExecuteQuery('from Art where title = ?', ['Moon'])));</cfscript>"
                + "<cftransaction><cfquery datasource='cform'>insert into artists (id, name) values (100, 'Sql')</cfquery>"
                + "<cfset EntitySave(EntityNew('Art', {title: 'Tx'}))><cftransaction action='rollback'/></cftransaction>"
                + "<cfoutput>|#ArrayLen(EntityLoad('Art', {title: 'Tx'}))#</cfoutput>"));
        // The rollback also undoes the plain cfquery insert made in the same transaction.
        assertEquals(0, count("SELECT count(*) FROM artists WHERE name = 'Sql'"));
    }

    @Test
    public void entityLoadFiltersByRelation() throws Exception {
        // Only x's works, in descending title order; Y1 belongs to y.
        assertEquals("R2;R1;", run("app/relfilter.cfm", "<cfscript>x = EntityNew('Artist', {name: 'Rex'}); EntitySave(x);"
                + " y = EntityNew('Artist', {name: 'Yan'}); EntitySave(y);"
                + " for (t in [['R1', x], ['R2', x], ['Y1', y]]) { w = EntityNew('Art', {title: t[1]}); w.setArtist(t[2]); EntitySave(w); }"
                + " ORMFlush(); for (w in EntityLoad('Art', {artist: x}, 'title desc')) writeOutput(w.getTitle() & ';');</cfscript>"));
    }

    @Test
    public void sessionsAndErrors() throws Exception {
        write("app/Plain.cfc", "component { }");
        String err = "<cfcatch><cfoutput>|#cfcatch.message#</cfoutput></cfcatch></cftry>";
        // With the third argument true the unknown key age is accepted; the same struct without it
        // fails further down. m keeps "Eve2" because the HQL update does not change the merged
        // object in memory.
        assertEquals("Eve|Eve2|Eve2|YES|YES"
                + "|The property age is not a persistent property of the entity Artist."
                + "|Mapping for component Plain not found. The component is not persistent, or the application does not map it."
                + "|The primary key value does not name the entity's primary key fields."
                + "|Only an entity loaded in the current ORM session can be reloaded."
                + "|ORM search is not configured for the current application: no search engine is installed.",
                run("app/err.cfm", "<cfscript>e = EntityNew('Artist', {name: 'Eve', age: 3}, true); EntitySave(e); ORMFlush();"
                + " writeOutput(EntityLoad('Artist', e.getId(), true).getName()); ORMCloseSession();"
                + " e.setName('Eve2'); m = EntityMerge(e); ORMFlush(); ORMClearSession();"
                + " writeOutput('|' & EntityLoadByPK('Artist', e.getId()).getName()); ORMExecuteQuery(\"update Artist set name='Eve3' where name='Eve2'\");"
                + " writeOutput('|' & m.getName()); writeOutput('|' & IsObject(ORMGetSession()) & '|' & IsObject(ORMGetSessionFactory()));</cfscript>"
                + "<cftry><cfset EntityNew('Artist', {age: 3})>" + err
                + "<cftry><cfset EntitySave(new Plain())>" + err
                + "<cftry><cfset EntityLoadByPK('Artist', {nope: 1})>" + err
                + "<cftry><cfset EntityReload(EntityNew('Artist'))>" + err
                + "<cftry><cfset ORMSearch('x', 'Artist')>" + err));
    }

    @Test
    public void versionAndStructCollection() throws Exception {
        write("app3/Application.cfc", "component { this.name = 'ormappc'; this.ormEnabled = true; this.datasource = 'cform';"
                + " this.ormSettings = {dbcreate: 'dropcreate'}; }");
        write("app3/Shelf.cfc", "component persistent='true' { property name='id' fieldtype='id' generator='increment'; property name='name';"
                + " property name='rev' fieldtype='version'; property name='books' fieldtype='one-to-many' cfc='Book' fkcolumn='shelfid'"
                + " type='struct' structkeycolumn='title' inverse='true'; }");
        write("app3/Book.cfc", "component persistent='true' { property name='id' fieldtype='id' generator='increment'; property name='title';"
                + " property name='changed' fieldtype='timestamp'; property name='shelf' fieldtype='many-to-one' cfc='Shelf' fkcolumn='shelfid'; }");
        // The version starts at 0 and is 1 after one flushed change. The struct collection is
        // keyed by title, and the timestamp field is filled on save.
        assertEquals("0|1|Moon|YES", run("app3/v.cfm", "<cfscript>s = EntityNew('Shelf', {name: 'A'}); EntitySave(s);"
                + " for (t in ['Sun', 'Moon']) { b = EntityNew('Book', {title: t}); b.setShelf(s); EntitySave(b); } ORMFlush();"
                + " v = s.getRev(); s.setName('B'); ORMFlush(); ORMClearSession(); x = EntityLoadByPK('Shelf', s.getId());"
                + " writeOutput(v & '|' & x.getRev() & '|' & x.getBooks()['Moon'].getTitle()"
                + " & '|' & IsDate(EntityLoad('Book', {title: 'Sun'}, true).getChanged()));</cfscript>"));
        // The table name defaults to the component name, shelf.
        assertEquals(1, count("SELECT rev FROM shelf"));
    }

    @Test
    public void typedValues() {
        assertEquals(Integer.valueOf(5), ORMUtils.getTypedValue("5", Integer.class));
        // An empty string becomes null for Integer but stays "" for String.
        assertEquals(null, ORMUtils.getTypedValue("", Integer.class));
        assertEquals("", ORMUtils.getTypedValue("", String.class));
        assertEquals(Boolean.TRUE, ORMUtils.getTypedValue("yes", Boolean.class));
        assertEquals(java.sql.Timestamp.class, ORMUtils.getTypedValue("2024-01-02", java.util.Date.class).getClass());
        // "1" and 2.0 both become Long.
        assertEquals(java.util.Arrays.asList(1L, 2L), ORMUtils.getTypedList(java.util.Arrays.asList("1", 2.0), Long.class));
    }

    @Test
    public void flushAtRequestEndOff() throws Exception {
        // flushatrequestend false means a save is written only by an explicit ORMFlush. dbcreate
        // update keeps existing tables.
        write("app2/Application.cfc", "component { this.name = 'ormappb'; this.ormEnabled = true;"
                + " this.ormSettings = {datasource: 'cform', dbcreate: 'update', flushatrequestend: false}; }");
        write("app2/Song.cfc", "component persistent='true' table='songs' { property name='title' ormtype='string' length='40';"
                + " property name='id' fieldtype='id' generator='increment'; property name='plays' ormtype='int'; }");
        run("app2/a.cfm", "<cfset EntitySave(EntityNew('Song', {title: 'Lost', plays: '3'}))>");
        // No flush was called, so a.cfm's save was never written.
        assertEquals(0, count("SELECT count(*) FROM songs"));
        run("app2/b.cfm", "<cfset EntitySave(EntityNew('Song', {title: 'Kept', plays: '3'}))><cfset ORMFlush()>");
        // The string '3' is stored as the int 3.
        assertEquals(3, count("SELECT sum(plays) FROM songs WHERE title = 'Kept'"));
    }
}

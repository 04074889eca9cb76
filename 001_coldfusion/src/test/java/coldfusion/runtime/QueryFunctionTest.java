package coldfusion.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import coldfusion.filter.FusionContext;
import coldfusion.sql.QueryTable;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/** Query objects through the page's query functions. */
public class QueryFunctionTest {

    @After
    public void tearDown() {
        FusionContext.setCurrent(null);
    }

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void queryNewAddRowSetCellValueListAndQueryLoopsInATemplate() throws Exception {
        File f = dir.newFile("t.cfm");
        // QuerySetCell without a row number sets the last row, and column names ignore case, so
        // row 2 of a gets "y".
        Files.write(f.toPath(), ("<cfset q = QueryNew(\"a,b\")><cfset QueryAddRow(q, 2)>"
                + "<cfset QuerySetCell(q, \"a\", \"x\", 1)><cfset QuerySetCell(q, \"A\", \"y\")>"
                + "<cfoutput>#ValueList(q.a)# #QuotedValueList(q.a, \"|\")# #IsQuery(q)# #q.recordcount#;</cfoutput>"
                + "<cfoutput query=\"q\">#currentrow#=#a#,</cfoutput>"
                + "<cfloop query=\"q\" startrow=\"2\"><cfoutput>#q.a#</cfoutput></cfloop>").getBytes(StandardCharsets.UTF_8));
        MockHttpServletResponse response = new MockHttpServletResponse();
        // The result depends only on the template, so a bare GET request is enough.
        TemplatePage.run(f, new MockHttpServletRequest("GET", "/t.cfm"), response);
        assertEquals("x,y 'x'|'y' YES 2;1=x,2=y,y", response.getContentAsString());
    }

    @Test
    public void queryCellsAndColumnsAsValuesAndEmptyDates() throws Exception {
        File f = dir.newFile("v.cfm");
        // Row 2 gives no created value, so its date is empty and DateFormat prints "". ArraySum of
        // the price column is 1.5+2=3.5.
        Files.write(f.toPath(), ("<cfset q = QueryNew('name,price,created', 'varchar,double,date',"
                + " [{name: 'a', price: 1.5, created: CreateDate(2024, 1, 2)}, {name: 'b', price: 2}])>"
                + "<cfset q.name[2] = 'x'><cfset q['name'][1] = 'y'>"
                + "<cfoutput>#q.recordCount# #ArrayToList(q.name)# #ArraySum(q.price)# #ArrayLen(q['name'])#"
                + "<cfloop query='q'> [#DateFormat(q.created, 'mm/dd/yyyy')#]</cfloop> [#DateFormat('')#][#TimeFormat('')#]</cfoutput>")
                .getBytes(StandardCharsets.UTF_8));
        MockHttpServletResponse response = new MockHttpServletResponse();
        TemplatePage.run(f, new MockHttpServletRequest("GET", "/v.cfm"), response);
        assertEquals("2 y,x 3.5 2 [01/02/2024] [] [][]", response.getContentAsString());
    }

    @Test
    public void rowsAndColumnsAreOneBasedAndTheCursorRunsPastTheEnd() {
        QueryTable q = QueryFunction.QueryNew("a", "integer");
        Struct r1 = new Struct();
        r1.put("a", 1);
        Struct r2 = new Struct();
        r2.put("a", 2);
        // Adding rows from a list of structs returns the new row count. QueryAddColumn returns 2,
        // the new column's position, and its three values extend the query to three rows.
        assertEquals(2, QueryFunction.QueryAddRow(q, Arrays.asList(r1, r2)));
        assertEquals(2, QueryFunction.QueryAddColumn(q, "c", "varchar", Arrays.asList("p", "q", "r")));
        assertEquals(3, q.getRecordCount());
        assertEquals(java.sql.Types.VARCHAR, q.getMeta().getColumnType(2));
        // getField takes a one-based row and column, so row 3, column 2 is "r".
        assertEquals("r", q.getField(3, 2));
        StringBuilder seen = new StringBuilder();
        // getColumn on a row is zero-based, so 1 is column c. isLast turns true only after next
        // moves past row 3, so all three rows are read.
        while (!q.isLast()) {
            seen.append(q.getRow(q.getCurrentRow()).getColumn(1));
            q.next();
        }
        assertEquals("pqr", seen.toString());
    }

    @Test
    public void badColumnsRowsAndTypesAreErrors() {
        QueryTable q = QueryFunction.QueryNew("a");
        QueryFunction.QueryAddRow(q);
        try {
            QueryFunction.QuerySetCell(q, "z", "v");
            fail();
        } catch (QueryFunction.ColumnNotFoundException e) {
            assertEquals("z", e.column);
        }
        try {
            QueryFunction.QueryGetRow(q, 2);
            fail();
        } catch (QueryFunction.InvalidRowException e) {
            assertEquals(2, e.row);
        }
        try {
            // "number" is not an accepted column type.
            QueryFunction.QueryNew("a,b", "integer,number");
            fail();
        } catch (QueryFunction.InvalidColumnTypeException e) {
        }
        try {
            // A column name may not start with a digit.
            QueryFunction.QueryNew("a,1b");
            fail();
        } catch (QueryFunction.QueryColumnNameException e) {
            assertEquals("1b", e.col_name);
        }
    }
}

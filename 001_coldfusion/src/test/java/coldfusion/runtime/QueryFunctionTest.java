package coldfusion.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import coldfusion.filter.FusionContext;
import coldfusion.sql.QueryTable;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/** Query objects through the page's query functions. */
public class QueryFunctionTest {

    @After
    public void tearDown() {
        FusionContext.setCurrent(null);
    }

    @Test
    public void queryNewAddRowSetCellAndValueList() throws Exception {
        NeoPageContext pc = new NeoPageContext();
        pc.initialize(null, new MockHttpServletRequest("GET", "/t.cfm"), new MockHttpServletResponse(), null, false, 8192, true);
        CFPage page = new CFPage() {
        };
        page.pageContext = pc;
        QueryTable q = page.QueryNew("a,b");
        assertEquals(2, page.QueryAddRow(q, 2));
        page.QuerySetCell(q, "a", "x", 1);
        page.QuerySetCell(q, "A", "y");
        page.QuerySetCell(q, "b", 3, 1);
        pc.setAttribute("q", q);
        assertEquals("x,y", page.ValueList("q.a"));
        assertEquals("'x'|'y'", page.QuotedValueList("q.a", "|"));
        assertEquals(3, page.QueryGetRow(q, 1).get("B"));
        assertTrue(CFPage.IsQuery(q));
        assertFalse(CFPage.IsQuery(new Struct()));
    }

    @Test
    public void rowsAndColumnsAreOneBasedAndTheCursorRunsPastTheEnd() {
        QueryTable q = QueryFunction.QueryNew("a", "integer");
        Struct r1 = new Struct();
        r1.put("a", 1);
        Struct r2 = new Struct();
        r2.put("a", 2);
        assertEquals(2, QueryFunction.QueryAddRow(q, Arrays.asList(r1, r2)));
        assertEquals(2, QueryFunction.QueryAddColumn(q, "c", "varchar", Arrays.asList("p", "q", "r")));
        assertEquals(3, q.getRecordCount());
        assertEquals(java.sql.Types.VARCHAR, q.getMeta().getColumnType(2));
        assertEquals("r", q.getField(3, 2));
        StringBuilder seen = new StringBuilder();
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
            QueryFunction.QueryNew("a,b", "integer,number");
            fail();
        } catch (QueryFunction.InvalidColumnTypeException e) {
        }
        try {
            QueryFunction.QueryNew("a,1b");
            fail();
        } catch (QueryFunction.QueryColumnNameException e) {
            assertEquals("1b", e.col_name);
        }
    }
}

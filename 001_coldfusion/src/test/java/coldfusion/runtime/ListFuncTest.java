package coldfusion.runtime;

import static org.junit.Assert.*;

import org.junit.Test;

public class ListFuncTest {

    @Test
    public void emptyFieldsAndRest() {
        assertEquals("", ListFunc.ListGetAt("a,,b", 2, ",", true));
        assertEquals("b", ListFunc.ListGetAt("a,,b", 2, ",", false));
        assertEquals("b,c", ListFunc.ListRest(",,a,,b,c", ",", false));
        assertEquals("'a','b'", ListFunc.ListQualify("a,b", "'", ",", "all", false));
        assertEquals("'a',1", ListFunc.ListQualify("a,1", "'", ",", "char", false));
        try {
            ListFunc.ListGetAt("a,b", 3, ",", false);
            fail();
        } catch (InvalidListIndexException e) {
            assertEquals(2, e.length);
        }
    }

    @Test
    public void setAndInsertKeepOneTrailingDelimiter() {
        assertEquals("x,b,", ListFunc.ListSetAt("a,b,", 1, "x", ",", true));
        assertEquals("x,a,b,", ListFunc.ListInsertAt("a,b,", 1, "x", ",", true));
        assertEquals("a,x", ListFunc.ListSetAt("a,b", 2, "x", ",", true));
    }

    @Test
    public void noCaseFoldsTheDelimiter() {
        assertEquals(1, ListFunc.ListValueCountNoCase("xAy", "x", "a"));
        assertEquals(2, ListFunc.ListContainsNoCase("xAy", "Y", "a", false));
        assertEquals(2, ListFunc.ListFindNoCase("xAy", "Y", "a", false));
    }

    @Test
    public void sortAndArrays() {
        assertEquals("3;2;10", ListFunc.ListSort("10;2;3", "text", "desc", ";", false, false));
        assertEquals("2,3,10", ListFunc.ListSort("10,2,3", "numeric", "asc", ",", false, false));
        assertEquals("a,B,c", ListFunc.ListSort("c,B,a", "textnocase", "asc", ",", false, false));
        assertEquals(3, ListFunc.ListToArray("a,,b", ",", true).size());
        assertEquals("A", ListFunc.ListRemoveDuplicates("A,a,A", ",", true));
    }
}

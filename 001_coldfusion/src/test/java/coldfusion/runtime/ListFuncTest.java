package coldfusion.runtime;

import static org.junit.Assert.*;

import org.junit.Test;

/** The list built-ins, called as a template calls them. */
public class ListFuncTest {

    @Test
    public void emptyFieldsAndRest() {
        // With true, the empty middle field counts, so position 2 is "". With false it is skipped,
        // so position 2 is "b".
        assertEquals("", CFPage.ListGetAt("a,,b", 2, ",", true));
        assertEquals("b", CFPage.ListGetAt("a,,b", 2, ",", false));
        assertEquals("b,c", CFPage.ListRest(",,a,,b,c"));
        assertEquals("'a','b'", CFPage.ListQualify("a,b", "'"));
        // In "char" mode with the last flag false, the numeric element 1 is left unquoted.
        assertEquals("'a',1", CFPage.ListQualify("a,1", "'", ",", "char", false));
        try {
            CFPage.ListGetAt("a,b", 3, ",", false);
            fail();
        } catch (InvalidListIndexException e) {
            // The exception carries the list length, 2, not the requested index 3.
            assertEquals(2, e.length);
        }
    }

    @Test
    public void setAndInsertKeepOneTrailingDelimiter() {
        // The input's trailing delimiter is kept once in the result.
        assertEquals("x,b,", CFPage.ListSetAt("a,b,", 1, "x", ",", true));
        assertEquals("x,a,b,", CFPage.ListInsertAt("a,b,", 1, "x", ",", true));
        assertEquals("a,x", CFPage.ListSetAt("a,b", 2, "x", ",", true));
    }

    @Test
    public void noCaseFoldsTheDelimiter() {
        // The delimiter "a" splits "xAy" only because NoCase also folds the delimiter, giving the
        // elements x and y.
        assertEquals(1, CFPage.ListValueCountNoCase("xAy", "x", "a"));
        assertEquals(2, CFPage.ListContainsNoCase("xAy", "Y", "a", false));
        assertEquals(2, CFPage.ListFindNoCase("xAy", "Y", "a", false));
    }

    @Test
    public void sortAndArrays() {
        // "text" compares strings, so descending gives 3, 2, 10. "numeric" compares values.
        assertEquals("3;2;10", CFPage.ListSort("10;2;3", "text", "desc", ";", false, false));
        assertEquals("2,3,10", CFPage.ListSort("10,2,3", "numeric", "asc", ",", false, false));
        assertEquals("a,B,c", CFPage.ListSort("c,B,a", "textnocase", "asc", ",", false, false));
        assertEquals(3, CFPage.ListToArray("a,,b", ",", true).size());
        assertEquals("A", CFPage.ListRemoveDuplicates("A,a,A", ",", true));
    }
}

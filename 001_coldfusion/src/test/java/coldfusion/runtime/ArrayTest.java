package coldfusion.runtime;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** The array built-ins, called on a page as a template calls them. */
public class ArrayTest {

    /**
     * An empty anonymous subclass gives an instance for the built-ins that are not static.
     */
    private final CFPage page = new CFPage() {};

    private static Array array(Object... values) {
        Array a = new Array();
        a.addAll(Arrays.asList(values));
        return a;
    }

    @Test
    public void sortAndList() {
        // Numeric sort converts "1" and 2.0 by value, and 2.0 lists as 2.
        Array a = array(3, "1", 2.0);
        CFPage.ArraySort(a, "numeric", "desc");
        assertEquals("3,2,1", CFPage.ArrayToList(a));
        Array t = array("b", "B", "a");
        // Case-sensitive text sort puts uppercase first: B, a, b. The empty delimiter joins them
        // with nothing between.
        CFPage.ArraySort(t, "text");
        assertEquals("Bab", CFPage.ArrayToList(t, ""));
        CFPage.ArraySort(t, "textnocase", "desc");
        // Under textnocase "b" and "B" tie, so only the letter is checked, not which case comes
        // first.
        assertEquals("b", ((String) t.get(0)).toLowerCase());
        try {
            CFPage.ArraySort(t, "size", "asc");
            fail();
        } catch (InvalidFunctionArgException e) {
            // argNumber 2 points at the sort type, the argument that was refused.
            assertEquals(2, e.argNumber);
        }
        try {
            CFPage.ArraySort(array("x", 1), "numeric", "asc");
            fail();
        } catch (Cast.NumberConversionException e) {
            assertEquals("x", e.value);
        }
    }

    @Test
    public void boundsErrors() {
        try {
            // Indexes start at 1; 5 is past length 1.
            page.ArrayDeleteAt(array(1), 5);
            fail();
        } catch (InvalidArrayIndexException e) {
            assertEquals("The index 5 is out of range for an array of length 1.", e.getMessage());
        }
        Array a = array("a", "b", "c");
        // Inserting at length + 1 appends. After that the length is 4, so 6 is two past the end.
        assertTrue(page.ArrayInsertAt(a, 4, "d"));
        try {
            page.ArrayInsertAt(a, 6, "x");
            fail();
        } catch (InvalidArrayIndexException expected) {
        }
        // The third argument is a count: from position 2, take 2. Without it the slice runs to the
        // end. A count of 3 from position 3 would need position 5 of 4.
        assertEquals("b,c", CFPage.ArrayToList(page.ArraySlice(a, 2, 2)));
        assertEquals("c,d", CFPage.ArrayToList(page.ArraySlice(a, 3)));
        try {
            page.ArraySlice(a, 3, 3);
            fail();
        } catch (Array.InvalidArrayCountException expected) {
        }
        // Setting 5..6 grows the array from 4 to 6, so 7 stays undefined.
        page.ArraySet(a, 5, 6, "z");
        assertFalse(page.ArrayIsDefined(a, 7));
        assertEquals("a,b,c,d,z,z", CFPage.ArrayToList(a));
        // Resizing to 8 counts positions 7 and 8 in the length, but neither is defined.
        page.ArrayResize(a, 8);
        assertFalse(page.ArrayIsDefined(a, 8));
        assertEquals(8, CFPage.ArrayLen(a));
    }

    @Test
    public void findSumAndAppend() {
        Array a = array("1", "A", 2);
        // Find compares numbers by value, so 1.0 finds "1" at position 1. Strings compare with
        // case, so "a" misses "A".
        assertEquals(1, page.ArrayFind(a, 1.0));
        assertEquals(0, page.ArrayFind(a, "a"));
        assertEquals(2, page.ArrayFindNoCase(a, "a"));
        assertTrue(page.ArrayDelete(a, "A"));
        // With "A" gone, "1" + 2 = 3, the average over two is 1.5, and the maximum is 2.
        assertEquals(3.0, page.ArraySum(a), 0);
        assertEquals(1.5, CFPage.ArrayAvg(a), 0);
        assertEquals(2.0, page.ArrayMax(a), 0);
        // true merges the int array's elements; they are not added as one nested element.
        CFPage.ArrayAppend(a, new int[] { 7, 8 }, true);
        assertEquals("1,2,7,8", CFPage.ArrayToList(a));
        assertEquals(2, CFPage.ArrayLen(new String[] { "x", "y" }));
        // The second argument is the number of dimensions the array must have.
        assertTrue(page.IsArray(new Array(2), 2));
        assertFalse(page.IsArray(new Array(2), 1));
        List copy = Array.copy(array(array(1)));
        assertNotSame(((List) copy.get(0)), copy);
    }
}

package coldfusion.runtime;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

/** Conversions and the decision functions resting on them, called as a template calls them. */
public class CastTest {

    private final CFPage page = new CFPage() {};

    @Test
    public void decisionFunctions() {
        assertTrue(CFPage.IsNumeric("-1.5e3"));
        // Surrounding spaces pass, but a trailing type letter and "NaN" do not. A Boolean is not
        // numeric here, even though "true" converts to 1.0 in conversions.
        assertTrue(CFPage.IsNumeric(" 2 "));
        assertFalse(CFPage.IsNumeric("1d"));
        assertFalse(CFPage.IsNumeric("NaN"));
        assertFalse(CFPage.IsNumeric(Boolean.TRUE));
        assertTrue(CFPage.IsBoolean("Yes"));
        assertTrue(CFPage.IsBoolean("0"));
        assertFalse(CFPage.IsBoolean("maybe"));
        assertFalse(CFPage.IsSimpleValue(CFPage.StructNew()));
        // Val reads the leading number and stops at the first character that cannot continue it:
        // "-3.2.1" gives -3.2. With no leading number it gives 0.
        assertEquals(12.5, CFPage.Val("12.5abc"), 0);
        assertEquals(-3.2, CFPage.Val("-3.2.1"), 0);
        assertEquals(0, CFPage.Val("abc"), 0);
        assertTrue(CFVariableLexer.isValidVariableName("url.x_1"));
        // Only dotted names pass; a bracket or a leading digit fails.
        assertFalse(CFVariableLexer.isValidVariableName("a[1]"));
        assertFalse(CFVariableLexer.isValidVariableName("1a"));
    }

    @Test
    public void javaCast() {
        // The int cast truncates 2.7 to 2. "no" is false, and TRUE renders as "YES".
        assertEquals(2, page.JavaCast("int", "2.7"));
        assertEquals(Boolean.FALSE, page.JavaCast("boolean", "no"));
        assertEquals("YES", page.JavaCast("string", Boolean.TRUE));
        // Each list element is converted on its own, string or double, into the int[].
        int[] ints = (int[]) page.JavaCast("int[]", Arrays.asList("1", 2.0));
        assertEquals(2, ints[1]);
        try {
            page.JavaCast("thing", "1");
            fail();
        } catch (JavaCastException e) {
            assertEquals("thing", e.type);
        }
    }

    @Test
    public void conversions() {
        // Output rounds to 12 decimals: 0.1 + 0.2 gives "0.3", 1/3 gives twelve 3s, and 5.0 loses
        // its ".0".
        assertEquals("0.3", Cast._String(0.1 + 0.2));
        assertEquals("0.333333333333", Cast._String(1.0 / 3));
        assertEquals("5", Cast._String(5.0));
        assertEquals(1.0, Cast._double("true"), 0);
        // Any nonzero number string is true.
        assertTrue(Cast._boolean("2"));
        assertFalse(Cast._boolean(0));
        assertTrue(Cast._boolean("row", true));
        try {
            Cast._double("abc");
            fail();
        } catch (Cast.NumberConversionException e) {
            assertEquals("abc", e.value);
        }
        try {
            Cast._boolean(CFPage.StructNew());
            fail();
        } catch (Cast.BooleanConversionException expected) {
        }
        try {
            Cast._String(new Array());
            fail();
        } catch (Cast.ValueConversionException e) {
            assertEquals("string", e.type);
        }
        assertEquals(2.0, Cast._double(Cast._Date(2.0)), 1e-9);
        // Built from the string, the decimal keeps "0.1" exactly, with no binary widening.
        assertEquals("0.1", Cast._BigDecimal("0.1").toString());
    }
}

package coldfusion.compiler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import coldfusion.runtime.CFPage;
import coldfusion.runtime.Cast;

import java.math.BigDecimal;

import org.junit.Test;

/** The language's operator rules and the dispatch of built-in functions to the page's methods. */
public class OperatorsTest {

    /**
     * The anonymous subclass gives BuiltinFunctions.call a page instance whose methods the
     * built-ins are dispatched to.
     */
    private final CFPage page = new CFPage() {
    };

    @Test
    public void operatorsFollowTheLanguageRules() {
        assertEquals(15.0, Operators.binary("+", "10", 5.0, false));
        assertEquals("105", Operators.binary("&", "10", 5.0, false));
        assertEquals(Boolean.TRUE, Operators.binary("EQ", "abc", "ABC", false));
        assertEquals(Boolean.TRUE, Operators.binary("==", "yes", Boolean.TRUE, false));
        assertEquals(Boolean.FALSE, Operators.binary("GT", "2", "10", false));
        assertEquals(Boolean.TRUE, Operators.binary("GT", "b", "A", false));
        assertEquals(Boolean.TRUE, Operators.binary("does not contain", "abc", "x", false));
        // Backslash is integer division: 7 \ "2" gives 3.0, with the string converted first.
        assertEquals(3.0, Operators.binary("\\", 7.0, "2", false));
        assertEquals(1.0, Operators.binary("MOD", 7.0, 3.0, false));
        // The last argument selects precise arithmetic: BigDecimal gives exactly 0.3, where
        // doubles would give 0.30000000000000004.
        assertEquals(new BigDecimal("0.3"), Operators.binary("+", "0.1", "0.2", true));
        // The string "yes" counts as true, so NOT gives false.
        assertEquals(Boolean.FALSE, Operators.unary("NOT", "yes", false));
        try {
            Operators.binary("/", 1.0, "0", false);
            fail();
        } catch (Operators.DivideByZeroException expected) {
        }
    }

    @Test
    public void precisePowerKeepsFractionalAndNegativeExponents() {
        assertEquals(new BigDecimal("0.25"), Operators.binary("^", "2", "-2", true));
        // A fractional exponent still gives a BigDecimal, here the square root of 2 to 17
        // significant digits.
        assertEquals(new BigDecimal("1.4142135623730951"), Operators.binary("^", "2", "0.5", true));
    }

    @Test
    public void builtinsAreCalledByNameArityAndConvertedArguments() throws Throwable {
        assertEquals("a,b,c", BuiltinFunctions.call(page, "listappend", new Object[] { "a,b", "c" }));
        assertEquals("a;b", BuiltinFunctions.call(page, "LISTAPPEND", new Object[] { "a", "b", ";" }));
        assertEquals(5, BuiltinFunctions.call(page, "len", new Object[] { "a,b,c" }));
        assertEquals("A", BuiltinFunctions.call(page, "chr", new Object[] { "65" }));
        // Arguments are converted to the parameter types, so 2.0 and "3" compare as numbers; the
        // result is cast to a string before comparing.
        assertEquals("3", Cast._String(BuiltinFunctions.call(page, "Max", new Object[] { 2.0, "3" })));
        try {
            // Chr has no two-argument form; the message names the function in upper case.
            BuiltinFunctions.call(page, "Chr", new Object[] { "a", "b" });
            fail();
        } catch (BuiltinFunctions.FunctionArgumentsException e) {
            assertTrue(e.getMessage().contains("CHR"));
        }
        try {
            BuiltinFunctions.call(page, "NoSuchFunction", new Object[0]);
            fail();
        } catch (BuiltinFunctions.UnknownFunctionException expected) {
        }
    }
}

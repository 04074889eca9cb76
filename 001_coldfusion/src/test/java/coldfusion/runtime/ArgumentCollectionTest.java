package coldfusion.runtime;

import static org.junit.Assert.*;

import java.util.Iterator;

import org.junit.Test;

public class ArgumentCollectionTest {

    @Test
    public void namedAndPositionalArguments() {
        // Three values but two names: the third is reachable only by position. Names match without
        // case, so "B" is found as "b". get(2) counts from 0, while arrayGetAt counts from 1 and
        // truncates, so "2.7" reads position 2.
        ArgumentCollection args = new ArgumentCollection(new Object[] { "a", "B" }, new Object[] { 1, 2, 3 });
        assertEquals(3, args.size());
        assertEquals(2, args.get("b"));
        assertEquals(3, args.get(2));
        assertEquals(2, args.arrayGetAt("2.7"));
        assertEquals(1, args.arrayGetAt("A"));
    }

    @Test
    public void middleInsertIsAVariableInOrder() {
        ArgumentCollection args = new ArgumentCollection(new Object[] { "a", "b" }, new Object[] { 1, 2 });
        // The insert shifts the later values along, yet "b" still reaches 2, and iteration follows
        // position order: 1, x, 2.
        args.add(1, "x");
        assertEquals("x", args.get(1));
        assertEquals(2, args.get("b"));
        StringBuilder order = new StringBuilder();
        for (Iterator i = args.entrySet().iterator(); i.hasNext(); )
            order.append(((Variable) i.next()).value);
        assertEquals("1x2", order.toString());
        args.remove(1);
        assertEquals(2, args.size());
        assertFalse(args.containsKey("2"));
        // With no names, positions act as one-based keys: after z goes in at 0, "2" is "a" and 3
        // is "b".
        ArgumentCollection positional = new ArgumentCollection(null, new Object[] { "a", "b" });
        positional.add(0, "z");
        assertEquals("a", positional.get("2"));
        assertEquals("b", positional.arrayGetAt(3.0));
    }
}

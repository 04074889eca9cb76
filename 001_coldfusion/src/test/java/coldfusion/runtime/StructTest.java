package coldfusion.runtime;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** The struct built-ins, called on a page as a template calls them. */
public class StructTest {

    /**
     * This bare page is enough to call the instance built-ins on.
     */
    private final CFPage page = new CFPage() {};

    /**
     * kv alternates key and value. An odd length throws at kv[i + 1].
     */
    private static Map struct(Object... kv) {
        Map s = CFPage.StructNew();
        for (int i = 0; i < kv.length; i += 2)
            s.put(kv[i], kv[i + 1]);
        return s;
    }

    @Test
    public void keysAreCaseInsensitiveAndKeepFirstSpelling() {
        Map s = struct("a", "x");
        page.StructInsert(s, "Name", "y");
        // Putting under another case replaces the value but keeps the first spelling "Name".
        s.put("NAME", "z");
        assertTrue(page.StructKeyExists(s, "A"));
        assertEquals("z", page.StructFind(s, "nAmE"));
        // Key order is not fixed, so either order is accepted.
        assertTrue(page.StructKeyList(s).matches("a,Name|Name,a"));
        try {
            // Insert refuses a key that differs from an existing one only in case.
            page.StructInsert(s, "name", "w");
            fail();
        } catch (StructInsertException expected) {
        }
        assertTrue(page.StructDelete(s, "NAME", true));
        // The key is gone, so a second delete with true reports false.
        assertFalse(page.StructDelete(s, "NAME", true));
        try {
            page.StructUpdate(s, "missing", "v");
            fail();
        } catch (IllegalStructAccessException e) {
            assertEquals("missing", e.key);
        }
    }

    @Test
    public void sortFindAndCopy() throws Throwable {
        // "3" is a string, yet the numeric sort still ranks it as 3.
        Map s = struct("b", 2, "a", 1, "c", "3");
        assertEquals("a,b,c", CFPage.ArrayToList(page.StructSort(s, "numeric")));
        assertEquals("c,b,a", CFPage.ArrayToList(page.StructSort(s, "numeric", "desc")));
        Array list = new Array();
        list.add(struct("d", "X"));
        Map nested = struct("a", struct("b", "x"), "c", list);
        // Value search ignores case, so "X" under d matches "x"; there are two hits.
        Array found = page.StructFindValue(nested, "x", "all");
        assertEquals(2, found.size());
        String paths = ((Map) found.get(0)).get("path") + " " + ((Map) found.get(1)).get("path");
        assertTrue(paths, paths.contains(".a.b") && paths.contains(".c[1].d"));
        // The path ends in "D" as searched, not in the stored "d".
        assertEquals(".c[1].D", ((Map) page.StructFindKey(nested, "D").get(0)).get("path"));
        Map copy = page.StructCopy(nested);
        // StructCopy shares nested structs but gives arrays new containers.
        assertSame(nested.get("a"), copy.get("a"));
        assertNotSame(list, copy.get("c"));
    }

    @Test
    public void duplicateIsDeepAndKeepsCycles() throws Exception {
        Map inner = struct("k", "v");
        Array a = new Array();
        a.add(inner);
        Map s = struct("a", a);
        inner.put("back", s);
        // The back reference in the copy points at the copy, not at s.
        Map copy = (Map) CFPage.Duplicate(s);
        Map innerCopy = (Map) ((List) copy.get("A")).get(0);
        innerCopy.put("k", "changed");
        assertEquals("v", inner.get("k"));
        assertSame(copy, innerCopy.get("back"));
        assertTrue(page.ObjectEquals(struct("k", "V"), struct("K", "v")));
        // The bean of the epoch date has TIME 0.
        assertEquals(0L, new StructBean(new java.util.Date(0)).get("TIME"));
    }

    @Test
    public void serializedStructComesBackWithItsCycle() throws Exception {
        Map inner = struct("k", "v");
        Map s = struct("inner", inner);
        inner.put("back", s);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // After the round trip the cycle is still one object and lookups still ignore case
        // ("INNER").
        new ObjectOutputStream(bytes).writeObject(s);
        Object read = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        Map back = (Map) read;
        Map innerBack = (Map) back.get("INNER");
        assertEquals("v", innerBack.get("k"));
        assertSame(back, innerBack.get("back"));
    }
}

package coldfusion.runtime;

import static org.junit.Assert.*;

import java.util.Map;

import org.junit.Test;

public class StructTest {

    @Test
    public void keysAreCaseInsensitiveAndKeepFirstSpelling() {
        Map s = Struct.StructNew();
        Struct.StructInsert(s, "Name", "x", false);
        s.put("NAME", "y");
        assertTrue(Struct.StructKeyExists(s, "name"));
        assertEquals("y", Struct.StructFind(s, "nAmE"));
        assertEquals("Name", Struct.StructKeyArray(s).get(0));
        assertEquals(1, s.size());
        try {
            Struct.StructInsert(s, "name", "z", false);
            fail();
        } catch (StructInsertException expected) {
        }
        assertTrue(Struct.StructDelete(s, "NAME", true));
        assertFalse(Struct.StructDelete(s, "NAME", true));
    }

    @Test
    public void duplicateIsDeepAndKeepsCycles() throws Exception {
        Map s = Struct.StructNew();
        Map inner = Struct.StructNew();
        Array a = new Array();
        a.add(inner);
        s.put("a", a);
        inner.put("k", "v");
        inner.put("back", s);
        Map copy = (Map) ObjectDuplicator.duplicate(s);
        Map innerCopy = (Map) ((java.util.List) copy.get("A")).get(0);
        innerCopy.put("k", "changed");
        assertEquals("v", inner.get("k"));
        assertSame(copy, innerCopy.get("back"));
        assertNotSame(inner, innerCopy);
    }
}

package coldfusion.runtime;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

/** JSONUtils' rules beside the page: a value that cannot be written. */
public class JSONUtilsTest {

    public static class Unreadable {
        public int getX() {
            throw new IllegalStateException("no x");
        }
    }

    @Test
    public void aValueThatFailsIsWrittenAsNull() {
        Struct s = new Struct();
        // The failing getter makes the whole list come out as null in the JSON, not just the
        // failing element. Deserializing then gives null back for "k".
        s.put("k", Arrays.asList(1, new Unreadable()));
        String json = JSONUtils.serializeJSON(s, "row", false, false);
        assertEquals("{\"k\":null}", json);
        assertEquals(null, ((Struct) JSONUtils.deserializeJSON(json, true, false)).get("k"));
    }
}

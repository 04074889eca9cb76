package coldfusion.xml.rpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import coldfusion.runtime.Array;
import coldfusion.runtime.OleDateTime;
import coldfusion.runtime.Struct;
import coldfusion.sql.QueryTable;
import coldfusion.util.FastHashtable;
import coldfusion.xml.XmlProcessor;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

import org.junit.Test;
import org.w3c.dom.Document;

/** Web-service values to CFML and back through TypeConverter's public calls. */
public class TypeConverterTest {

    @Test
    public void beansAndJavaValuesComeInAsCfmlValues() throws Exception {
        QueryBean bean = new QueryBean();
        bean.setColumnList(new String[] { "A", "B" });
        bean.setData(new Object[][] { { "x", new Date(0) }, { "y", new int[] { 1, 2 } } });
        Map in = new HashMap();
        in.put("q", bean);
        in.put("self", in);
        byte[] bytes = { 1 };
        in.put("bin", bytes);
        Struct s = (Struct) TypeConverter.convertIn(in, new IdentityHashMap(), null);
        QueryTable q = (QueryTable) s.get("q");
        assertEquals("y", q.getField(2, 1));
        assertTrue(q.getField(1, 2) instanceof OleDateTime);
        assertEquals(2, ((Array) q.getField(2, 2)).get(1));
        assertSame(s, s.get("self"));
        assertSame(bytes, s.get("bin"));

        // With no data the conversion fails, and the NullPointerException is wrapped in
        // CFCInvocationException.
        bean.setData(null);
        try {
            TypeConverter.convertIn(bean, new IdentityHashMap(), null);
            fail();
        } catch (CFCInvocationException e) {
            assertTrue(e.getCause() instanceof NullPointerException);
        }
    }

    @Test
    public void cfmlValuesGoOutAsJavaValues() throws Exception {
        FastHashtable struct = new FastHashtable();
        Array array = new Array();
        array.add(new OleDateTime(new Date(0)));
        array.add(XmlProcessor.parse("<a/>", false));
        array.add(array);
        struct.put("list", array);
        Map out = (Map) TypeConverter.convertOut(struct, new IdentityHashMap(), null, null, null);
        Object[] list = (Object[]) out.get("list");
        assertEquals(0, ((Calendar) list[0]).getTimeInMillis());
        assertTrue(list[1] instanceof Document);
        assertSame(list, list[2]);
    }
}

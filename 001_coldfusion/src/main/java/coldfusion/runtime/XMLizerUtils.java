package coldfusion.runtime;

import coldfusion.rest.provider.SerializerProxyWrapper;
import coldfusion.runtime.xml.SerializationException;
import coldfusion.sql.QueryTable;
import coldfusion.xml.XmlNodeList;
import coldfusion.xml.XmlProcessor;

import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Turns CFML values into XML and back, for SerializeXML, DeserializeXML and serializeJSON of XML
 * documents. An XML document or node is written as its own text. Other values are written as
 * elements named by their type: string, number, boolean, date (ISO 8601), binary (Base64), null,
 * struct (entry elements with a name attribute), array (item elements) and query (column
 * elements with a name attribute, then row elements holding one field element a column).
 * Reading gives the value back; XML that is not in this form reads as an XML document.
 */
public class XMLizerUtils {

    /**
     * Milliseconds and the zone offset are written in the default time zone. XXX gives "Z" for a
     * zero offset and +hh:mm otherwise.
     */
    private static final String ISO_DATE = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX";

    public static String serializeXML(Object o, boolean useCustomSerializer) throws SerializationException {
        if (useCustomSerializer) {
            SerializerProxyWrapper proxy = JSONUtils.getSerializerProxy();
            // The custom serializer is used only when one exists and declares XML support.
            // Otherwise the built-in form is written.
            if (proxy != null && proxy.canSerialize("XML")) {
                return proxy.serialize(o, "XML");
            }
        }
        if (o instanceof XmlNodeList) {
            // An XmlNodeList is returned as its own text, without building a new document.
            return o.toString();
        }
        try {
            Document doc = XmlProcessor.getDocumentBuilderFactory().newDocumentBuilder().newDocument();
            if (o instanceof Node) {
                // A whole Document contributes its root element. Nodes are deep-imported because a
                // node from another document cannot be appended directly.
                Node node = o instanceof Document ? ((Document) o).getDocumentElement() : (Node) o;
                doc.appendChild(doc.importNode(node, true));
            } else {
                doc.appendChild(write(doc, o));
            }
            // The default transformer writes an XML declaration naming UTF-8, even though the text
            // goes into a String.
            Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            StringWriter w = new StringWriter();
            t.transform(new DOMSource(doc), new StreamResult(w));
            return w.toString();
        } catch (SerializationException e) {
            // This is rethrown as is, so it is not wrapped twice.
            throw e;
        } catch (Exception e) {
            throw new SerializationException(e);
        }
    }

    private static Element write(Document doc, Object o) throws SerializationException {
        Element e;
        if (o == null) {
            return doc.createElement("null");
        } else if (o instanceof String || o instanceof Character) {
            e = doc.createElement("string");
            e.setTextContent(o.toString());
        } else if (o instanceof Boolean) {
            e = doc.createElement("boolean");
            e.setTextContent(o.toString());
        } else if (o instanceof Number) {
            e = doc.createElement("number");
            // Numbers use toString and read back as Double, so Integer 5 returns as 5.0.
            e.setTextContent(o.toString());
        } else if (o instanceof Date) {
            e = doc.createElement("date");
            // A new formatter is made per call because SimpleDateFormat is not thread-safe.
            e.setTextContent(new SimpleDateFormat(ISO_DATE).format((Date) o));
        } else if (o instanceof byte[]) {
            e = doc.createElement("binary");
            e.setTextContent(Base64.getEncoder().encodeToString((byte[]) o));
        } else if (o instanceof QueryTable) {
            QueryTable q = (QueryTable) o;
            e = doc.createElement("query");
            String[] cols = q.getColumnList();
            for (int c = 0; c < cols.length; c++) {
                Element col = doc.createElement("column");
                col.setAttribute("name", cols[c]);
                e.appendChild(col);
            }
            // Query rows and columns are 1-based in getField.
            for (int r = 1; r <= q.getRecordCount(); r++) {
                Element row = doc.createElement("row");
                for (int c = 1; c <= cols.length; c++) {
                    Element field = doc.createElement("field");
                    field.appendChild(write(doc, q.getField(r, c)));
                    row.appendChild(field);
                }
                e.appendChild(row);
            }
        } else if (o instanceof Map && !(o instanceof XmlNodeList) && !(o instanceof TemplateProxy)) {
            e = doc.createElement("struct");
            for (Iterator it = ((Map) o).entrySet().iterator(); it.hasNext();) {
                Map.Entry entry = (Map.Entry) it.next();
                Element item = doc.createElement("entry");
                item.setAttribute("name", String.valueOf(entry.getKey()));
                item.appendChild(write(doc, entry.getValue()));
                e.appendChild(item);
            }
        } else if (o instanceof List || o instanceof Object[]) {
            List list = o instanceof List ? (List) o : java.util.Arrays.asList((Object[]) o);
            e = doc.createElement("array");
            for (int i = 0; i < list.size(); i++) {
                Element item = doc.createElement("item");
                item.appendChild(write(doc, list.get(i)));
                e.appendChild(item);
            }
        } else {
            // Any other type is rejected, naming its class.
            throw new SerializationException(new IllegalArgumentException(o.getClass().getName()));
        }
        return e;
    }

    public static Object deserializeXML(Class type, String xml, boolean useCustomSerializer) {
        if (useCustomSerializer) {
            SerializerProxyWrapper proxy = JSONUtils.getSerializerProxy();
            if (proxy != null && proxy.canDeSerialize("XML")) {
                return type.cast(proxy.deserialize(xml, "XML", type.getName()));
            }
        }
        XmlNodeList doc = XmlProcessor.parse(xml, true);
        Element root = ((Document) doc.getFirstNode()).getDocumentElement();
        Object value = read(root);
        // When the root is not in the serialized form, read returns it unchanged, and the whole
        // parsed document is returned. type.cast throws ClassCastException on a mismatch.
        return type.cast(value == root ? doc : value);
    }

    /** The value an element holds, or the element itself when it is not in the serialized form. */
    private static Object read(Element e) {
        String name = e.getNodeName();
        String text = e.getTextContent();
        try {
            if (name.equals("null")) {
                return null;
            } else if (name.equals("string")) {
                return text;
            } else if (name.equals("boolean")) {
                // Any text other than "true", ignoring case, reads as false.
                return Boolean.valueOf(text);
            } else if (name.equals("number")) {
                return Double.valueOf(text);
            } else if (name.equals("date")) {
                return new OleDateTime(new SimpleDateFormat(ISO_DATE).parse(text));
            } else if (name.equals("binary")) {
                return Base64.getDecoder().decode(text);
            } else if (name.equals("struct")) {
                Struct s = new Struct();
                for (Element item = first(e); item != null; item = next(item)) {
                    s.put(item.getAttribute("name"), value(item, e));
                }
                return s;
            } else if (name.equals("array")) {
                Array a = new Array();
                for (Element item = first(e); item != null; item = next(item)) {
                    a.add(value(item, e));
                }
                return a;
            } else if (name.equals("query")) {
                java.util.ArrayList cols = new java.util.ArrayList();
                java.util.ArrayList rows = new java.util.ArrayList();
                for (Element item = first(e); item != null; item = next(item)) {
                    (item.getNodeName().equals("column") ? cols : rows).add(item);
                }
                String[] names = new String[cols.size()];
                for (int c = 0; c < names.length; c++) {
                    names[c] = ((Element) cols.get(c)).getAttribute("name");
                }
                QueryTable q = new QueryTable(rows.size(), names);
                for (int r = 0; r < rows.size(); r++) {
                    int c = 1;
                    for (Element field = first((Element) rows.get(r)); field != null; field = next(field)) {
                        // Fields fill columns by position within a row, starting at column 1.
                        q.setField(r + 1, c++, value(field, e));
                    }
                }
                return q;
            }
        } catch (java.text.ParseException | IllegalArgumentException ex) {
            return e;
        }
        return e;
    }

    /** The value in a wrapper element (entry, item, field). */
    private static Object value(Element wrapper, Element owner) {
        Element inner = first(wrapper);
        Object v = inner == null ? null : read(inner);
        // An empty wrapper, or one whose content is not in the form, makes the owner unreadable.
        // The owner's read catches this and returns the owner, and the failure climbs this way up
        // to the root.
        if (inner == null || v == inner) {
            throw new NotSerializedForm(owner.getNodeName());
        }
        return v;
    }

    private static Element first(Element e) {
        // Text, whitespace and comment nodes between elements are skipped.
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                return (Element) n;
            }
        }
        return null;
    }

    private static Element next(Element e) {
        for (Node n = e.getNextSibling(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                return (Element) n;
            }
        }
        return null;
    }

    /** A serialized struct, array or query whose parts are not in the serialized form. */
    private static class NotSerializedForm extends IllegalArgumentException {
        NotSerializedForm(String what) {
            super(what);
        }
    }
}

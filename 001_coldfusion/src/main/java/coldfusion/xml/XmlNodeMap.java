package coldfusion.xml;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import coldfusion.runtime.Cast;

/**
 * The attributes of an XML element seen as a structure (xmlAttributes). Names are matched in any
 * case unless the document is case-sensitive; putting and removing changes the element.
 */
public class XmlNodeMap extends AbstractMap {

    private final Element element;
    private final boolean caseSensitive;

    public XmlNodeMap(Element element, boolean caseSensitive) {
        this.element = element;
        this.caseSensitive = caseSensitive;
    }

    /** The attribute named key, or null. */
    private Node attribute(Object key) {
        String name = String.valueOf(key);
        NamedNodeMap attrs = element.getAttributes();
        Node found = attrs.getNamedItem(name);
        for (int i = 0; found == null && !caseSensitive && i < attrs.getLength(); i++) {
            if (attrs.item(i).getNodeName().equalsIgnoreCase(name)) {
                found = attrs.item(i);
            }
        }
        return found;
    }

    public Object get(Object key) {
        Node a = attribute(key);
        return a == null ? null : a.getNodeValue();
    }

    public boolean containsKey(Object key) {
        return attribute(key) != null;
    }

    public Object put(Object key, Object value) {
        Node a = attribute(key);
        Object old = a == null ? null : a.getNodeValue();
        element.setAttribute(a == null ? String.valueOf(key) : a.getNodeName(), Cast._String(value));
        return old;
    }

    public Object remove(Object key) {
        Node a = attribute(key);
        if (a == null) {
            return null;
        }
        element.removeAttributeNode((org.w3c.dom.Attr) a);
        return a.getNodeValue();
    }

    public Set entrySet() {
        return new AbstractSet() {
            public Iterator iterator() {
                NamedNodeMap attrs = element.getAttributes();
                List entries = new ArrayList();
                for (int i = 0; i < attrs.getLength(); i++) {
                    entries.add(new SimpleImmutableEntry(attrs.item(i).getNodeName(), attrs.item(i).getNodeValue()));
                }
                final Iterator it = entries.iterator();
                return new Iterator() {
                    private Map.Entry last;

                    public boolean hasNext() {
                        return it.hasNext();
                    }

                    public Object next() {
                        last = (Map.Entry) it.next();
                        return last;
                    }

                    public void remove() {
                        it.remove();
                        element.removeAttribute((String) last.getKey());
                    }
                };
            }

            public int size() {
                return element.getAttributes().getLength();
            }
        };
    }
}

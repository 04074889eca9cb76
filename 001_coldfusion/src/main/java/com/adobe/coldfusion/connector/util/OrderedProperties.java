package com.adobe.coldfusion.connector.util;

import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

/**
 * Properties whose keys come back in the order they were first put.
 */
public class OrderedProperties extends Properties
{
    private final Vector order = new Vector();

    public synchronized Object put(Object key, Object value)
    {
        // A key put again keeps its first position. setProperty goes through put, so it is
        // recorded too.
        if (!order.contains(key))
            order.addElement(key);
        return super.put(key, value);
    }

    public synchronized Enumeration keys()
    {
        // Lists the recorded order, not the hash table.
        return order.elements();
    }
}

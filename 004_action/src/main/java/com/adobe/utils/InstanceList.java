package com.adobe.utils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads the server-instance registry: a root element holding one <server> element per instance,
 * each with a <name> and a <directory> child.
 */
public class InstanceList {

    /** Instance name to instance root directory. */
    public static Map<String, String> getInst(String xmlPath) {
        Map<String, String> instances = new HashMap<String, String>();
        try {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new File(xmlPath)).getDocumentElement();
            // getElementsByTagName matches at any depth, not only direct children of the root.
            NodeList servers = root.getElementsByTagName("server");
            for (int i = 0; i < servers.getLength(); i++) {
                Element server = (Element) servers.item(i);
                // A repeated name keeps the last directory; a missing name or directory is stored
                // as null.
                instances.put(childText(server, "name"), childText(server, "directory"));
            }
        } catch (Exception e) {
            // Every failure, a missing file included, comes out as IllegalArgumentException.
            throw new IllegalArgumentException("cannot read the server-instance registry " + xmlPath, e);
        }
        return instances;
    }

    private static String childText(Element parent, String tag) {
        NodeList children = parent.getElementsByTagName(tag);
        // The first match at any depth, trimmed; null when there is none.
        return children.getLength() == 0 ? null : children.item(0).getTextContent().trim();
    }
}

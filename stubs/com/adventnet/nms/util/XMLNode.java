// Stand-in for the framework's XMLNode: only the members this code calls.
package com.adventnet.nms.util;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** An element of an XML file: its name, its attributes and its child elements. */
public class XMLNode {
    private final Element element;

    public XMLNode(Element element) {
        this.element = element;
    }

    public String getNodeName() {
        return element.getTagName();
    }

    public Enumeration children() {
        Vector<XMLNode> children = new Vector<>();
        NodeList nodes = element.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
                children.add(new XMLNode((Element) nodes.item(i)));
            }
        }
        return children.elements();
    }

    public boolean isLeaf() {
        return !children().hasMoreElements();
    }

    /** The attributes by name, or null when the element has none. */
    public Hashtable getAttributeList() {
        NamedNodeMap attributes = element.getAttributes();
        if (attributes.getLength() == 0) {
            return null;
        }
        Hashtable<String, String> table = new Hashtable<>();
        for (int i = 0; i < attributes.getLength(); i++) {
            table.put(attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
        }
        return table;
    }

    public String toString() {
        return getNodeName();
    }
}

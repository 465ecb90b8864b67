// Stand-in for the persistence framework's dynamic-value handler repository: only the members this code calls.
package com.adventnet.persistence.xml;

import com.adventnet.iam.security.SecurityUtil;

import java.io.InputStream;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The handlers that turn a column's value in a conf XML into its value in the database: read
 * from dvh.xml (handler elements, by table and column). Xml2DoConverter of this stand-in reads
 * values as they are written, so the handlers are only kept.
 */
public class DynamicValueHandlerRepositry {
    private final Map<String, String> handlers = new LinkedHashMap<>();

    public void parse(URL url) throws Exception {
        try (InputStream in = url.openStream()) {
            NodeList nodes = SecurityUtil.getDocumentBuilder().parse(in).getElementsByTagName("handler");
            for (int i = 0; i < nodes.getLength(); i++) {
                Element handler = (Element) nodes.item(i);
                handlers.put(handler.getAttribute("table") + "." + handler.getAttribute("column"), handler.getAttribute("class"));
            }
        }
    }

    public String toString() {
        return "DynamicValueHandlers" + handlers;
    }
}

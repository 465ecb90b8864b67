// Stand-in for the framework's XMLDataReader: only the members this code calls.
package com.adventnet.nms.util;

import com.adventnet.iam.security.SecurityUtil;

import java.io.InputStream;
import java.net.URL;

/** Reads the XML file at a URL (file:...) and gives its root element. */
public class XMLDataReader {
    private final XMLNode rootNode;

    public XMLDataReader(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            rootNode = new XMLNode(SecurityUtil.getDocumentBuilder().parse(in).getDocumentElement());
        }
    }

    public XMLNode getRootNode() {
        return rootNode;
    }
}

// Stand-in for the platform's TrayIconInfoParser: only the members this code calls.
package com.adventnet.start;

import com.adventnet.iam.security.SecurityUtil;

import java.io.File;
import java.util.Properties;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

/** Reads conf/TrayIconInfo.xml: the attributes of its SDP-PROPERTIES element (WebPort, RequestScheme, ipToBind). */
public class TrayIconInfoParser {
    private final String fileName;

    public TrayIconInfoParser(String fileName) {
        this.fileName = fileName;
    }

    public Properties getSystemInfo() throws Exception {
        Properties props = new Properties();
        NodeList nodes = SecurityUtil.getDocumentBuilder().parse(new File(fileName)).getElementsByTagName("SDP-PROPERTIES");
        if (nodes.getLength() > 0) {
            NamedNodeMap attributes = ((Element) nodes.item(0)).getAttributes();
            for (int i = 0; i < attributes.getLength(); i++) {
                props.put(attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
            }
        }
        return props;
    }
}

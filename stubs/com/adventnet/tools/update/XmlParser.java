// Stand-in for the update manager's parser of a patch's inf.xml: only the members this code calls.
package com.adventnet.tools.update;

import com.adventnet.iam.security.SecurityUtil;

import java.io.File;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads the inf.xml of an extracted patch: Context elements (name) holding FileGroup elements
 * holding File elements (name, the path in the installation).
 */
public class XmlParser {
    private final XmlData xmlData;

    public XmlParser(String infXml) {
        xmlData = new XmlData(infXml);
        try {
            NodeList contexts = SecurityUtil.getDocumentBuilder().parse(new File(infXml)).getElementsByTagName("Context");
            for (int i = 0; i < contexts.getLength(); i++) {
                Element context = (Element) contexts.item(i);
                UpdateData data = new UpdateData();
                NodeList groups = context.getElementsByTagName("FileGroup");
                for (int j = 0; j < groups.getLength(); j++) {
                    FileGroup group = new FileGroup();
                    NodeList files = ((Element) groups.item(j)).getElementsByTagName("File");
                    for (int k = 0; k < files.getLength(); k++) {
                        group.getFileNameVector().add(((Element) files.item(k)).getAttribute("name"));
                    }
                    data.getContextVector().add(group);
                }
                xmlData.getContextTable().put(context.getAttribute("name"), data);
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("Cannot read " + infXml, e);
        }
    }

    public XmlData getXmlData() {
        return xmlData;
    }
}

// Stand-in for the persistence framework's XML-to-rows converter: only the members this code calls.
package com.adventnet.persistence.xml;

import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.persistence.ActionInfo;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import java.io.File;
import java.io.InputStream;
import java.net.URL;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads a conf XML of rows: each element under the root is a row of the table it names, its
 * attributes the columns; each row is one for the database to insert.
 */
public class Xml2DoConverter {
    public static DataObject transform(String path) throws Exception {
        return read(SecurityUtil.getDocumentBuilder().parse(new File(path)));
    }

    public static DataObject transform(URL url) throws Exception {
        try (InputStream in = url.openStream()) {
            return read(SecurityUtil.getDocumentBuilder().parse(in));
        }
    }

    private static DataObject read(Document doc) throws DataAccessException {
        WritableDataObject dataObject = new WritableDataObject();
        NodeList nodes = doc.getDocumentElement().getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            if (nodes.item(i).getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            Element element = (Element) nodes.item(i);
            Row row = new Row(element.getTagName());
            NamedNodeMap attributes = element.getAttributes();
            for (int j = 0; j < attributes.getLength(); j++) {
                row.set(attributes.item(j).getNodeName(), attributes.item(j).getNodeValue());
            }
            dataObject.addRow(row, ActionInfo.INSERT);
        }
        return dataObject;
    }
}

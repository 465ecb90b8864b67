// Stand-in for the persistence framework's rows-to-XML converter: only the members this code calls.
package com.adventnet.persistence.xml;

import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.File;
import java.util.Iterator;
import java.util.Map;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** Writes rows as a conf XML: one element per row, named by its table, its non-null columns as attributes. */
public class Do2XmlConverter {
    public static void transform(DataObject dataObject, String path, boolean indent) throws Exception {
        Document doc = SecurityUtil.getDocumentBuilder().newDocument();
        Element root = doc.createElement("data-object");
        doc.appendChild(root);
        for (Object tableName : dataObject.getTableNames()) {
            Iterator rows = dataObject.getRows((String) tableName);
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                Element element = doc.createElement(row.getTableName());
                for (Map.Entry<String, Object> value : row.getValues().entrySet()) {
                    if (value.getValue() != null) {
                        element.setAttribute(value.getKey(), value.getValue().toString());
                    }
                }
                root.appendChild(element);
            }
        }
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.INDENT, indent ? "yes" : "no");
        transformer.transform(new DOMSource(doc), new StreamResult(new File(path)));
    }
}

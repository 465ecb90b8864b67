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
        transform(dataObject, new StreamResult(new File(path)), "data-object", indent, "UTF-8");
    }

    /** The rows under a root element of the name, written to the stream. */
    public static void transform(DataObject dataObject, java.io.OutputStream out, String rootName, boolean indent) throws Exception {
        transform(dataObject, new StreamResult(out), rootName, indent, "UTF-8");
    }

    /** The same in the encoding given (the other arguments are the framework's options of its DTD and root attributes). */
    public static void transform(DataObject dataObject, java.io.OutputStream out, String rootName, boolean indent, Object dtd, boolean withRootAttributes, String encoding) throws Exception {
        transform(dataObject, new StreamResult(out), rootName, indent, encoding);
    }

    private static void transform(DataObject dataObject, StreamResult result, String rootName, boolean indent, String encoding) throws Exception {
        Document doc = SecurityUtil.getDocumentBuilder().newDocument();
        Element root = doc.createElement(rootName);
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
        transformer.setOutputProperty(OutputKeys.ENCODING, encoding);
        transformer.transform(new DOMSource(doc), result);
    }
}

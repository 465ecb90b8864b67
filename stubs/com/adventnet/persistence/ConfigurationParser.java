// Stand-in for the persistence framework's ConfigurationParser: only the members this code calls.
package com.adventnet.persistence;

import com.adventnet.iam.security.SecurityUtil;
import com.zoho.conf.Configuration;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads a persistence conf (customer-config.xml): each configuration element by name, as
 * Properties holding its value attribute under "value" and each property child by name.
 */
public class ConfigurationParser {
    private final HashMap<String, Properties> values = new HashMap<>();

    public ConfigurationParser(String fileName) throws Exception {
        NodeList nodes = SecurityUtil.getDocumentBuilder().parse(new File(fileName)).getElementsByTagName("configuration");
        for (int i = 0; i < nodes.getLength(); i++) {
            Element conf = (Element) nodes.item(i);
            Properties props = new Properties();
            if (conf.hasAttribute("value")) {
                props.setProperty("value", conf.getAttribute("value"));
            }
            NodeList children = conf.getElementsByTagName("property");
            for (int j = 0; j < children.getLength(); j++) {
                Element property = (Element) children.item(j);
                props.setProperty(property.getAttribute("name"), property.getAttribute("value"));
            }
            values.put(conf.getAttribute("name"), props);
        }
    }

    public HashMap getConfigurationValues() {
        return values;
    }

    /** Writes the configurations as the active persistence conf, conf/customer-config.xml of the server home. */
    public static void writeExtendedPersistenceConfFile(HashMap configurations, Object unused1, Object unused2, Object unused3) throws Exception {
        Document doc = SecurityUtil.getDocumentBuilder().newDocument();
        Element root = doc.createElement("extended-configurations");
        doc.appendChild(root);
        for (Object entry : configurations.entrySet()) {
            Map.Entry<String, Properties> conf = (Map.Entry<String, Properties>) entry;
            Element element = doc.createElement("configuration");
            element.setAttribute("name", conf.getKey());
            for (String name : conf.getValue().stringPropertyNames()) {
                if ("value".equals(name)) {
                    element.setAttribute("value", conf.getValue().getProperty(name));
                } else {
                    Element property = doc.createElement("property");
                    property.setAttribute("name", name);
                    property.setAttribute("value", conf.getValue().getProperty(name));
                    element.appendChild(property);
                }
            }
            root.appendChild(element);
        }
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        transformer.transform(new DOMSource(doc), new StreamResult(new File(Configuration.getString("server.home"), "conf" + File.separator + "customer-config.xml")));
    }
}

/*
 * Checks the CommonUtil XML lookups against a small file written into a temporary directory.
 * getNode finds the first element with a given name at any depth, or returns null when the name or
 * the file is absent. getNodeAsHash then flattens a tree into a table of element names and their
 * attribute maps.
 */
package com.adventnet.servicedesk.server.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.adventnet.nms.util.XMLNode;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Hashtable;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The XML lookups the conf readers (SDDataManager, SDConfig) rest on. */
class CommonUtilTest {
    @TempDir
    Path dir;

    @Test
    void findsNestedNodesAndCollectsTheirAttributes() throws Exception {
        Path file = dir.resolve("conf.xml");
        Files.writeString(file, "<DATA><GROUP name=\"g\"><BUILD number=\"7\"/></GROUP><EMPTY/></DATA>");
        // getNode takes a URL, so the plain path gets a "file:" scheme.
        String url = "file:" + file;
        assertEquals("DATA", CommonUtil.getNode(url, "DATA").getNodeName());
        assertEquals(Map.of("number", "7"), CommonUtil.getNode(url, "BUILD").getAttributeList());
        assertNull(CommonUtil.getNode(url, "RELEASE"));
        // A file that does not exist gives null rather than an exception.
        assertNull(CommonUtil.getNode("file:" + dir.resolve("missing.xml"), "DATA"));

        XMLNode root = CommonUtil.getNode(url, "DATA");
        Hashtable table = new Hashtable();
        // The table ends up with GROUP and BUILD mapped to their attributes; neither the root DATA
        // nor the attribute-less EMPTY appears in it.
        CommonUtil.getNodeAsHash(root, table);
        assertEquals(Map.of("GROUP", Map.of("name", "g"), "BUILD", Map.of("number", "7")), table);
    }
}

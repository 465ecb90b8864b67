// Stand-in for the help desk platform's FileReaderUtil: only the members this code calls.
package com.adventnet.servicedesk.common;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;

/** Reads conf files. */
public class FileReaderUtil {

    /** The JSON object the file holds; a missing or unreadable file throws. */
    public JSONObject getFileAsJsonObject(String filePath) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(Paths.get(filePath)), StandardCharsets.UTF_8));
    }
}

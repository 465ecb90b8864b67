// Stand-in for the help desk platform's CSVWriteUtil: only the members this code calls.
package com.adventnet.servicedesk.utils;

import com.zoho.conf.Configuration;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Writes a CSV file to attach to a module's entries: logs/attachments/<module>/<name>.csv of the
 * server home, the header line first, then each written row's values in the order of the headers.
 */
public class CSVWriteUtil {
    private File file;
    private ArrayList headers;

    public void initializeObject(String fileName, String module, ArrayList headers) {
        File folder = new File(Configuration.getString("server.home"), "logs" + File.separator + "attachments" + File.separator + module);
        folder.mkdirs();
        this.file = new File(folder, fileName + ".csv");
        this.file.delete();
        this.headers = headers;
    }

    public void write(ArrayList rows) throws Exception {
        boolean isNew = !file.exists();
        try (Writer out = new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8)) {
            if (isNew) {
                out.write(line(headers));
            }
            for (Object row : rows) {
                ArrayList<Object> values = new ArrayList<>();
                for (Object header : headers) {
                    values.add((row == null) ? null : ((Map) row).get(header));
                }
                out.write(line(values));
            }
        }
    }

    /** The file written (its name to its path), or no file when nothing was written. */
    public HashMap getFileMap() {
        HashMap<String, String> files = new HashMap<>();
        if (file != null && file.exists()) {
            files.put(file.getName(), file.getAbsolutePath());
        }
        return files;
    }

    private static String line(ArrayList values) {
        StringBuilder line = new StringBuilder();
        for (int i = 0; i < values.size(); i++) {
            String value = (values.get(i) == null) ? "" : values.get(i).toString();
            line.append(i == 0 ? "" : ",").append(value.matches(".*[\",\\r\\n].*") ? "\"" + value.replace("\"", "\"\"") + "\"" : value);
        }
        return line.append("\r\n").toString();
    }
}

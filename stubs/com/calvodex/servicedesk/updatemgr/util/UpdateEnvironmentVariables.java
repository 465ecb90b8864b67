// Stand-in for the help desk platform's wrapper.conf editor (UpdateEnvironmentVariables): only the members this code calls.
package com.calvodex.servicedesk.updatemgr.util;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Adds numbered parameters (key.N=value) to conf/wrapper.conf of the home: initialize reads the
 * file, addWrapperParameter adds a parameter not there yet, writeToFile writes it back.
 */
public class UpdateEnvironmentVariables {
    private static UpdateEnvironmentVariables instance = null;
    private List<String> lines = null;

    public static synchronized UpdateEnvironmentVariables getInstance() {
        if (instance == null) {
            instance = new UpdateEnvironmentVariables();
        }
        return instance;
    }

    private static File wrapperConf() {
        return new File(System.getProperty("server.dir", System.getProperty("user.dir")), "conf" + File.separator + "wrapper.conf");
    }

    public void initialize() throws Exception {
        lines = new ArrayList<>(Files.readAllLines(wrapperConf().toPath(), StandardCharsets.UTF_8));
    }

    /** Adds key.N=value=argument (value alone when argument is null) after the last key.N, N the next number. */
    public void addWrapperParameter(String key, String value, String argument, boolean quoted) {
        String text = (argument == null) ? value : value + "=" + argument;
        if (quoted) {
            text = "\"" + text + "\"";
        }
        int last = -1;
        int number = 0;
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i).trim();
            if (line.startsWith(key + ".") && line.contains("=")) {
                if (line.substring(line.indexOf('=') + 1).equals(text)) {
                    return;
                }
                last = i;
                try {
                    number = Math.max(number, Integer.parseInt(line.substring(key.length() + 1, line.indexOf('='))));
                } catch (NumberFormatException e) {
                    // a key.name=value line: no number to count
                }
            }
        }
        lines.add(last + 1 == 0 ? lines.size() : last + 1, key + "." + (number + 1) + "=" + text);
    }

    public void writeToFile() throws Exception {
        Files.write(wrapperConf().toPath(), lines, StandardCharsets.UTF_8);
    }
}

// Stand-in for the framework's Configuration: only the members this code calls.
package com.zoho.conf;

import java.io.File;

/** Runtime settings, read from the system properties; server.home defaults to the folder above user.dir. */
public class Configuration {
    public static String getString(String key) {
        String value = System.getProperty(key);
        if (value == null && ("server.home".equals(key) || "app.home".equals(key))) {
            value = System.getProperty("server.home", new File(System.getProperty("user.dir")).getAbsoluteFile().getParent());
        }
        return value;
    }
}

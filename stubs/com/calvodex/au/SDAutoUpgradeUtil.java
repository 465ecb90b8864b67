// Stand-in for the help desk platform's SDAutoUpgradeUtil: only the members this code calls.
package com.calvodex.au;

import com.zoho.conf.Configuration;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Properties;

/** The auto-upgrade settings, from conf/auto_upgrade.properties; "true" and "false" become Booleans. */
public class SDAutoUpgradeUtil {
    private static SDAutoUpgradeUtil instance = null;

    public static synchronized SDAutoUpgradeUtil getInstance() {
        if (instance == null) {
            instance = new SDAutoUpgradeUtil();
        }
        return instance;
    }

    public HashMap<String, Object> getAuSettingsHashmap() throws Exception {
        HashMap<String, Object> settings = new HashMap<>();
        File file = new File(Configuration.getString("server.home"), "conf" + File.separator + "auto_upgrade.properties");
        if (file.isFile()) {
            Properties props = new Properties();
            try (InputStream in = new FileInputStream(file)) {
                props.load(in);
            }
            for (String key : props.stringPropertyNames()) {
                String value = props.getProperty(key).trim();
                settings.put(key, ("true".equals(value) || "false".equals(value)) ? (Object) Boolean.valueOf(value) : value);
            }
        }
        return settings;
    }
}

// Stand-in for the update manager's UpdateManager: only the members this code calls.
package com.adventnet.tools.update.installer;

import com.zoho.conf.Configuration;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/** The update manager's state: its product stats, kept in conf/product_stats.properties of the server home; it runs on the console. */
public class UpdateManager {

    public static boolean isGUI() {
        return false;
    }

    public static String getProductStat(String name) throws IOException {
        return stats().getProperty(name);
    }

    public static void removeProductStat(String name) throws IOException {
        Properties stats = stats();
        stats.remove(name);
        try (OutputStream out = new FileOutputStream(file())) {
            stats.store(out, null);
        }
    }

    private static File file() {
        return new File(Configuration.getString("server.home"), "conf" + File.separator + "product_stats.properties");
    }

    private static Properties stats() throws IOException {
        Properties stats = new Properties();
        if (file().isFile()) {
            try (InputStream in = new FileInputStream(file())) {
                stats.load(in);
            }
        }
        return stats;
    }
}

// Stand-in for the update manager's state: only the members this code calls.
package com.adventnet.tools.update.installer;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * How the update manager was started: with a window (a display is there and updatemanager.gui is
 * not false) or in a console, and whether the auto-upgrade started it (updatemanager.autoupgrade);
 * and its product stats, kept in Patch/product_stats.properties of the product home.
 */
public class UpdateManager {
    private static final Logger LOGGER = Logger.getLogger(UpdateManager.class.getName());
    private static String readmeEdition = null;

    public static boolean isGUI() {
        return !GraphicsEnvironment.isHeadless() && !"false".equals(System.getProperty("updatemanager.gui"));
    }

    public static boolean isInvokedFromAutoUpgrade() {
        return Boolean.getBoolean("updatemanager.autoupgrade");
    }

    /** The readme edition the update manager shows at the end of the patch. */
    public static void setReadmeEdition(String edition) {
        readmeEdition = edition;
        LOGGER.log(Level.INFO, "Readme edition: {0}", edition);
    }

    public static String getReadmeEdition() {
        return readmeEdition;
    }

    public static String getProductStat(String name) throws IOException {
        return stats().getProperty(name);
    }

    public static void removeProductStat(String name) throws IOException {
        Properties stats = stats();
        stats.remove(name);
        statsFile().getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(statsFile())) {
            stats.store(out, null);
        }
    }

    private static File statsFile() {
        return new File(System.getProperty("server.dir", System.getProperty("user.dir")), "Patch" + File.separator + "product_stats.properties");
    }

    private static Properties stats() throws IOException {
        Properties stats = new Properties();
        if (statsFile().isFile()) {
            try (InputStream in = new FileInputStream(statsFile())) {
                stats.load(in);
            }
        }
        return stats;
    }
}

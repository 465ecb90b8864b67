// Stand-in for the update manager's state: only the members this code calls.
package com.adventnet.tools.update.installer;

import java.awt.GraphicsEnvironment;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * How the update manager was started: with a window (a display is there and updatemanager.gui is
 * not false) or in a console, and whether the auto-upgrade started it (updatemanager.autoupgrade).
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
}

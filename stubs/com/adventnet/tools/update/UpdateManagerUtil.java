// Stand-in for the update manager's UI helper: only the members this code calls.
package com.adventnet.tools.update;

import java.awt.Component;

public class UpdateManagerUtil {
    /** The product's home: the update manager runs from it. */
    public static String getHomeDirectory() {
        return System.getProperty("user.dir");
    }

    /** The update manager's window, the parent of its dialogs; this stand-in opens none. */
    public static Component getParent() {
        return null;
    }
}

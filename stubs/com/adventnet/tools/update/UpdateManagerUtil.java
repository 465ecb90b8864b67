// Stand-in for the update manager's UpdateManagerUtil (UI helper): only the members this code calls.
package com.adventnet.tools.update;

import java.awt.Component;

public class UpdateManagerUtil {
    /** The window dialogs belong to; this update manager runs on the console, so none. */
    public static Component getParent() {
        return null;
    }
}

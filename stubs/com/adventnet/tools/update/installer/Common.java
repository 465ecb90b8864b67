// Stand-in for the update manager's Common: only the members this code calls.
package com.adventnet.tools.update.installer;

import java.awt.Component;

public class Common {
    /** The dialog of the running validation; this update manager runs on the console, so none. */
    public static Component getValidatingDialogBox() {
        return null;
    }
}

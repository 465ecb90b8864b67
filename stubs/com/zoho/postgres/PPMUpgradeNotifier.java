// Stand-in for the bundled-PostgreSQL migration tool's messages to the update manager: only the members this code calls.
package com.zoho.postgres;

import com.adventnet.mfw.ConsoleOut;
import com.adventnet.tools.update.UpdateManagerUtil;
import com.adventnet.tools.update.installer.UpdateManager;

import javax.swing.JOptionPane;

/** Tells the user of the update manager about the migration: a dialog with a window, else the console. */
public class PPMUpgradeNotifier {
    public void printErrorMessage(String message) {
        if (UpdateManager.isGUI()) {
            JOptionPane.showMessageDialog(UpdateManagerUtil.getParent(), message, "Postgres migration", JOptionPane.ERROR_MESSAGE);
        } else {
            ConsoleOut.println(message);
        }
    }
}

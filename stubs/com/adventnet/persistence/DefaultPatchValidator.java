// Stand-in for the persistence framework's patch validator: only the members this code calls.
package com.adventnet.persistence;

import com.adventnet.mfw.ConsoleOut;
import com.adventnet.tools.update.UpdateManagerUtil;
import com.adventnet.tools.update.XmlData;
import com.adventnet.tools.update.installer.UpdateManager;

import java.sql.Connection;

import javax.swing.JOptionPane;

/** The framework's own checks before a patch; the product's validator adds its own on top. */
public class DefaultPatchValidator {
    public boolean allowProductUpgrade(Connection con, XmlData xmlData) {
        return true;
    }

    /** Tells the user why the patch cannot be applied: a dialog with a window, else the console. */
    public void displayError(String message) {
        if (UpdateManager.isGUI()) {
            JOptionPane.showMessageDialog(UpdateManagerUtil.getParent(), message, "Error", JOptionPane.ERROR_MESSAGE);
        } else {
            ConsoleOut.println(message);
        }
    }
}

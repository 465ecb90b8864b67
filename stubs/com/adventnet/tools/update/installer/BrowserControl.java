// Stand-in for the update manager's BrowserControl: only the members this code calls.
package com.adventnet.tools.update.installer;

import com.adventnet.mfw.ConsoleOut;

import java.awt.Desktop;
import java.awt.GraphicsEnvironment;
import java.net.URI;

/** Opens a page in the browser where the desktop has one, else prints its address. */
public class BrowserControl {
    public static void displayURL(String url) {
        try {
            if (!GraphicsEnvironment.isHeadless() && Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                Desktop.getDesktop().browse(new URI(url));
                return;
            }
        } catch (Exception e) {
            // no browser: the address is printed below
        }
        ConsoleOut.println("See " + url);
    }
}

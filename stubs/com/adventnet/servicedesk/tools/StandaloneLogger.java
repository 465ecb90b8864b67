// Stand-in for the help desk platform's StandaloneLogger (log of a command-line tool): only the members this code calls.
package com.adventnet.servicedesk.tools;

import com.zoho.conf.Configuration;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Level;

import javax.swing.JOptionPane;

/**
 * Writes a tool's messages to logs/<prefix><date>.txt of the server home. A message that is to
 * be displayed goes to a dialog when the tool runs as a window, else to the console; a tool
 * started with console output also echoes every message to the console.
 */
public class StandaloneLogger {
    private final File logFile;
    private boolean isGUI;
    private final boolean echoToConsole;

    public StandaloneLogger(String prefix, boolean isGUI, boolean echoToConsole) throws Exception {
        File logDir = new File(Configuration.getString("server.home"), "logs");
        logDir.mkdirs();
        this.logFile = new File(logDir, prefix + new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + ".txt");
        this.isGUI = isGUI;
        this.echoToConsole = echoToConsole;
    }

    public void setGUI(boolean isGUI) {
        this.isGUI = isGUI;
    }

    public void recordAndDisplayMessage(Level level, String message, boolean display, boolean record, Exception e, boolean toConsole) {
        if (record) {
            write(level + ": " + message, e);
        }
        String text = (e == null || e.getMessage() == null) ? message : message + " " + e.getMessage();
        if (display && isGUI) {
            JOptionPane.showMessageDialog(null, text, level.getName(), level.intValue() >= Level.SEVERE.intValue() ? JOptionPane.ERROR_MESSAGE : JOptionPane.WARNING_MESSAGE);
        } else if (display || toConsole || echoToConsole) {
            System.out.println(text);
        }
    }

    public void recordAndDisplayinfo(String message, boolean display) {
        write("INFO: " + message, null);
        if (display && isGUI) {
            JOptionPane.showMessageDialog(null, message);
        } else if (display || echoToConsole) {
            System.out.println(message);
        }
    }

    private synchronized void write(String message, Exception e) {
        try (PrintWriter out = new PrintWriter(new FileWriter(logFile, true))) {
            out.println(new Date() + " " + message);
            if (e != null) {
                e.printStackTrace(out);
            }
        } catch (Exception ignored) {
            System.err.println(message);
        }
    }
}

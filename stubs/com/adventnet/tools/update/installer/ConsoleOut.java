// Stand-in for the update manager's ConsoleOut: only the members this code calls.
package com.adventnet.tools.update.installer;

public class ConsoleOut {
    public static void println(String message) {
        System.out.println(message);
    }
}

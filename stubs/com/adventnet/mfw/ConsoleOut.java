// Stand-in for the framework's ConsoleOut: only the members this code calls.
package com.adventnet.mfw;

public class ConsoleOut {
    public static void println(String message) {
        System.out.println(message);
    }

    public static void print(String message) {
        System.out.print(message);
        System.out.flush();
    }
}

// Stand-in for the toolkit's OSUtil: only the members this code calls.
package com.zoho.toolkit.commons;

import java.util.Locale;

public class OSUtil {
    public static boolean isWindows() {
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("windows");
    }
}

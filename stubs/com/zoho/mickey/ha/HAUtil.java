// Stand-in for the HA framework's HAUtil: only the members this code calls.
package com.zoho.mickey.ha;

public class HAUtil {
    /** The HA settings as the conf holds them now. */
    public static HAConfig getHAConfig() throws Exception {
        return new HAConfig();
    }
}

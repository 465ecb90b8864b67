// Stand-in for the HA framework's HAHelper: only the members this code calls.
package com.zoho.mickey.ha;

/** The HA mode of this installation, as the HA entry of the module-startstop-processors conf gives it. */
public class HAHelper {
    public static boolean isHAEnabled() throws Exception {
        return HAMigrationUtil.isHAEnabled();
    }

    public static boolean isDataBaseHAEnabled() throws Exception {
        return HAMigrationUtil.isDataBaseHAEnabled();
    }
}

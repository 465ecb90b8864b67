// Stand-in for the DB migration tool's CreateDestDbGUI: only the members this code calls.
package com.calvodex.servicedesk.tools;

public class CreateDestDbGUI {
    /** The options the migration was started with. */
    public static boolean isProduction = false;
    public static boolean isServerMigration = false;
}

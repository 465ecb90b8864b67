// Stand-in for the DB migration tool's CreateDestDb: only the members this code calls.
package com.calvodex.servicedesk.tools;

public class CreateDestDb {
    /** Whether the migration tool runs in a console rather than a window. */
    public static boolean isConsole = false;
}

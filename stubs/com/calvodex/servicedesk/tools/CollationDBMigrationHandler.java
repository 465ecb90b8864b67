// Stand-in for the DB migration tool's CollationDBMigrationHandler: only the members this code calls.
package com.calvodex.servicedesk.tools;

/** The migration tool's collation fix is not part of this program; the step is recorded. */
public class CollationDBMigrationHandler {
    public static void handleCollationDuplicates() {
        MigrationRestoreUtil.STEPS.add("handleCollationDuplicates");
    }
}

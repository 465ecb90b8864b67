// Stand-in for the DB migration tool's MigrationRestoreUtil: only the members this code calls.
package com.calvodex.servicedesk.tools;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The migration tool's restore steps are not part of this program; this stand-in records
 * each step it is asked for, in order, and logs it.
 */
public class MigrationRestoreUtil {
    private static final Logger LOGGER = Logger.getLogger(MigrationRestoreUtil.class.getName());
    public static boolean isdbMigration = false;
    public static boolean isProduction = false;
    public static final List<String> STEPS = new ArrayList<>();

    private static void record(String step) {
        STEPS.add(step);
        LOGGER.log(Level.INFO, "Migration restore step: {0}", step);
    }

    public static void updateReportFunctionsStatus(String srcDBType, Connection conn) {
        record("updateReportFunctionsStatus " + srcDBType);
    }

    public static void restoreRoUserConfiguration(Connection conn) {
        record("restoreRoUserConfiguration");
    }

    public static void disableFOS(Connection conn) {
        record("disableFOS");
    }

    public static void createMssqlIndex(Connection conn) {
        record("createMssqlIndex");
    }

    public static void removeMailServerSettings(Connection conn) {
        record("removeMailServerSettings");
    }

    public static void removeCustomTrustStoreDBEntriesForTestSetup(Connection conn) {
        record("removeCustomTrustStoreDBEntriesForTestSetup");
    }
}

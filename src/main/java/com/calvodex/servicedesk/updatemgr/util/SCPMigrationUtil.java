package com.calvodex.servicedesk.updatemgr.util;

/**
 * The SupportCenter variant of the MSP migration steps: the same steps, found by name (through
 * SDMigrationUtil and MSPMigrationUtil) when the product is SupportCenter.
 */
public class SCPMigrationUtil extends MSPMigrationUtil {

    private static SCPMigrationUtil scpMigrationUtil = null;

    public static SCPMigrationUtil getInstance() {
        if (scpMigrationUtil == null) {
            scpMigrationUtil = new SCPMigrationUtil();
        }
        return scpMigrationUtil;
    }
}

/*
 * Checks the feature flags that FeatureConfigurator keeps in static fields and the JSON status map
 * built from them. The first test reads the flags as they stand for the install the run uses. The
 * second points the server home at a temporary folder holding a rebrand file, then checks the
 * product name, the MSP edition and the MSP keys. The third flips one flag and reads it back
 * through getFeaturesStatus. Tests that change shared static state (a flag, RebrandUtil's fields,
 * user.dir, the server home) put it back in a finally block, so later tests see the values they
 * started with.
 */
package com.calvodex.servicedesk.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.server.utils.ServerHomeCopy;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FeatureConfiguratorTest {

    /**
     * No setup is done before the flags are read, so these expectations hold only for the install
     * the test run uses.
     */
    @Test
    void anMSPInstallWithoutAnMSPLicenceGetsTheServiceProviderFlags() {
        // The product (conf/rebrandInfo.xml) is the MSP edition; the licence check refuses, so isMSPLicense is false.
        assertTrue(FeatureConfigurator.IS_REQUEST_PROPS_IN_TASK_ENABLED);
        assertTrue(FeatureConfigurator.IS_ACCOUNT_INACTIVE_ENABLED);
        assertFalse(FeatureConfigurator.IS_ACCOUNT_ARCHIVE_ENABLED);
        assertTrue(FeatureConfigurator.IS_SALESREP_ENABLED);
        assertFalse(FeatureConfigurator.IS_FEATURE1_ENABLED);
        assertTrue(FeatureConfigurator.IS_JIRA_VISIBLE_IN_UI);
        assertTrue(FeatureConfigurator.IS_FAFR_API_FOR_MOBILE_ENABLED);
        assertFalse(FeatureConfigurator.IS_SHARE_ASSETS_TO_ACCOUNTS_ENABLED);
    }

    @Test
    void aRebrandedNameWithoutMSPLeavesTheEditionMSP(@TempDir Path home) throws Exception {
        String savedUserDir = System.getProperty("user.dir");
        // Each swap saves the field's current value and sets rebrand to null and isRebrand to
        // false, so nothing left from an earlier test answers for the new home; the finally block
        // swaps the saved values back.
        Object savedRebrand = ServerHomeCopy.swapStatic(RebrandUtil.class, "rebrand", null);
        Object savedIsRebrand = ServerHomeCopy.swapStatic(RebrandUtil.class, "isRebrand", false);
        // user.dir becomes home/bin, because the rebrand settings are looked up from the folder
        // above the working folder.
        System.setProperty("user.dir", Files.createDirectories(home.resolve("bin")).toString());
        Files.writeString(Files.createDirectories(home.resolve("custom/rebrand")).resolve("rebrand.properties"), "productName=Acme Desk\n");
        // The previous root returned here is what restore needs in the finally block.
        String savedRoot = ServerHomeCopy.use(home);
        try {
            assertEquals("Acme Desk", SDDataManager.getInstance().getProductName());
            // The rebranded name has no MSP in it, yet the edition is still reported as MSP or
            // SCP.
            assertTrue(ServiceDeskUtil.isMSPOrSCP());
            // is_worklog_count_enabled is one of the MSP keys of the status JSON, so its presence
            // shows the status was built for the MSP edition.
            assertTrue(FeatureConfigurator.getInstance().getFeaturesStatus().has("is_worklog_count_enabled"));
        } finally {
            System.setProperty("user.dir", savedUserDir);
            ServerHomeCopy.swapStatic(RebrandUtil.class, "rebrand", savedRebrand);
            ServerHomeCopy.swapStatic(RebrandUtil.class, "isRebrand", savedIsRebrand);
            ServerHomeCopy.restore(savedRoot);
        }
    }

    @Test
    void statusJsonCarriesTheCurrentFlagsAndTheMSPKeys() throws Exception {
        // Inverting the flag instead of setting a fixed value proves the JSON reflects the field
        // at call time, whatever value it started with.
        boolean saved = FeatureConfigurator.IS_BACKUP_APPROVER_ENABLED;
        FeatureConfigurator.IS_BACKUP_APPROVER_ENABLED = !saved;
        try {
            JSONObject status = FeatureConfigurator.getInstance().getFeaturesStatus();
            assertEquals(!saved, status.getBoolean("backup_approver"));
            assertTrue(status.getBoolean("req_props_in_task_enabled"));
            assertTrue(status.getBoolean("is_worklog_count_enabled"));
            assertTrue(status.has("is_requesters_advisory_enabled"));
            assertTrue(status.has("IS_REQ_ADD_FIELDS_IN_SLA__ENABLED"));
            // The status holds 31 keys in all, so adding or removing a flag from the map breaks
            // this count.
            assertEquals(31, status.length());
        } finally {
            FeatureConfigurator.IS_BACKUP_APPROVER_ENABLED = saved;
        }
    }
}

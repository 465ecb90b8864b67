package com.calvodex.servicedesk.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class FeatureConfiguratorTest {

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
    void statusJsonCarriesTheCurrentFlagsAndTheMSPKeys() throws Exception {
        boolean saved = FeatureConfigurator.IS_BACKUP_APPROVER_ENABLED;
        FeatureConfigurator.IS_BACKUP_APPROVER_ENABLED = !saved;
        try {
            JSONObject status = FeatureConfigurator.getInstance().getFeaturesStatus();
            assertEquals(!saved, status.getBoolean("backup_approver"));
            assertTrue(status.getBoolean("req_props_in_task_enabled"));
            assertTrue(status.getBoolean("is_worklog_count_enabled"));
            assertTrue(status.has("is_requesters_advisory_enabled"));
            assertTrue(status.has("IS_REQ_ADD_FIELDS_IN_SLA__ENABLED"));
            assertEquals(31, status.length());
        } finally {
            FeatureConfigurator.IS_BACKUP_APPROVER_ENABLED = saved;
        }
    }
}

/*
 * Finishes an upgrade after the patch is installed. installPatch lets the parent post processor
 * run first. postInstallPatch then reads the from and to build numbers, runs the build-gated
 * migrations in postInvokeMethods, cleans up, copies files for the platform, checks the schema and
 * records the new build. buildNumber and oldBuildNumber are instance state that postInstallPatch
 * sets and postInvokeMethods reads, so those migrations depend on being called from there.
 * preRevert shows a failure notice and exits the JVM.
 */
package com.adventnet.servicedesk.updatemgr.util;

import com.adventnet.servicedesk.ServiceDeskException;
import com.calvodex.mdh.IncorrectUVHValuesChecker;
import com.calvodex.servicedesk.updatemgr.util.ESMPostProcessor;
import com.calvodex.servicedesk.updatemgr.util.SDMigrationUtil;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SDPostProcessor extends ESMPostProcessor {

    private static final String CLASS_NAME = SDPostProcessor.class.getName();
    private static final Logger logger = Logger.getLogger(SDPostProcessor.CLASS_NAME);
    /**
     * Both are 0 until postInstallPatch assigns them; with an old build of 0, every gate in
     * postInvokeMethods would pass.
     */
    private Integer buildNumber = 0;
    private Integer oldBuildNumber = 0;
    private SDMigrationUtil sdMigrationUtil = null;

    public SDPostProcessor() throws Exception {
        logger.log(Level.INFO, "Inside SDPostProcessor()");
        sdMigrationUtil = SDMigrationUtil.getInstance();
    }

    public int getTransactionTimeoutInSeconds() {
        // Two hours: 2 × 60 × 60 = 7200 seconds.
        return 2 * 60 * 60;
    }

    @Override
    public void installPatch(Properties p) throws Exception {
        try {
            logger.log(Level.INFO, "======================POSTPROCESSOR installPatch STARTS===============");
            super.installPatch(p);
            postInstallPatch(p);
            logger.log(Level.INFO, "======================POSTPROCESSOR installPatch COMPLETED===============");
            logger.log(Level.INFO, "======================Migration Completed===============");
        } catch (Exception x) {
            // Failures are logged and rethrown unchanged, so the caller still sees the patch as
            // failed.
            logger.log(Level.SEVERE, "Problem during installation of patch", x);
            throw x;
        }
    }

    public int preRevert(Properties p) {
        logger.log(Level.INFO, "Inside preRevert() of SDPostProcessor");
        try {
            // Rebranded installs skip the message and the failure form; a showMessage failure is
            // only logged before the JVM exits.
            if (!sdMigrationUtil.isRebrand()) {
                SDMigrationUtil.showMessage("Failure , Please check the link \n " + SDMigrationUtil.upgradeFailureHelpdocLink, "showMessageDialog", "Failure");
                sdMigrationUtil.loadUpgradeFailureForm(SDPatchValidator.curBuildNo);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Problem during showMessage ", e);
        }
        System.exit(0);
        return 1;
    }

    private void postInstallPatch(Properties p) throws Exception {
        buildNumber = sdMigrationUtil.getToBuildNumer();
        oldBuildNumber = sdMigrationUtil.getFromBuildNumber();
        if (SDMigrationUtil.isMSPOrSCP) {
            // Mapping to the SDP numbering keeps the thresholds in postInvokeMethods comparable on
            // MSP or SCP installs.
            oldBuildNumber = SDMigrationUtil.getRespectiveSDPVersion(oldBuildNumber);
        }

        // The migrations run before cleanup and the schema check, so the check sees their result.
        postInvokeMethods();
        sdMigrationUtil.redirectionFix();
        sdMigrationUtil.deleteLogsWebInf();
        sdMigrationUtil.completePendingDataModel();
        sdMigrationUtil.cleanupFiles();
        // The checker runs with FALSE again here, and its result is ignored, unlike in
        // SDPatchValidator.
        IncorrectUVHValuesChecker.incorrectSeqValuesChanger(Boolean.FALSE);

        // Chooses by whether os.name contains Windows: DLLs are copied there and the wrapper jar
        // everywhere else.
        if (System.getProperty("os.name").indexOf("Windows") >= 0) {
            sdMigrationUtil.copyDlls_x64();
        } else {
            sdMigrationUtil.copyWrapperjar_64bit();
        }

        // A failed schema check throws ERRORCODE:1013, so updateBuildNumberINGC and the final
        // cleanup steps do not run.
        if (!System.getProperty("DBAnalyzer.enabled", "true").equalsIgnoreCase("false")) {
            if (!sdMigrationUtil.isSchemaConsistent("SERVICEDESKPLUS", "PostProcessor")) {
                ServiceDeskException sde = new ServiceDeskException("ERRORCODE:1013 Schema Inconsistency");
                throw sde;
            }
        }
        sdMigrationUtil.updateBuildNumberINGC("BuildNumber", "NEW_BUILD_NO", buildNumber);
        sdMigrationUtil.fosPostMigrationTask();
        sdMigrationUtil.deleteLockFile();
        sdMigrationUtil.postFileRemoval();
    }

    protected void postInvokeMethods() throws Exception {
        // Each block runs when the old build is below its threshold, and blocks with the same
        // threshold run in source order. An upgrade from 15100 runs every block, while one from
        // 15140 runs only the 15150 blocks.
        if (oldBuildNumber < (15110)) {
            sdMigrationUtil.deleteSolutionToRequestListViewMickyClientEntries();
            sdMigrationUtil.handleDefaultKeystoreTypeForLinux();
            sdMigrationUtil.checkAndAddEmailDebuggingSchedule();
            sdMigrationUtil.addUpdateCommon_ParamsFile("CSV_PUSH_LIMIT","-1");
            sdMigrationUtil.updateParamsInZohoReportConfiguration("Upgrade", "InitialSync", "false");
            sdMigrationUtil.reIndexSolutions();
            sdMigrationUtil.replaceCopyrightUrl();
            sdMigrationUtil.rescheduleOperationsFor15100();
            sdMigrationUtil.handleOauthLoginCustomizationChanges();
            sdMigrationUtil.migrateToLoginConfig("LOGIN_FORM", "COLLAPSE_LOGIN_FORM");
            sdMigrationUtil.removeOrphanReferences();
        }
        if (oldBuildNumber < (15130)) {
            sdMigrationUtil.removeO365OldDependencies();
            sdMigrationUtil.disableZiaParser();
        }

        if (oldBuildNumber < (15130)) {
            sdMigrationUtil.handleSoftwarePersonalizationDrop();
        }

       if(oldBuildNumber < (15130)) {
            sdMigrationUtil.breakageIssueFixes();
	  }
        
        if (oldBuildNumber < (15130)) {
            sdMigrationUtil.changeMaxLenConstraintForAdditionalFields();
            sdMigrationUtil.updateLastModifiedSourceFor15100();
        }
        // The bot steps run in this order: prediction, node internal name, node migration, then
        // deletion of the JSON files.
        if (oldBuildNumber < 15140) {
            sdMigrationUtil.updateSWManufacturerAndProductVersion();
            sdMigrationUtil.increaseRequestUDFLimits();
            sdMigrationUtil.modifyWrapperAndRunForMetrack();
            sdMigrationUtil.addCustomErrorCodeForGenKeyInWrapper();
            sdMigrationUtil.increaseMaxSizeOfAdditionalFields();
            sdMigrationUtil.reIndexModule(new String[] {"Purchase_Order", "Announcement", "Project"});
            sdMigrationUtil.removeInconsistentDataFromUserSiteMapping();
            sdMigrationUtil.addMissingSiteConfigSettings();
            sdMigrationUtil.updateAuditHistoryQueries();
            sdMigrationUtil.deleteInvalidLicenseRecords();
            sdMigrationUtil.handleZiaPredictionMigration();
            sdMigrationUtil.handleZiaBotNodeInternalNameUpdate();
            sdMigrationUtil.handleZiaBotNodeMigration();
            sdMigrationUtil.deleteSdpbotJSONFilesForZia();
            sdMigrationUtil.handlePlatformAIProperties();
        }
        if (oldBuildNumber < 15150) {
            sdMigrationUtil.createSyncRules();
            sdMigrationUtil.removeMoveAssetMapping();
        }
        if(oldBuildNumber < 15150) {
            sdMigrationUtil.moveSystemInfoDomainData();
        }
        if(oldBuildNumber < 15150) {
            sdMigrationUtil.implyCIDiscoveryRule();
        }
    }
}

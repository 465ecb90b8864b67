/*
 * Decides whether an upgrade patch may be installed and shows the user the reasons when it may
 * not. allowProductUpgrade first runs validationForAllPPM, then a sequence of checks that each
 * refuse at once. Next comes a group whose failures are collected as error codes into one message,
 * and last come environment checks that run only if nothing was collected. Any Throwable is logged
 * and turns into a generic refusal. The static build numbers are also read by SDPostProcessor.
 */
package com.adventnet.servicedesk.updatemgr.util;

import com.adventnet.persistence.DefaultPatchValidator;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.tools.update.XmlData;
import com.adventnet.tools.update.installer.BrowserControl;
import com.calvodex.mdh.IncorrectUVHValuesChecker;
import com.calvodex.servicedesk.updatemgr.util.CommonMigrationUtil;
import com.calvodex.servicedesk.updatemgr.util.SDMigrationUtil;
import com.zoho.toolkit.os.process.BaseProcess;

import java.io.File;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SDPatchValidator extends DefaultPatchValidator {

    private static Logger logger = Logger.getLogger(SDPatchValidator.class.getName());

    /**
     * compBuild is passed as the compatibility bound, and curBuildNo is the patch build that is
     * logged and compared against the installed one.
     */
    public static int compBuild = Integer.parseInt("15100");
    public static int curBuildNo =  Integer.parseInt("15150");

    private static SDMigrationUtil sdMigrationUtil=null;

    public SDPatchValidator() throws Exception{
        sdMigrationUtil=SDMigrationUtil.getInstance();
    }

    public boolean allowProductUpgrade(Connection con, XmlData xmlData) {

        try {

            logger.log(Level.INFO, "Applying Patch of curBuildNo: {0}, compBuild: {1}", new Object[]{curBuildNo, compBuild});
            // The endsWith check near the end relies on this header ending with Reason(s): to tell
            // whether any error code was appended.
            StringBuffer sb = new StringBuffer("The Patch cannot be applied because of the following Reason(s):");

            String[] frameworkModuleNames = {"MetaPersistence", "Persistence", "I18n", "Audit", "Authentication", "Authorization", "CustomView", "ClientFramework", "TaskEngine", "ClientComponents"};
            String[] app_ModuleNames = {"Asset", "CMDB", "Helpdesk", "HelpDeskDynamic", "ServiceDesk_Client", "adsf", "autoupdate", "MSPDesk"};

            // Sets these properties before SDDataManager is used here, so the build number lookup
            // runs in standalone mode.
            System.setProperty("server.dir", "." + File.separator);
            SDDataManager.setStandAlone(true);
            SDDataManager.setIsStandaloneLicense(true);
            int buildNum = Integer.parseInt(SDDataManager.getInstance().getBuildNumber());
            // Rounds the installed build down to its tens, e.g. 15143 gives 15140.
            int baseServicePackNum = (buildNum / 10) * 10;
            boolean val = validationForAllPPM(xmlData, con);
            // For a patch build strictly above the installed build within the same tens, only the
            // basic checks decide. With 15141 installed, a patch build of 15145 would qualify, but
            // 15150 is not below 15150, so it goes on to the full checks.
            if ((curBuildNo > buildNum) && (curBuildNo < (baseServicePackNum + 10))) {
                return val;
            }

            if (!val) {
                return val;
            }
            if (!sdMigrationUtil.checkAMSExpiry()) {
                return false;
            }

            if (!sdMigrationUtil.checkIfValidScriptExists()) {
                StringBuilder processSB = new StringBuilder("\n\nERRORCODE:1024: The bin\\scripts\\UpdMgr.bat file has changed. Please replace it with the original file, if available. If the file is not available, please contact support.");
                BrowserControl.displayURL("https://www.vendor.example/products/service-desk/faq-general-modules.html#Validation");
                sb.append(processSB.toString());
                sb.append("\n\nTo find solutions for these error codes, check here.");
                sb.append("\nhttps://www.vendor.example/products/service-desk/faq-general-modules.html#Validation");
                displayError(sb.toString());
                return false;
            }

            // A previous build of -1, after any MSP or SCP mapping, stops the upgrade with the
            // shared error message.
            int currentBuildNo = sdMigrationUtil.getPrevBuildNumber();
            if (SDMigrationUtil.isMSPOrSCP) {
                currentBuildNo = SDMigrationUtil.getRespectiveSDPVersion(currentBuildNo);
            }
            if (currentBuildNo == -1) {
                displayError(CommonMigrationUtil.errorMsg);
                return false;
            }

            if (currentBuildNo < 15130) {
                sdMigrationUtil.showMsgForO365();

            }

            // From build 14980 on, a failed version check of the update manager ends the JVM
            // through System.exit(0) instead of returning false.
            if (currentBuildNo >= 14980) {
                if (!sdMigrationUtil.checkUMVersion()) {
                    System.exit(0);
                }
            }
            // The antivirus warning is shown unless this is an MSP or SCP install with patch build
            // 15110.
            if (!((SDMigrationUtil.isMSPOrSCP) && (curBuildNo == 15110))) {
                sdMigrationUtil.customizeAntiVirusWarning();
            }

            String aplusConfigInfo = sdMigrationUtil.aplusConfigFolderValidation();
            if (aplusConfigInfo != null) {
                sb.append(aplusConfigInfo);
                displayError(sb.toString());
                return false;
            }

            Set<BaseProcess> processesLockingFiles = new HashSet<>();
            ArrayList<File> missingFiles = new ArrayList<>();
            // Files that are missing go into missingFiles and are reported later together with the
            // collected codes, not here.
            List<String> files = sdMigrationUtil.getFilesToBeModified(xmlData, "SERVICEDESK", missingFiles);
            if (!sdMigrationUtil.checkAndReturnForLockedFiles(files, processesLockingFiles)) {
                // Each locking process is numbered from 1 in the set's iteration order, e.g. "1.
                // first", "2. second".
                StringBuilder processSB = new StringBuilder("\nERRORCODE:1009: Files in use by other process:\n");
                Iterator value = processesLockingFiles.iterator();
                int i = 1;
                while (value.hasNext()) {
                    processSB.append(i).append(". ").append(value.next()).append("\n");
                    i++;
                }
                // On rebranded installs the process list and help page are left out, so only the
                // header is shown.
                if (!sdMigrationUtil.isRebrand()) {
                    BrowserControl.displayURL("https://www.vendor.example/products/service-desk/faq-general-modules.html#Validation");
                    sb.append(processSB.toString());
                    sb.append("\n\nTo find solutions for these error codes, check here.");
                    sb.append("\nhttps://www.vendor.example/products/service-desk/faq-general-modules.html#Validation");
                }
                displayError(sb.toString());
                return false;
            }

            // With FALSE passed, a true result blocks the upgrade with the sequence table message.
            if (IncorrectUVHValuesChecker.incorrectSeqValuesChanger(Boolean.FALSE)) {
                displayError("There are incorrect values in the SD/Seqgenstate  table. Contact support for details.");
                return false;
            }
            if (!sdMigrationUtil.hasESMDynamicConfigFolderExists()) {
                displayError(CommonMigrationUtil.errorMsg);
                return false;
            }

            // Rebranded installs send the backup password check to the partner link instead of the
            // default help link.
            String backupURL = SDMigrationUtil.backupPasswordResetHelpDocLink;
            if (sdMigrationUtil.isRebrand()) {
                backupURL = "https://www.partner.example";
            }

            if (!sdMigrationUtil.checkBackupPassword(backupURL)) {
                return false;
            }
            // From here on, failures no longer return; they append codes to sb so that several
            // reasons can be shown together.
            if (!missingFiles.isEmpty()) {
                logger.log(Level.SEVERE, "Jars to be updated are missing.");
                for (File f : missingFiles) {
                    logger.log(Level.SEVERE, "File name:{0}", f);
                }
                sb.append("\n\nERRORCODE:1016:A few files to be updated are missing. Contact support for details.");
            }
            // The application tables are checked in either branch: 1006 when both checks fail,
            // 1007 for framework tables only and 1008 for application tables only.
            if (!sdMigrationUtil.checkDataConsistency(frameworkModuleNames)) {
                if (!sdMigrationUtil.checkDataConsistency(app_ModuleNames)) {
                    sb.append("\n\nERRORCODE:1006: Data inconsistency in Framework and Application tables");
                } else {
                    sb.append("\n\nERRORCODE:1007: Data inconsistency in Framework tables");
                }
            } else if (!sdMigrationUtil.checkDataConsistency(app_ModuleNames)) {
                sb.append("\n\nERRORCODE:1008: Data inconsistency in Application tables");
            }
            if (!sdMigrationUtil.checkIfRCSIEnabled()) {
                sb.append("\n\nERRORCODE:1015: RCSI is disabled. Enable it and proceed with upgrade.");
            }

            // Any appended code means the text no longer ends with the header, so the collected
            // reasons are shown and the upgrade is refused.
            if (!sb.toString().endsWith("Reason(s):")) {
                if (!sdMigrationUtil.isRebrand()) {
                    sb.append("\n\nTo find solutions for these error codes, check here.");
                    sb.append("\nhttps://www.vendor.example/products/service-desk/faq-general-modules.html#Validation");
                    BrowserControl.displayURL("https://www.vendor.example/products/service-desk/faq-general-modules.html#Validation");
                }
                displayError(sb.toString());
                return false;
            } else {
                // Each remaining check stops at its first failure; change tracking and the
                // database version are checked again here even though validationForAllPPM already
                // ran them.
                if (!sdMigrationUtil.checkHAUpgrade()) {
                    return false;
                }

                if (!sdMigrationUtil.checkRunFileExists()) {
                    return false;
                }

                if (!sdMigrationUtil.checkForReplication()) {
                    return false;
                }

                if (!sdMigrationUtil.checkTableViewExistInDB()) {
                    return false;
                }

                if (!sdMigrationUtil.checkStatisticsExistInDB()) {
                    return false;
                }

                if (!sdMigrationUtil.checkInstanceNameInJDBCUrl()) {
                    return false;
                }

                if (!sdMigrationUtil.validateChangeTrackerEnabled()) {
                    displayError(CommonMigrationUtil.errorMsg);
                    return false;
                }

                if (!sdMigrationUtil.checkMSSQLVersion(con)) {
                    displayError(CommonMigrationUtil.errorMsg);
                    return false;
                }

                // The schema check runs unless DBAnalyzer.enabled equals false, ignoring case; an
                // unset property counts as enabled.
                if (!System.getProperty("DBAnalyzer.enabled", "true").equalsIgnoreCase("false")) {
                    if (!sdMigrationUtil.isSchemaConsistent("SERVICEDESKPLUS", "Validation")) {
                        return false;
                    }
                }
                return true;
            }
        } catch (Throwable ex) {
            // Throwable is caught, so errors as well as exceptions end in a logged generic
            // refusal.
            logger.log(Level.INFO, "Exception occurs while validating ServiceDesk service pack ", ex);
            displayError("Exception occurs while validating ServiceDesk service pack. Please contact support for more details");
            return false;
        }
    }

    /**
     * Build information is printed first. The first branch continues only when both the EA build
     * check and the build number check pass. Every later failure shows
     * CommonMigrationUtil.errorMsg and returns false.
     */
    protected boolean validationForAllPPM(XmlData xmlData, Connection conn) throws Exception {
        sdMigrationUtil.printRequiredInfo(curBuildNo);
        if (!(sdMigrationUtil.isEABuild() && sdMigrationUtil.isCorrectBuildNumber())) {
            displayError(CommonMigrationUtil.errorMsg);
            return false;
        } else {
            if (!sdMigrationUtil.isCorrectInstance(curBuildNo)) {
                displayError(CommonMigrationUtil.errorMsg);
                return false;
            }
            if (!sdMigrationUtil.checkBuildNumber()) {
                displayError(CommonMigrationUtil.errorMsg);
                return false;
            }
            if (!sdMigrationUtil.checkBuildCompatibility(compBuild, curBuildNo)) {
                displayError(CommonMigrationUtil.errorMsg);
                return false;
            }
            if (!sdMigrationUtil.validateChangeTrackerEnabled()) {
                displayError(CommonMigrationUtil.errorMsg);
                return false;
            }
            if (!sdMigrationUtil.checkMSSQLVersion(conn)) {
                displayError(CommonMigrationUtil.errorMsg);
                return false;
            }
        }
        return true;
    }
}

/*
 * Decides whether DR migration work applies by checking for a HADR processor entry in
 * module-startstop-processors.xml, then hands the real work to DRMigrationUtil or DRValidator.
 * Each public entry point runs that check first. When the entry is absent, the migration and
 * revert methods return early, and validation returns true. The revert path either deletes the
 * stored per-node migration rows or rebuilds them from pushChanges.txt in the current patch
 * folder. No state is kept between calls, so each check reads and parses the XML file again.
 */
package com.zoho.mickey.ha.migration;

import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.persistence.UpdateManagerUtil;
import com.adventnet.persistence.internal.AppResources;
import com.zoho.framework.utils.FileUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Utility to perform migration operations for dr servers
 */
public class DRMigration {

    private static final Logger LOGGER = Logger.getLogger(DRMigration.class.getName());

    /**
     * Method to check if the given entry is added in `module-startstop-processors.xml`.
     *
     * @param entry — entry to be searched.
     */
    protected static boolean hasEntryInModuleStartStopProcessor(String entry) {
        try {
            Path moduleStartStopProcessorsXmlPath;
            // Lookup order is conf/HA, then conf/FOS, then conf/Persistence. Only the first file
            // that exists is read, so an HA file hides the entries of the other two.
            if (Files.exists(Paths.get(AppResources.SERVER_HOME, "conf", "HA", "module-startstop-processors.xml"))) {
                moduleStartStopProcessorsXmlPath = Paths.get(AppResources.SERVER_HOME, "conf", "HA", "module-startstop-processors.xml");
            } else if (Files.exists(Paths.get(AppResources.SERVER_HOME, "conf", "FOS", "module-startstop-processors.xml"))) {
                moduleStartStopProcessorsXmlPath = Paths.get(AppResources.SERVER_HOME, "conf", "FOS", "module-startstop-processors.xml");
            } else {
                moduleStartStopProcessorsXmlPath = Paths.get(AppResources.SERVER_HOME, "conf", "Persistence", "module-startstop-processors.xml");
            }

            // Only the Persistence fallback can be missing here. A missing file is read as
            // "processor not registered" and yields false instead of an error.
            if (!moduleStartStopProcessorsXmlPath.toFile().exists()) {
                return false;
            }

            DocumentBuilder docBuilder = SecurityUtil.createDocumentBuilder(true, false, null);
            Document doc = docBuilder.parse(moduleStartStopProcessorsXmlPath.toFile());
            Element root = doc.getDocumentElement();
            // getElementsByTagName collects matching elements at any depth under the root, in
            // document order, and the loop stops at the first match.
            NodeList connList = root.getElementsByTagName("ModuleStartStopProcessor");
            int length = connList.getLength();

            if (length > 0) {
                for (int i = 0; i < length; i++) {
                    Element connectorEl = (Element) connList.item(i);
                    // The match is an exact, case-sensitive comparison. An element without
                    // PROCESSOR_NAME gives an empty string from getAttribute, so it never matches
                    // "HADR".
                    if (connectorEl.getAttribute("PROCESSOR_NAME").equals(entry)) {
                        return true;
                    }
                }
                return false;
            } else {
                return false;
            }
        } catch (Exception exception) {
            // Parse and I/O failures are rethrown unchecked, so callers abort rather than treating
            // HA-DR as disabled.
            LOGGER.log(Level.SEVERE, "Exception occurred while checking if HA or FOS enabled.");
            throw new RuntimeException("Exception occurred while checking if HA or FOS enabled.", exception);
        }
    }

    /**
     * Method to add migration properties for DR servers.
     *
     * @param properties — properties to be added for DR servers.
     */
    public static void migrationForDRServers(Properties properties) {
        // Without HADR the passed properties are ignored and nothing is written.
        if (!hasEntryInModuleStartStopProcessor("HADR")) {
            LOGGER.log(Level.INFO, "HA-DR is not enabled, hence skipping migration to DR servers.");
            return;
        }
        DRMigrationUtil.addMigrationEntryForDRSevers(properties);
    }

    /**
     * Acts as a toggle. If migration rows exist they are removed; if none exist they are recreated
     * from the patch's pushChanges.txt.
     */
    public static void migrationRevertForDRServers() {
        if (!hasEntryInModuleStartStopProcessor("HADR")) {
            LOGGER.log(Level.INFO, "HA-DR is not enabled, hence skipping migration revert for DR servers.");
            return;
        }
        // The file checked is <serverDir>/Patch/<patchVersion>/pushChanges.txt. Its absence ends
        // the revert with no change to stored rows.
        Path patchFolder = Paths.get(UpdateManagerUtil.getServerDir(), "Patch", UpdateManagerUtil.getPatchVersion());
        Path mirrorTouchFilePath = Paths.get(patchFolder.toString(), "pushChanges.txt");
        if (!Files.exists(mirrorTouchFilePath)) {
            LOGGER.log(Level.INFO, "pushChanges.txt file does not exists. Hence, skipping revert operation for DR servers.");
            return;
        }

        // A single row with either key, on any node, counts as existing, so partial entries lead
        // to deletion of all of them.
        if (DRMigrationUtil.isMigrationPropertiesExists()) {
            DRMigrationUtil.deleteDRMigrationEntries();
        } else {
            try {
                // The file is read as a properties file. Only its four exclude keys are used by
                // addMigrationEntryForDRSevers.
                Properties mirrorProps = FileUtils.readPropertyFile(mirrorTouchFilePath.toFile());
                DRMigrationUtil.addMigrationEntryForDRSevers(mirrorProps);
            } catch (Exception exception) {
                throw new RuntimeException("Exception occurred during migration revert for DR servers.", exception);
            }
        }
    }

    /**
     * Non-HADR setups pass without any DR checks. Otherwise the result and any RuntimeException
     * come straight from DRValidator.
     */
    public static boolean validateDR() {
        if (hasEntryInModuleStartStopProcessor("HADR")) {
            DRValidator drValidator = new DRValidator();
            return drValidator.validateDR();
        }
        return true;
    }

}

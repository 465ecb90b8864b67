// Stand-in for the help desk platform's upgrade toolkit (BaseMigrationUtil): only the members this code calls.
package com.calvodex.servicedesk.updatemgr.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.mfw.ConsoleOut;
import com.adventnet.persistence.ActionInfo;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.migration.XmlChangeNotifyObject;
import com.adventnet.tools.update.UpdateManagerUtil;
import com.adventnet.tools.update.XmlData;
import com.adventnet.tools.update.installer.BrowserControl;
import com.adventnet.tools.update.installer.PatchInstallationState;
import com.adventnet.tools.update.installer.UpdateManager;
import com.zoho.toolkit.os.process.BaseProcess;
import com.zoho.update.state.StateKeeper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.JOptionPane;

import org.w3c.dom.Element;

/**
 * The product-neutral part of the upgrade steps: which product this is (conf/rebrandInfo.xml),
 * its builds (conf/buildInfo.xml, GlobalConfig BuildNumber), the lock, status and state of an
 * upgrade, the checks before a patch (a failed check leaves its reason in errorMsg) and file
 * clean-up. The product's home is server.dir (else server.home, else the working directory of the
 * update manager).
 * Checks of things this install does not have (SQL Server, APlus, Windows binaries) pass; the
 * maintenance (AMS) check asks the licence, which is never granted here, so it refuses.
 */
public class BaseMigrationUtil {
    private static final Logger LOGGER = Logger.getLogger(BaseMigrationUtil.class.getName());
    /** A build of SupportCenter is this much below the help desk build it stands on (7700 is 15100). */
    private static final int SCP_BUILD_OFFSET = 7400;

    public static String productNameStr = readXMLValue("rebrandInfo.xml", "PRODUCT", "name");
    public static boolean isMSP = productNameStr != null && productNameStr.contains("MSP");
    public static boolean isSCP = productNameStr != null && productNameStr.contains("SupportCenter");
    public static boolean isMSPOrSCP = isMSP || isSCP;
    public static boolean isSDP = !isMSPOrSCP;
    public static String errorMsg = null;
    public static String upgradeFailureHelpdocLink = "https://www.vendor.example/help/upgrade-failure.html";
    public static String backupPasswordResetHelpDocLink = "https://www.vendor.example/help/backup-password.html";
    public static String systemRequirementsAVHelpDocLink = "https://www.vendor.example/help/system-requirements.html#antivirus";

    // ---- the install and its builds ----

    protected static String serverDir() {
        return System.getProperty("server.dir", System.getProperty("server.home", System.getProperty("user.dir")));
    }

    /** The value of an attribute of the first element with the tag in a conf file of the home, or null. */
    private static String readXMLValue(String confFile, String tag, String attribute) {
        File file = new File(serverDir(), "conf" + File.separator + confFile);
        try {
            Element element = (Element) SecurityUtil.getDocumentBuilder().parse(file).getElementsByTagName(tag).item(0);
            return (element == null) ? null : element.getAttribute(attribute);
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Cannot read {0}: {1}", new Object[]{file, e.getMessage()});
            return null;
        }
    }

    /** The build of the installed files, or -1 when conf/buildInfo.xml cannot be read. */
    private static int installedBuild() {
        try {
            return Integer.parseInt(readXMLValue("buildInfo.xml", "BUILD", "number"));
        } catch (Exception e) {
            return -1;
        }
    }

    /** The GlobalConfig value, or null. */
    private static String globalConfig(String category, String parameter) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), category, Criteria.EQUAL)
                .and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), parameter, Criteria.EQUAL));
        Row row = DataAccess.get("GlobalConfig", criteria).getRow("GlobalConfig");
        return (row == null) ? null : row.getString("PARAMVALUE");
    }

    private static void setGlobalConfig(String category, String parameter, String value) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), category, Criteria.EQUAL)
                .and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), parameter, Criteria.EQUAL));
        UpdateQueryImpl update = new UpdateQueryImpl("GlobalConfig");
        update.setUpdateColumn("PARAMVALUE", value);
        update.setCriteria(criteria);
        if (DataAccess.update(update) == 0) {
            WritableDataObject dataObject = new WritableDataObject();
            Row row = new Row("GlobalConfig");
            row.set("CATEGORY", category);
            row.set("PARAMETER", parameter);
            row.set("PARAMVALUE", value);
            dataObject.addRow(row);
            DataAccess.add(dataObject);
        }
    }

    public static String getActiveDBServer() {
        Properties params = new Properties();
        try (InputStream in = new FileInputStream(new File(serverDir(), "conf" + File.separator + "database_params.conf"))) {
            params.load(in);
        } catch (IOException e) {
            LOGGER.log(Level.INFO, "No database_params.conf: {0}", e.getMessage());
        }
        String url = System.getProperty("database.url", params.getProperty("url", ""));
        return url.startsWith("jdbc:sqlserver") ? "mssql" : "postgres";
    }

    /** The help desk (SDP) build that a build of this product stands on. */
    public static int getRespectiveSDPVersion(int build) {
        return (isSCP && build > 0 && build < 10000) ? build + SCP_BUILD_OFFSET : build;
    }

    /** The MSP build that a build of this product stands on (MSP builds number as help desk builds). */
    public static int getRespectiveMSPVersion(int build) {
        return getRespectiveSDPVersion(build);
    }

    /** The build before this upgrade: GlobalConfig BuildNumber/OLD_BUILD_NO, else the state kept, else the installed build. */
    public Integer getOldBuildNumber() throws Exception {
        String old = globalConfig("BuildNumber", "OLD_BUILD_NO");
        if (old == null) {
            old = StateKeeper.getStateValue("OLD_BUILD_NO");
        }
        return (old == null) ? installedBuild() : Integer.valueOf(old);
    }

    public int getFromBuildNumber() throws Exception {
        return getOldBuildNumber();
    }

    /** The build installed before the patch, or -1 (with errorMsg) when it cannot be read. */
    public int getPrevBuildNumber() {
        int build = installedBuild();
        if (build == -1) {
            errorMsg = "The build number of this installation cannot be read from conf/buildInfo.xml.";
        }
        return build;
    }

    public int getToBuildNumer() {
        return installedBuild();
    }

    /** The update manager's version, from the "version" of its conf (conf/update-manager.conf). */
    public int getUMVersion() throws Exception {
        Properties conf = new Properties();
        try (InputStream in = new FileInputStream(new File(serverDir(), "conf" + File.separator + "update-manager.conf"))) {
            conf.load(in);
        }
        return Integer.parseInt(conf.getProperty("version").trim());
    }

    public boolean isRebrand() {
        return "true".equals(readXMLValue("rebrandInfo.xml", "REBRAND", "value"));
    }

    /** A patch of the installed build itself is a hot fix. */
    public boolean isHotfixPPM(int ppmBuildNumber) {
        return ppmBuildNumber == installedBuild();
    }

    public void printRequiredInfo(int curBuildNo) {
        LOGGER.log(Level.INFO, "Product {0} build {1}, patch build {2}, database {3}",
                new Object[]{productNameStr, installedBuild(), curBuildNo, getActiveDBServer()});
    }

    // ---- the state of an upgrade ----

    private static File lockFile() {
        return new File(serverDir(), "Patch" + File.separator + "upgrade.lock");
    }

    /** Marks the home as being upgraded (Patch/upgrade.lock). */
    public void createLockFile() throws IOException {
        lockFile().getParentFile().mkdirs();
        lockFile().createNewFile();
    }

    public void deleteLockFile() {
        lockFile().delete();
    }

    /** The server's status in ServerStatus (6 upgrading, 7 upgraded). */
    public void setServerStatus(int status) throws Exception {
        try (Connection conn = RelationalAPI.getInstance().getConnection(); Statement stmt = conn.createStatement()) {
            stmt.executeUpdate("DELETE FROM ServerStatus");
            try (PreparedStatement ps = conn.prepareStatement("INSERT INTO ServerStatus (STATUS) VALUES (?)")) {
                ps.setInt(1, status);
                ps.executeUpdate();
            }
        }
    }

    public void updateBuildNumberINGC(String category, String parameter, long build) throws Exception {
        setGlobalConfig(category, parameter, String.valueOf(build));
    }

    public void setAEBuildNoInGC(String parameter, int build) throws Exception {
        setGlobalConfig("AEBuildInfo", parameter, String.valueOf(build));
    }

    /** Keeps the installed build as OLD_BUILD_NO, once, before the patch changes it. */
    public void setOldBuildNumberInStateKeeper() {
        if (!StateKeeper.isSet("OLD_BUILD_NO")) {
            StateKeeper.set("OLD_BUILD_NO", String.valueOf(installedBuild()));
        }
    }

    /** Connects to the product database for the update manager's phase. */
    public void initializeMickeyDB(PatchInstallationState state) throws Exception {
        PersistenceInitializer.initializeDBAndPers(serverDir() + File.separator + "conf");
    }

    public void resetMickeystopDB() {
        PersistenceInitializer.stopDB();
    }

    /** Writes where the patch is (Patch/upgradeStatus.properties), for the auto-upgrade to follow. */
    public void writeToStatusFile(String ppmPath, PatchInstallationState state, int ppmBuildNo, int patchVersion, String buildType, ArrayList<String> states) throws IOException {
        Properties status = new Properties();
        status.setProperty("ppm", String.valueOf(ppmPath));
        status.setProperty("state", state.toString());
        status.setProperty("build", String.valueOf(ppmBuildNo));
        status.setProperty("patchVersion", String.valueOf(patchVersion));
        status.setProperty("buildType", buildType);
        status.setProperty("step", String.valueOf(states.indexOf(state.toString()) + 1) + "/" + states.size());
        File file = new File(serverDir(), "Patch" + File.separator + "upgradeStatus.properties");
        file.getParentFile().mkdirs();
        try (java.io.OutputStream out = Files.newOutputStream(file.toPath())) {
            status.store(out, "Upgrade status");
        }
    }

    // ---- checks before a patch ----

    /** An install of a demonstration (early-access) build takes no patch. */
    public boolean isEABuild() {
        if ("true".equals(readXMLValue("buildInfo.xml", "DEMOBUILD", "demo"))) {
            errorMsg = "This is an early-access build; it cannot be upgraded.";
            return false;
        }
        return true;
    }

    public boolean isCorrectBuildNumber() {
        if (installedBuild() <= 0) {
            errorMsg = "The build number of this installation cannot be read from conf/buildInfo.xml.";
            return false;
        }
        return true;
    }

    /** The patch is for this product: a help desk build number it can be. */
    public boolean isCorrectInstance(int curBuildNo) {
        if (productNameStr == null || getRespectiveSDPVersion(curBuildNo) < getRespectiveSDPVersion(installedBuild())) {
            errorMsg = "This patch (build " + curBuildNo + ") is not meant for this installation (build " + installedBuild() + ").";
            return false;
        }
        return true;
    }

    /** The database is of the installed build (GlobalConfig BuildNumber/NEW_BUILD_NO, when set). */
    public boolean checkBuildNumber() throws Exception {
        String dbBuild = globalConfig("BuildNumber", "NEW_BUILD_NO");
        if (dbBuild != null && Integer.parseInt(dbBuild) != installedBuild()) {
            errorMsg = "The database is of build " + dbBuild + " while the installed files are of build " + installedBuild() + ".";
            return false;
        }
        return true;
    }

    /** The patch applies to installed builds from compBuild up to curBuildNo. */
    public boolean checkBuildCompatibility(int compBuild, int curBuildNo) {
        int build = installedBuild();
        if (build < compBuild || build > curBuildNo) {
            errorMsg = "This patch applies to builds " + compBuild + " to " + curBuildNo + "; this installation is of build " + build + ".";
            return false;
        }
        return true;
    }

    /** Change tracking is a SQL Server setting; PostgreSQL has none to check. */
    public boolean validateChangeTrackerEnabled() {
        return true;
    }

    /** SQL Server 2012 or later; other databases pass. */
    public boolean checkMSSQLVersion(Connection connection) throws Exception {
        if (!"mssql".equals(getActiveDBServer())) {
            return true;
        }
        if (connection.getMetaData().getDatabaseMajorVersion() < 11) {
            errorMsg = "SQL Server 2012 or later is needed for this patch.";
            return false;
        }
        return true;
    }

    /** The annual maintenance (AMS) comes with the licence; none is granted here, so the check refuses. */
    public boolean checkAMSExpiry() {
        errorMsg = "The annual maintenance of this installation could not be verified; the patch cannot be applied.";
        showMessage(errorMsg, "showMessageDialog", "Maintenance expired");
        return false;
    }

    /** bin/scripts/UpdMgr.bat belongs to the Windows update manager; the file, where there is one, must still start it. */
    public boolean checkIfValidScriptExists() throws IOException {
        File script = new File(serverDir(), "bin" + File.separator + "scripts" + File.separator + "UpdMgr.bat");
        return !script.isFile() || new String(Files.readAllBytes(script.toPath()), StandardCharsets.UTF_8).contains("UpdateManager");
    }

    /** The APlus agent keeps its conf in conf/aplus; this install has none to check. */
    public String aplusConfigFolderValidation() {
        File aplus = new File(serverDir(), "conf" + File.separator + "aplus");
        return (aplus.exists() && !aplus.isDirectory()) ? "\n\nconf/aplus must be a folder." : null;
    }

    /** The files the patch puts into the home under the context; the .jar files among them the home lacks go to missingFiles. */
    public List<String> getFilesToBeModified(XmlData xmlData, String context, ArrayList<File> missingFiles) throws IOException {
        List<String> files = new ArrayList<>();
        File ppm = new File(xmlData.getPatchFile());
        if (!ppm.isFile()) {
            return files;
        }
        try (ZipFile zip = new ZipFile(ppm)) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                String name = entries.nextElement().getName();
                if (name.startsWith(context + "/") && !name.endsWith("/") && !name.startsWith(context + "/PreInstall/") && !name.startsWith(context + "/PostInstall/")) {
                    String file = name.substring(context.length() + 1);
                    files.add(file);
                    if (file.endsWith(".jar") && !new File(serverDir(), file).exists()) {
                        missingFiles.add(new File(serverDir(), file));
                    }
                }
            }
        }
        return files;
    }

    /** A file of the home that cannot be written is held by another process. */
    public boolean checkAndReturnForLockedFiles(List<String> files, Set<BaseProcess> processes) {
        for (String file : files) {
            File f = new File(serverDir(), file);
            if (f.exists() && !f.canWrite()) {
                processes.add(new BaseProcess(f.getPath()));
            }
        }
        return processes.isEmpty();
    }

    /** Each help desk other than the default one has its conf folder (conf/Helpdesk/dynamic_config_files/<id>). */
    public boolean hasESMDynamicConfigFolderExists() throws Exception {
        Long defaultHelpdesk = com.calvodex.mdh.MDHSettings.getInstance().getDefaultHelpdeskId();
        for (Object id : com.calvodex.mdh.MDHSettings.getInstance().getAllHelpdeskNames().keySet()) {
            File folder = new File(serverDir(), "conf" + File.separator + "Helpdesk" + File.separator + "dynamic_config_files" + File.separator + id);
            if (!id.equals(defaultHelpdesk) && !folder.isDirectory()) {
                errorMsg = "The conf folder of help desk " + id + " is missing: " + folder;
                return false;
            }
        }
        return true;
    }

    /** The backup is written without a password here, so there is none to reset. */
    public boolean checkBackupPassword(String helpUrl) {
        return true;
    }

    public boolean checkDataConsistency(String[] moduleNames) throws Exception {
        return checkDataConsistency(moduleNames, null, 0);
    }

    /**
     * The tables of the modules (SB_Applications, TableDetails) hold no row that refers to a
     * missing parent row.
     */
    public boolean checkDataConsistency(String[] moduleNames, String propertiesFile, int curBuildNo) throws Exception {
        try (Connection conn = RelationalAPI.getInstance().getConnection();
             PreparedStatement ps = conn.prepareStatement("SELECT t.TABLE_NAME FROM TableDetails t JOIN SB_Applications a ON a.APPL_ID = t.APPL_ID WHERE a.APPL_NAME = ANY (?)")) {
            ps.setArray(1, conn.createArrayOf("varchar", moduleNames));
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    TableDefinition td = MetaDataUtil.getTableDefinitionByName(rs.getString(1));
                    if (td == null) {
                        continue;
                    }
                    for (Object fk : td.getForeignKeyList()) {
                        if (orphans(conn, (ForeignKeyDefinition) fk) > 0) {
                            LOGGER.log(Level.SEVERE, "Rows of {0} refer to missing rows: {1}", new Object[]{td.getTableName(), fk});
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }

    private static int orphans(Connection conn, ForeignKeyDefinition fk) throws Exception {
        String child = RelationalAPI.checkName(fk.getSlaveTableName());
        String parent = RelationalAPI.checkName(fk.getMasterTableName());
        StringBuilder match = new StringBuilder();
        for (int i = 0; i < fk.getSlaveColumns().length; i++) {
            match.append(i == 0 ? "" : " AND ").append("p.").append(RelationalAPI.checkName(fk.getMasterColumns()[i])).append(" = c.")
                 .append(RelationalAPI.checkName(fk.getSlaveColumns()[i]));
        }
        try (Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery("SELECT COUNT(*) FROM " + child + " c WHERE c." + RelationalAPI.checkName(fk.getSlaveColumns()[0])
                     + " IS NOT NULL AND NOT EXISTS (SELECT 1 FROM " + parent + " p WHERE " + match + ")")) {
            rs.next();
            return rs.getInt(1);
        }
    }

    /** Read-committed snapshot isolation is a SQL Server setting; PostgreSQL reads committed rows anyway. */
    public boolean checkIfRCSIEnabled() {
        return true;
    }

    public boolean checkHAUpgrade() throws Exception {
        return checkHAUpgrade(upgradeFailureHelpdocLink, "HA Configuration");
    }

    /** A high-availability pair (conf/ha.conf) is upgraded as the help page says, not by this update. */
    public boolean checkHAUpgrade(String url, String tab) throws Exception {
        if (new File(serverDir(), "conf" + File.separator + "ha.conf").isFile()) {
            showMessage("High availability is configured (" + tab + "). Upgrade it as explained at " + url, "showMessageDialog", "HA");
            return false;
        }
        return true;
    }

    /** Replication is a SQL Server publication; PostgreSQL has no publication here (pg_publication). */
    public boolean checkForReplication() throws Exception {
        if ("mssql".equals(getActiveDBServer())) {
            return true;
        }
        try (Connection conn = RelationalAPI.getInstance().getConnection(); Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery("SELECT COUNT(*) FROM pg_publication")) {
            rs.next();
            if (rs.getInt(1) > 0) {
                showMessage("The database is published for replication. Remove the publication before the upgrade.", "showMessageDialog", "Replication");
                return false;
            }
            return true;
        }
    }

    /** Views created in the product's schema are kept in the state (extraViewsList); the pre-processor drops them. */
    public boolean checkTableViewExistInDB() throws Exception {
        List<String> views = new ArrayList<>();
        try (Connection conn = RelationalAPI.getInstance().getConnection(); Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery("SELECT table_name FROM information_schema.views WHERE table_schema = current_schema()")) {
            while (rs.next()) {
                views.add(rs.getString(1));
            }
        }
        StateKeeper.set("extraViewsList", String.join(",", views));
        return true;
    }

    /** Statistics objects are a SQL Server matter here. */
    public boolean checkStatisticsExistInDB() {
        return true;
    }

    /** A SQL Server instance name in the JDBC URL; PostgreSQL URLs name none. */
    public boolean checkInstanceNameInJDBCUrl() {
        return true;
    }

    /** Every table that the data dictionaries of the home (conf/(module)/data-dictionary.xml) define is in the database. */
    public boolean isSchemaConsistent(String product, String phase) throws Exception {
        List<String> missing = new ArrayList<>();
        File[] modules = new File(serverDir(), "conf").listFiles(File::isDirectory);
        for (File module : (modules == null) ? new File[0] : modules) {
            File dd = new File(module, "data-dictionary.xml");
            if (dd.isFile()) {
                org.w3c.dom.NodeList tables = SecurityUtil.getDocumentBuilder().parse(dd).getElementsByTagName("table");
                for (int i = 0; i < tables.getLength(); i++) {
                    String table = ((Element) tables.item(i)).getAttribute("name");
                    if (MetaDataUtil.getTableDefinitionByName(table) == null) {
                        missing.add(table);
                    }
                }
            }
        }
        if (!missing.isEmpty()) {
            errorMsg = "ERRORCODE:1013 Schema inconsistency (" + phase + "): tables missing: " + missing;
            showMessage(errorMsg, "showMessageDialog", product);
            return false;
        }
        return true;
    }

    public void customizeAntiVirusWarning() throws Exception {
        customizeAntiVirusWarning(productNameStr, systemRequirementsAVHelpDocLink);
    }

    public void customizeAntiVirusWarning(String productName, String url) throws Exception {
        showMessage("Exclude the " + productName + " folder from antivirus scans during the upgrade. See " + url, "showMessageDialog", "Antivirus");
    }

    // ---- dialogs ----

    /**
     * Shows the message: a dialog when the update manager has a window, else the console.
     * "showConfirmDialog" asks yes or no and answers true for yes; other kinds answer true.
     */
    public static boolean showMessage(String message, String kind, String title) {
        boolean confirm = "showConfirmDialog".equals(kind);
        if (UpdateManager.isGUI()) {
            if (confirm) {
                return JOptionPane.showConfirmDialog(UpdateManagerUtil.getParent(), message, title, JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION;
            }
            JOptionPane.showMessageDialog(UpdateManagerUtil.getParent(), message, title, JOptionPane.INFORMATION_MESSAGE);
            return true;
        }
        ConsoleOut.println("\n" + title + ": " + message);
        if (!confirm) {
            return true;
        }
        try {
            String answer = new BufferedReader(new InputStreamReader(System.in)).readLine();
            return answer != null && answer.trim().toLowerCase(Locale.ROOT).startsWith("y");
        } catch (IOException e) {
            return false;
        }
    }

    public void loadUpgradeFailureForm(int curBuildNo) {
        BrowserControl.displayURL(upgradeFailureHelpdocLink + "?build=" + curBuildNo);
    }

    // ---- schema and data steps ----

    public void dropExtraView(String views) throws Exception {
        for (String view : views.split(",")) {
            execute("DROP VIEW IF EXISTS " + RelationalAPI.checkName(view.trim()));
        }
    }

    public void dropExtraTrigger(String triggers) throws Exception {
        for (String trigger : triggers.split(",")) {
            execute("DROP TRIGGER " + RelationalAPI.checkName(trigger.trim()));
        }
    }

    public void dropExtraIndex(String indexes, String tableNames) throws Exception {
        for (String index : indexes.split(",")) {
            execute("DROP INDEX IF EXISTS " + RelationalAPI.checkName(index.trim()));
        }
    }

    private static void execute(String sql) throws Exception {
        try (Connection conn = RelationalAPI.getInstance().getConnection(); Statement stmt = conn.createStatement()) {
            stmt.executeUpdate(sql);
        }
    }

    /** Writes the rows of UpgradeHistory as a table in logs/upgradeHistory.html. */
    public void createUpgradeHistoryAsHtml() throws Exception {
        StringBuilder html = new StringBuilder("<html><body><table border=\"1\"><tr><th>Build</th><th>Patch</th></tr>\n");
        Iterator rows = DataAccess.get("UpgradeHistory", (Criteria) null).getRows("UpgradeHistory");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            html.append("<tr><td>").append(row.get("TO")).append("</td><td>")
                .append(row.get("PATCH_NUMBER")).append("</td></tr>\n");
        }
        File file = new File(serverDir(), "logs" + File.separator + "upgradeHistory.html");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), html.append("</table></body></html>\n").toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The i18n scripts the web application generates (webapp/scripts/i18n) are made again after the upgrade. */
    public void deleteI18nJsFiles() {
        File[] scripts = new File(serverDir(), "webapp" + File.separator + "scripts" + File.separator + "i18n").listFiles((dir, name) -> name.endsWith(".js"));
        if (scripts != null) {
            for (File script : scripts) {
                script.delete();
            }
        }
    }

    /** The web application's old redirect page (webapp/index.html) gives way to the start page. */
    public void redirectionFix() {
        new File(serverDir(), "webapp" + File.separator + "index.html").delete();
    }

    public void deleteLogsWebInf() {
        deleteRecursively(new File(serverDir(), "webapp" + File.separator + "WEB-INF" + File.separator + "logs"));
    }

    /** Removes what the steps left behind: the empty DTD of the data-dictionary rewrite. */
    public void cleanupFiles() {
        new File("localhost.dtd").delete();
    }

    /** On Linux the 64-bit wrapper library (64bit/lib/libwrapper.so) goes into lib when the install is 64-bit. */
    public void copyWrapperjar_64bit() throws IOException {
        File source = new File(serverDir(), "64bit" + File.separator + "lib" + File.separator + "libwrapper.so");
        if ("64".equals(getArchitecture("sdpArchitecture.xml", "SERVICEDESK_DATA")) && source.isFile()) {
            copyFile(source, new File(serverDir(), "lib" + File.separator + "libwrapper.so"));
        }
    }

    /** The Windows libraries (64bit/lib/*.dll) go into lib when the install is 64-bit. */
    public void copyDlls_x64() throws Exception {
        copyDlls_x64("sdpArchitecture.xml", "SERVICEDESK_DATA");
    }

    public void copyDlls_x64(String xmlFileName, String nodeName) throws IOException {
        File[] dlls = new File(serverDir(), "64bit" + File.separator + "lib").listFiles((dir, name) -> name.endsWith(".dll"));
        if ("64".equals(getArchitecture(xmlFileName, nodeName)) && dlls != null) {
            for (File dll : dlls) {
                copyFile(dll, new File(serverDir(), "lib" + File.separator + dll.getName()));
            }
        }
    }

    /** The recorded processor architecture (ARCHITECTURE version of the conf file), or null. */
    public String getArchitecture(String xmlFileName, String nodeName) {
        return readXMLValue(xmlFileName, "ARCHITECTURE", "version");
    }

    public void copyFile(File source, File destination) throws IOException {
        destination.getParentFile().mkdirs();
        Files.copy(source.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /** A failover pair (conf/FailOver.xml) gets the new build too: the file is stamped with it. */
    public void fosPostMigrationTask() throws IOException {
        File failOver = new File(serverDir(), "conf" + File.separator + "FailOver.xml");
        if (failOver.isFile()) {
            String xml = new String(Files.readAllBytes(failOver.toPath()), StandardCharsets.UTF_8);
            Files.write(failOver.toPath(), xml.replaceAll("build=\"\\d*\"", "build=\"" + installedBuild() + "\"").getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The login-form settings move from their GlobalConfig rows to category LoginConfig. */
    public void migrateToLoginConfig(String... parameters) throws Exception {
        for (String parameter : parameters) {
            Criteria criteria = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), parameter, Criteria.EQUAL)
                    .and(new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "LoginConfig", Criteria.NOT_EQUAL));
            Row row = DataAccess.get("GlobalConfig", criteria).getRow("GlobalConfig");
            if (row != null) {
                setGlobalConfig("LoginConfig", parameter, row.getString("PARAMVALUE"));
                DataAccess.delete(criteria);
            }
        }
    }

    /** Keeps the GlobalConfig rows of the parameters from being deleted by the conf XML's diff. */
    public void skipGlobalConfigDeletion(XmlChangeNotifyObject notifyObject, String... parameters) {
        List<ActionInfo> deletes = ((WritableDataObject) notifyObject.getXMLDiffDO()).getActionsFor("delete").get("GlobalConfig");
        if (deletes != null) {
            List<String> kept = java.util.Arrays.asList(parameters);
            deletes.removeIf(action -> kept.contains(action.getValue().getString("PARAMETER")));
        }
    }

    /** Moves the UVHValues of the column values that HandleXMLMovementEntries maps from this conf XML to another. */
    public void transferXmlWithColumn(String configFileName, XmlChangeNotifyObject notifyObject) throws Exception {
        for (Map.Entry<String, Map<String, List<String>>> entry : HandleXMLMovementEntries.xmlColumnMap.entrySet()) {
            for (Map.Entry<String, List<String>> table : entry.getValue().entrySet()) {
                List<String> patterns = new ArrayList<>();
                for (String value : table.getValue()) {
                    patterns.add(table.getKey() + ":" + value);
                }
                transfer(configFileName, entry.getKey(), patterns, notifyObject);
            }
        }
    }

    /** Moves the UVHValues of the patterns that HandleXMLMovementEntries maps from this conf XML to another. */
    public void transferXmlWithPattern(String configFileName, XmlChangeNotifyObject notifyObject) throws Exception {
        for (Map.Entry<String, List<String>> entry : HandleXMLMovementEntries.xmlPatternMap.entrySet()) {
            transfer(configFileName, entry.getKey(), entry.getValue(), notifyObject);
        }
    }

    /**
     * For a conf XML that is the source of "source:destination": its UVHValues rows of the
     * patterns now belong to the destination's ConfFile, and the diff deletes none of them.
     */
    private static void transfer(String configFileName, String files, List<String> patterns, XmlChangeNotifyObject notifyObject) throws Exception {
        String[] pair = files.split(":");
        if (!configFileName.endsWith(pair[0])) {
            return;
        }
        List<ActionInfo> deletes = ((WritableDataObject) notifyObject.getXMLDiffDO()).getActionsFor("delete").get("UVHValues");
        if (deletes != null) {
            deletes.removeIf(action -> patterns.contains(action.getValue().getString("PATTERN")));
        }
        Row source = DataAccess.get("ConfFile", new Criteria(Column.getColumn("ConfFile", "URL"), pair[0], Criteria.ENDS_WITH)).getRow("ConfFile");
        Row destination = DataAccess.get("ConfFile", new Criteria(Column.getColumn("ConfFile", "URL"), pair[1], Criteria.ENDS_WITH)).getRow("ConfFile");
        if (source != null && destination != null) {
            UpdateQueryImpl update = new UpdateQueryImpl("UVHValues");
            update.setUpdateColumn("FILEID", destination.get("FILEID"));
            update.setCriteria(new Criteria(Column.getColumn("UVHValues", "FILEID"), source.get("FILEID"), Criteria.EQUAL)
                    .and(new Criteria(Column.getColumn("UVHValues", "PATTERN"), patterns.toArray(), Criteria.IN)));
            DataAccess.update(update);
        }
    }

    /** Records a table made for a help desk (HelpdeskDynamicTables). */
    public void addDyanmicTableEntry(String moduleName, String tableName, Long helpdeskId) throws Exception {
        WritableDataObject dataObject = new WritableDataObject();
        Row row = new Row("HelpdeskDynamicTables");
        row.set("HELPDESKID", helpdeskId);
        row.set("MODULENAME", moduleName);
        row.set("TABLENAME", tableName);
        dataObject.addRow(row);
        DataAccess.add(dataObject);
    }

    public void deleteDynamicTableEntry(String tableName, Long helpdeskId) throws Exception {
        DataAccess.delete(new Criteria(Column.getColumn("HelpdeskDynamicTables", "TABLENAME"), tableName, Criteria.EQUAL)
                .and(new Criteria(Column.getColumn("HelpdeskDynamicTables", "HELPDESKID"), helpdeskId, Criteria.EQUAL)));
    }

    /**
     * Changes the first occurrence (or every one) of each old text in the file to the new text;
     * skipIfPresent leaves a text alone when its new text is already there.
     */
    public void modifyScriptFile(String path, String[] oldTexts, String[] newTexts, boolean skipIfPresent, boolean replaceAll) throws IOException {
        File file = new File(path);
        if (!file.isFile()) {
            LOGGER.log(Level.INFO, "No {0} to change", path);
            return;
        }
        String content = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        for (int i = 0; i < oldTexts.length; i++) {
            if (skipIfPresent && content.contains(newTexts[i])) {
                continue;
            }
            content = replaceAll ? content.replace(oldTexts[i], newTexts[i])
                    : content.replaceFirst(java.util.regex.Pattern.quote(oldTexts[i]), java.util.regex.Matcher.quoteReplacement(newTexts[i]));
        }
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    /** Rewrites each line of the file through the transformer; true only when the file changed. */
    public boolean updateEntryinFile(Path path, Function<String, String> transformer) throws IOException {
        if (!Files.isRegularFile(path)) {
            return false;
        }
        List<String> lines = Files.readAllLines(path, StandardCharsets.UTF_8);
        List<String> changed = new ArrayList<>();
        for (String line : lines) {
            changed.add(transformer.apply(line));
        }
        if (changed.equals(lines)) {
            return false;
        }
        Files.write(path, changed, StandardCharsets.UTF_8);
        return true;
    }

    // ---- files no longer used ----

    public void getUnusedPreFileList(List<String> files) throws IOException {
        deleteUnusedFiles(files);
    }

    public void deleteUnusedPostFileList(List<String> files) throws IOException {
        deleteUnusedFiles(files);
    }

    /** Deletes the files, given under the folder of the home. */
    public void deleteUnusedPostFileList(String folder, List<String> files) throws IOException {
        List<String> paths = new ArrayList<>();
        for (String file : files) {
            paths.add(folder + File.separator + file);
        }
        deleteUnusedFiles(paths);
    }

    /** Deletes the files and folders, each given by its path or under the home. */
    public void deleteUnusedFiles(List<String> files) throws IOException {
        for (String name : files) {
            File file = new File(name).isAbsolute() ? new File(name) : new File(serverDir(), name);
            deleteRecursively(file);
        }
    }

    private static void deleteRecursively(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        file.delete();
    }

    // ---- steps a product's util overrides ----

    public void completePendingDataModel() throws Exception {
    }

    public void deleteSolutionToRequestListViewMickyClientEntries() throws Exception {
    }

    public void reIndexSolutions() throws Exception {
    }

    public void removeOrphanReferences() throws Exception {
    }
}

package com.calvodex.servicedesk.updatemgr.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.MailUtilities;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.setup.util.CalendarScheduler;
import com.calvodex.servicedesk.utils.CommonUtil;
import com.zoho.framework.utils.crypto.CryptoUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class CommonMigrationUtil extends BaseMigrationUtil {

    private static Logger logger = Logger.getLogger(CommonMigrationUtil.class.getName());
    public static String error = null;
    public static String buildNumberStr = null;

    /**
     * Returns true only when the Update Manager version is above 2052. It also returns true when
     * the version cannot be read, so a read failure never blocks the upgrade.
     */
    public boolean checkUMVersion() {
        try {
            int umVersion = getUMVersion();
            if (umVersion > 2052) {
                return true;
            }
            String message = "Update Manager version has been updated. Kindly re-invoke the upgrade.";
            showMessage(message, "showMessageDialog", "Alert");
            return false;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error while checking UM version", e);
            return true;
        }
    }

    /**
     * The start script is looked for under user.dir/bin: run.bat on Windows, run.sh everywhere
     * else.
     */
    public boolean checkRunFileExists() throws Exception {
        String osName = System.getProperty("os.name").trim().toLowerCase(Locale.ENGLISH);
        String fileName = "run.bat";
        if (osName.indexOf("windows") == -1) {
            fileName = "run.sh";
        }

        String userDir = System.getProperty("user.dir");
        if (!new File(userDir + File.separator + "bin" + File.separator + fileName).exists()) {
            String message = "The file " + fileName + " is missing. Please contact support for further assistance.";
            showMessage(message, "showMessageDialog", "Error");
            return false;
        }
        return true;
    }

    /**
     * Parses the file and hands the transformer either every descendant element named
     * searchElement, or, when searchElement is null, the root's direct child nodes (text nodes
     * included). A missing file throws FileNotFoundException, and parse errors are logged and
     * rethrown.
     */
    public HashMap<String, String> readXMLFile(String filePath, String searchElement, Function<NodeList, HashMap<String, String>>transformer) throws Exception {   
        logger.log(Level.INFO, "Reading file :: " + filePath + " for searchElement ::"+searchElement);
        File file = new File(filePath);
        if (!file.exists()) {
            logger.log(Level.SEVERE, "File does not exist: {0}", filePath);
            throw new FileNotFoundException("File not found: " + filePath);
        }

        try (InputStream is = Files.newInputStream(file.toPath())) {
            DocumentBuilder docBuilder = SecurityUtil.getDocumentBuilder();
            Document document = docBuilder.parse(is);
            Element rootElement = document.getDocumentElement();
            NodeList nodesList;
            if (searchElement != null) {
                nodesList = rootElement.getElementsByTagName(searchElement);
            } else {
                nodesList = rootElement.getChildNodes();
            }
            logger.log(Level.INFO, "Going to apply transformer on nodesList of length: "+nodesList.getLength());
            return transformer.apply(nodesList);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred when reading " + filePath + " file ", e);
            throw e;
        }
    }

    private void convertPKCSKeystoretoJKS(String keystoreFile, char[] password, boolean throwFileNotFound) throws Exception {
        logger.log(Level.INFO, "Converting PKCS12 keystore to JKS format explicitly for file: {0}", keystoreFile);
        Path filePath = Paths.get(System.getProperty("server.dir") + File.separator + keystoreFile);
        if (!Files.exists(filePath)) {
            logger.log(Level.SEVERE, "Keystore file does not exist: {0}", filePath);
            if(throwFileNotFound){
                throw new FileNotFoundException("Keystore file not found: " + filePath);
            }
            logger.log(Level.INFO, "Proceeding to return without exeption");
            return;
        }
        KeyStore pkcs12Keystore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(filePath)) {
            pkcs12Keystore.load(in, password);
        }

        KeyStore jksKeyStore = KeyStore.getInstance("JKS");
        // Loading with a null stream creates an empty keystore to receive the copied entries.
        jksKeyStore.load(null, password); // Initialize an empty keystore

        // Copy entries
        Enumeration<String> aliases = pkcs12Keystore.aliases();
        while (aliases.hasMoreElements()) {
            String alias = aliases.nextElement();
            // The keystore password is also used as the password of every key entry, both when
            // reading from PKCS12 and when writing to JKS.
            Key key = pkcs12Keystore.getKey(alias, password);
            Certificate[] chain = pkcs12Keystore.getCertificateChain(alias);

            if (key instanceof PrivateKey) {
                jksKeyStore.setKeyEntry(alias, key, password, chain);
            } else {
                jksKeyStore.setCertificateEntry(alias, chain[0]);
            }
        }

        // Write the converted keystore to a temporary file
        Path tempPath = filePath.resolveSibling(filePath.getFileName().toString() + ".tmp");
        // The JKS store is written to a sibling .tmp file and only then moved over the original,
        // so a failure while storing leaves the original PKCS12 keystore untouched.
        try (OutputStream out = Files.newOutputStream(tempPath, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING)) {
            jksKeyStore.store(out, password);
        }
        logger.log(Level.INFO, "Keystore conversion completed successfully. Temporary file created at: {0}", tempPath);

        // Replace the original keystore file with the converted JKS file
        Files.move(tempPath, filePath, StandardCopyOption.REPLACE_EXISTING);
        logger.log(Level.INFO, "Original keystore file replaced with JKS format at: {0}", filePath);
    }

    /**
     * On Linux, switches keystore.type in the bundled java.security file from pkcs12 to jks
     * and, outside FIPS mode, converts the server keystore to JKS format.
     * @throws Exception
     */
    public void handleDefaultKeystoreTypeForLinux()throws Exception{
        String osName = System.getProperty("os.name");
        if (osName != null && osName.toLowerCase(Locale.ENGLISH).contains("linux")) {
            boolean isFIPS = Boolean.parseBoolean(PersistenceInitializer.getConfigurationValue("fips.file.changes.configured"));
            logger.log(Level.INFO, "handleDefaultKeystoreTypeForLinux :: Starting to update keystore.type in java.security file for Linux, isFIPS :: "+isFIPS);
            String jreSecDir = System.getProperty("server.dir") + File.separator + "jre" + File.separator + "conf" + File.separator + "security";
            Path filePath = Paths.get(jreSecDir + File.separator + "java.security");
            Function<String, String> transformer = line -> {
                String trimmed = line.trim();
                // Only uncommented lines that start with exactly "keystore.type="
                // (case-insensitive, no space before '=') are examined. A matching pkcs12 line is
                // replaced whole, so any leading indentation is dropped. Every other line is
                // returned unchanged.
                if (!trimmed.startsWith("#") && trimmed.regionMatches(true, 0, "keystore.type=", 0, 14)){
                    String[] parts = trimmed.split("=", 2);
                    if (parts.length == 2 && parts[0].trim().equalsIgnoreCase("keystore.type") && parts[1].trim().equalsIgnoreCase("pkcs12")){
                        return "keystore.type=jks";
                    }
                    return line;
                }
                return line;
            };
            // Keystore conversion only runs when this call actually changed java.security. Once
            // keystore.type already reads jks, a later run returns here and never converts the
            // keystore again, which keeps the step from running twice.
            boolean modified = updateEntryinFile(filePath, transformer);
            if(!modified){
                logger.log(Level.INFO, "handleDefaultKeystoreTypeForLinux :: No changes made to java.security file, keystore.type is already set to jks or not present.");
                return;
            }else{
                logger.log(Level.INFO, "handleDefaultKeystoreTypeForLinux :: Successfully updated keystore.type in java.security file to jks");
                if(isFIPS){
                    logger.log(Level.INFO, "Skipping the keystore convertion for fips mode.");
                    return;
                }
                String serverXmlPath = System.getProperty("server.dir") + File.separator + "conf" + File.separator + "server.xml";
                // Only the first Connector with scheme "https" is used. Its keystorePass is stored
                // decrypted, so the map holds the plain password for the conversion step. With no
                // https connector, only isHttps=false is returned.
                Function<NodeList, HashMap<String, String>> xmlTransformer = nodes->{
                    HashMap<String,String> retMap = new HashMap<>();
                    for (int i = 0; i < nodes.getLength(); i++) {
                        Element connectorElement = (Element) nodes.item(i);
                        if ("https".equals(connectorElement.getAttribute("scheme"))) {
                            retMap.put("isHttps","true");
                            retMap.put("keystoreFile",connectorElement.getAttribute("keystoreFile"));
                            retMap.put("keystorePass",CryptoUtil.decrypt(connectorElement.getAttribute("keystorePass")));
                            retMap.put("keystoreType",connectorElement.getAttribute("keystoreType"));
                            return retMap;
                        }
                    }
                    retMap.put("isHttps","false");
                    return retMap;
                };
                HashMap<String,String> serverXmlMap = readXMLFile(serverXmlPath, "Connector", xmlTransformer);
                // A configured https connector whose keystoreType is not pkcs12 has its own
                // keystore converted, and a missing file there is an error. Otherwise the default
                // conf/sdp.keystore is converted with its fixed password, and a missing file is
                // only logged.
                if("true".equals(serverXmlMap.get("isHttps")) && !"pkcs12".equalsIgnoreCase(serverXmlMap.get("keystoreType"))){
                    convertPKCSKeystoretoJKS(serverXmlMap.get("keystoreFile"), serverXmlMap.get("keystorePass").toCharArray(), true);
                }else{
                    logger.log(Level.INFO, "Converting default sdp.keystore to JKS format");
                    convertPKCSKeystoretoJKS("conf/sdp.keystore", "sdpsecured".toCharArray(), false);
                }
            }
        }
    }

    public void addUpdateCommon_ParamsFile(String param, String value) throws Exception {
        String serverHome = System.getProperty("user.dir");
        String filedir = serverHome + File.separator + "zreports" + File.separator + "uploadtool" + File.separator + "conf" + File.separator + "common_params.conf";
        // Nothing is done when common_params.conf does not exist.
        if (new File(filedir).exists()) {
            String updateLine = param+"="+value;
            String content = null;
            BufferedReader bfr = null;
            boolean isUpdate = false;
            try {
                String line = null;
                bfr = new BufferedReader(new FileReader(filedir));
                while ((line = bfr.readLine()) != null) {
                    if (line.equalsIgnoreCase(updateLine)) {
                        return;
                    }
                    // Any line that merely contains param as a substring is replaced, and the
                    // final content puts updateLine in its place. An exact, case-insensitive match
                    // of the whole line ends the method without rewriting the file.
                    if (line.contains(param)) {
                        line = updateLine;
                        isUpdate = true;
                    }
                    if (content == null) {
                        content = line + "\n";
                    } else {
                        content = content + line + "\n";
                    }
                }
                // When no line mentioned param, the new entry is appended at the end. The file is
                // rewritten with "\n" line endings either way.
                if (!isUpdate) {
                    if (content == null) {
                        content = updateLine + "\n";
                    } else {
                        content = content + updateLine + "\n";
                    }
                }
            } catch (Exception e) {
                logger.log(Level.INFO, "Exception in reading the content from the common_params.conf" + e.getMessage());
            } finally {
                if (bfr != null) {
                    bfr.close();
                }
            }
            FileWriter fw = null;
            try {
                fw = new FileWriter(filedir);
                fw.write(content);
            } catch (Exception e) {
                throw new Exception("Exception in writing the common_params.conf" + e.getMessage());
            } finally {
                if (fw != null) {
                    fw.close();
                }
            }
        }
    }

    public void updateParamsInZohoReportConfiguration(String category, String paramName, String paramValue) throws DataAccessException {
        UpdateQuery query = new UpdateQueryImpl("ZohoReportsConfiguration");
        query.setUpdateColumn("PARAM_VALUE", paramValue);
        Criteria c = new Criteria(new Column("ZohoReportsConfiguration", "PARAM_NAME"), paramName, QueryConstants.EQUAL);
        // Every row matching both the parameter name and the category gets the new value.
        c = c.and(new Criteria(new Column("ZohoReportsConfiguration", "CATEGORY"), category, 2));
        query.setCriteria(c);

        DataAccess.update(query);
    }

    public void checkAndAddEmailDebuggingSchedule() throws Exception {
        logger.log(Level.INFO,"Inside checkAndAddEmailDebuggingSchedule");
        try {
            SelectQuery subQuery = new SelectQueryImpl(Table.getTable("CommonMailProperties"));
            subQuery.addSelectColumn(Column.getColumn("CommonMailProperties", "PROPID"));
            subQuery.addSelectColumn(Column.getColumn("CommonMailProperties", "MAILDEBUG"));
            subQuery.addSelectColumn(Column.getColumn("CommonMailProperties", "HELPDESKID"));
            DataObject commonMailPropertiesDO = DataAccess.get(subQuery);

            // One schedule is added for each CommonMailProperties row that has mail debugging on,
            // named after that row's helpdesk.
            for (Iterator<Row> iterator = commonMailPropertiesDO.getRows("CommonMailProperties"); iterator.hasNext();) {
                Row row = iterator.next();
                if (row.getBoolean("MAILDEBUG")) {
                    // The schedule is set for two days from now at the current time of day, for
                    // example 10:30 on the 5th becomes 10:30 on the 7th. Month uses
                    // Calendar.MONTH, which is zero-based, so January is 0.
                    Calendar cal = Calendar.getInstance();
                    cal.add(Calendar.DATE, 2);
                    Integer hour = new Integer(cal.get(Calendar.HOUR_OF_DAY));
                    Integer minute = new Integer(cal.get(Calendar.MINUTE));
                    Long helpdeskID = row.getLong("HELPDESKID");
                    Properties prop = new Properties();
                    prop.setProperty("scheduleName", MailUtilities.getInstance().getEmailDebugScheduleName(helpdeskID));
                    prop.setProperty("workflowName", "EmailDebugScheduleTemplate");
                    prop.setProperty("scheduleType", "Once");
                    prop.setProperty("timeOfDay", CalendarScheduler.getConvertedTime(hour, minute));
                    prop.setProperty("dateOfMonth", "" + cal.get(Calendar.DATE));
                    prop.setProperty("monthOfYear", "" + cal.get(Calendar.MONTH));
                    prop.setProperty("yearOfDecade", "" + cal.get(Calendar.YEAR));
                    CalendarScheduler scheduler = new CalendarScheduler();
                    scheduler.addSchedule(prop);
                }
            }

        } catch (Exception e) {
            // The original exception is not attached here, so only this message reaches the
            // caller.
            throw new Exception("Exception occurred while checking and adding the email debugging schedule");
        }
    }

    /**
     * Returns the first UpgradeHistory row whose TO equals the given build. Returns null when
     * there is no such row or the query fails.
     */
    public Row getUpgradeRow(Long upgradedVersionNumber){
        Row upgradeRow = null;
        try{
                SelectQuery query = new SelectQueryImpl(Table.getTable("UpgradeHistory"));
                query.addSelectColumn(Column.getColumn("UpgradeHistory", "*"));
                query.setCriteria(new Criteria(Column.getColumn("UpgradeHistory", "TO"), upgradedVersionNumber, QueryConstants.EQUAL));

                DataObject dataObject = DataAccess.get(query);
                if (dataObject != null && !dataObject.isEmpty()){
                        upgradeRow = dataObject.getFirstRow("UpgradeHistory");
                }
        }catch(Exception e){
            logger.log(Level.WARNING, "Exception while getting upgrade row", e);
        }
        return upgradeRow;
    }

    public void updateAssetCMMigrationTaskIfFailed() {
        try {
            DataObject globalConfigDObj = DataAccess.get("GlobalConfig", new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "AssetCMMigrationStatus", QueryConstants.EQUAL));
            if (globalConfigDObj != null && globalConfigDObj.containsTable("GlobalConfig") && !globalConfigDObj.isEmpty()) {
                Row globalConfigRow = globalConfigDObj.getRow("GlobalConfig");
                String paramValue = globalConfigRow.getString("PARAMVALUE");
                // Only a Failed status is moved back to Created, and every other value is left
                // alone. getRow takes the first matching row.
                if (paramValue != null && "Failed".equalsIgnoreCase(paramValue)) {
                    globalConfigRow.set("PARAMVALUE", "Created");
                    globalConfigDObj.updateRow(globalConfigRow);
                    DataAccess.update(globalConfigDObj);
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred while updating the Asset CM Migration Task status", e);
            e.printStackTrace();
        }
    }

    public void upgradeMigrateAuditHistoryTaskStatus() {

        try {

            //Resets AuditHistoryMigrationTaskStatus
            DataObject globalConfigDObj = DataAccess.get("GlobalConfig", new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "AuditHistoryMigrationTaskStatus", QueryConstants.EQUAL));
            if (globalConfigDObj != null && globalConfigDObj.containsTable("GlobalConfig") && !globalConfigDObj.isEmpty()) {
                Row globalConfigRow = globalConfigDObj.getRow("GlobalConfig");
                String paramValue = globalConfigRow.getString("PARAMVALUE");
                // Any status other than Initiated, Created or Not Required, including an
                // unexpected value, is reset to Restart. A null value is left as is.
                if (paramValue != null && (!"Initiated".equalsIgnoreCase(paramValue) && !"Created".equalsIgnoreCase(paramValue) && !"Not Required".equalsIgnoreCase(paramValue))) {
                    globalConfigRow.set("PARAMVALUE", "Restart");
                    globalConfigDObj.updateRow(globalConfigRow);
                    DataAccess.update(globalConfigDObj);
                }
            }

            //Reset if IS_ASSET_SCHEDULE_FAILED  to False
            UpdateQuery uq = new UpdateQueryImpl("AuditHistory");
            uq.setUpdateColumn("IS_ASSET_SCHEDULE_FAILED", false);
            uq.setCriteria(new Criteria(Column.getColumn("AuditHistory", "IS_ASSET_SCHEDULE_FAILED"), true, QueryConstants.EQUAL));
            DataAccess.update(uq);

            //Reset if IS_AUDIT_FAILED to False
            uq = new UpdateQueryImpl("AssetMigration");
            uq.setUpdateColumn("IS_AUDIT_FAILED", false);
            // Limited to HELPDESKID 1.
            uq.setCriteria(new Criteria(Column.getColumn("AssetMigration", "IS_AUDIT_FAILED"), true, QueryConstants.EQUAL).and(
                    new Criteria(Column.getColumn("AssetMigration", "HELPDESKID"), 1L, QueryConstants.EQUAL))
            );
            DataAccess.update(uq);

            //Reset audit migration to False
            uq = new UpdateQueryImpl("AssetMigration");
            uq.addJoin(new Join("AssetMigration", "AuditHistory", new String[]{"RESOURCEID"}, new String[]{"WORKSTATIONID"}, Join.INNER_JOIN));
            uq.setUpdateColumn("IS_AUDIT_MIGRATED", false);
            // This runs after the update above has cleared IS_ASSET_SCHEDULE_FAILED. Rows that had
            // just failed therefore also match false here, and their assets are marked not
            // migrated too.
            uq.setCriteria(new Criteria(Column.getColumn("AuditHistory", "IS_ASSET_SCHEDULE_FAILED"), false, QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn("AuditHistory", "IS_ASSET_SCHEDULE_COMPLETED"), false, QueryConstants.EQUAL))
                    .and(new Criteria(Column.getColumn("AssetMigration", "HELPDESKID"), 1L, QueryConstants.EQUAL))
            );
            DataAccess.update(uq);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred while updating the Migrate Audit History Migration Task status", e);
            e.printStackTrace();
        }
    }


    public void handleOauthLoginCustomizationChanges(){
        String rootPath = SDDataManager.getInstance().getRootDir()+"custom"+File.separator+"login"+File.separator;
        File customHtmlFile = new File(rootPath+"custom.html");
        if(customHtmlFile.exists()){
            try{
                // The unmodified custom.html is copied aside before it is rewritten.
                Files.copy(customHtmlFile.toPath(),new File(rootPath+"custom_oauth_div_changes.html").toPath(),StandardCopyOption.REPLACE_EXISTING);
                logger.log(Level.INFO, "handleOauthLoginCustomizationChanges: copied custom.html to custom_oauth_div_changes.html");
                String data = new String(Files.readAllBytes(customHtmlFile.toPath()), StandardCharsets.UTF_8);
                logger.log(Level.INFO, "handleOauthLoginCustomizationChanges: read data from custom.html");
                // Every occurrence of the saml_div placeholder gets an oauth_div line after it.
                // Running this again on an already-changed file adds the line a second time, and
                // it also overwrites the backup copy made above.
                data = data.replace("{{saml_div}}", "{{saml_div}}\n{{oauth_div}}");
                CommonUtil.getInstance().writeFile(rootPath+"custom.html", data, rootPath);
                logger.log(Level.INFO, "handleOauthLoginCustomizationChanges: new custom.html file has been written");
            }catch(Exception e){
                logger.log(Level.SEVERE, "handleOauthLoginCustomizationChanges: Exception occurred!", e);
            }
        }else{
            logger.log(Level.INFO, "handleOauthLoginCustomizationChanges: custom.html did not exist!");
        }
    }

    public void handleSoftwarePersonalizationDrop() throws Exception{
        try {
            logger.log(Level.INFO, "Invoking software personalization drop");
            DeleteQuery deleteQuery = new DeleteQueryImpl("UserPersonalize");
            // Removes software personalization entries: keys matched by comparator 10 against
            // "softwares_", plus the exact key "softwares". Failures are logged and rethrown.
            Criteria criteria = new Criteria(new Column("UserPersonalize", "PERSONALIZEKEY"), "softwares_", 10);
            criteria = criteria.or(new Criteria(new Column("UserPersonalize", "PERSONALIZEKEY"), "softwares", QueryConstants.EQUAL));
            deleteQuery.setCriteria(criteria);
            DataAccess.delete(deleteQuery);
            logger.log(Level.INFO, "Software personalization has been dropped successfully");
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred while deleting software personalization entries", e);
            throw e;
        }
    }

    public void breakageIssueFixes() {
        try {
            logger.log(Level.INFO, "Breakage issue fixes Started");

            // Fixes apply only when an upgrade to build 15100 (SDP) or 7700 exists, and its patch
            // number is 0 to 5 (SDP) or 0 to 4. For example, SDP at patch 5 gets the fixes, but
            // patch 6 does not.
            Long upgradeBuildNumber = isSDP ? 15100L : 7700L;

            int allowedPatchNumber = isSDP ? 5 : 4;

            Row upgradeRow = getUpgradeRow(upgradeBuildNumber);
            if (upgradeRow == null) {
                return;
            }

            String patchNumber = null;
            // A missing PATCH_NUMBER counts as patch 0. A non-numeric value throws in parseInt and
            // is caught and logged below.
            if (upgradeRow.get("PATCH_NUMBER") != null) {
                patchNumber = upgradeRow.getString("PATCH_NUMBER");
            } else {
                patchNumber = "0";
            }
            int patchNum = Integer.parseInt(patchNumber);
            if (patchNum >= 0 && patchNum <= allowedPatchNumber) {
                addingIndexToAuditHistoryColumns();
                sectionHandlingForITandNonITProductTypes();

            }

            logger.log(Level.INFO, "Breakage issue fixes Completed");

        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception while breakage issue fixes for 7730", e);
            e.printStackTrace();
        }
    }

}

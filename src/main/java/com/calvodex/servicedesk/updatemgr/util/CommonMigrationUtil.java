/*
 * Runs individual product-upgrade migration steps on top of BaseMigrationUtil, using its isSDP and
 * isSCP flags, its showMessage dialogs and its file helpers updateEntryinFile and
 * modifyScriptFile. File steps check the update manager and start scripts, switch java.security to
 * jks, convert keystores from PKCS12 to JKS, and edit common_params.conf, the custom login page,
 * run scripts and wrapper.conf. Database steps go through DataAccess and DataAccessUtil to reset
 * task states, delete stale rows, widen additional-field columns, advance sequence batch ends,
 * rework layouts and sections of migrated product types, clone sync rules, build discovery rules
 * and rewrite stored report queries. Several steps run only when getUpgradeRow finds an
 * UpgradeHistory record for build 15100 or 7700, and some also require a given patch number.
 * Methods that work per helpdesk set MDHThreadLocal and restore the previous id in a finally
 * block.
 */
package com.calvodex.servicedesk.updatemgr.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.AlterTableQueryImpl;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.InsertQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.persistence.ActionInfo;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.migration.XmlChangeNotifyObject;
import com.adventnet.servicedesk.common.MailUtilities;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.setup.util.CalendarScheduler;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.utils.CommonUtil;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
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
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilder;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class CommonMigrationUtil extends BaseMigrationUtil {

    private static Logger logger = Logger.getLogger(CommonMigrationUtil.class.getName());
    public static String error = null;
    public static String buildNumberStr = null;

    /**
     * Gates the upgrade on the update manager version. getUMVersion, inherited from
     * BaseMigrationUtil, must report more than 2052 for a true result, so 2053 passes and 2052
     * does not. On a lower or equal version the user sees an alert asking to re-invoke the
     * upgrade, and the caller gets false. If reading the version throws, the error is logged and
     * true is returned, so a failed lookup never blocks the upgrade.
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
     * Checks that the start script for the current platform exists under user.dir/bin: run.bat
     * when the lower-cased os.name contains "windows", run.sh on every other platform. A missing
     * script shows an error dialog through showMessage and returns false. Nothing is created or
     * repaired here; the caller decides whether to stop.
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
     * Parses filePath with the DocumentBuilder from SecurityUtil and passes the selected node list
     * to the caller's transformer, returning whatever map the transformer builds. A missing file
     * raises FileNotFoundException before any parsing. The file is opened through NIO and closed
     * by try-with-resources on every path, including when the transformer throws.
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
            // A null searchElement gives the transformer only the root's direct children, which
            // can include text and comment nodes as well as elements. A tag name instead matches
            // elements at any depth below the root, so a transformer that casts every item to
            // Element is only correct when a tag name is given.
            if (searchElement != null) {
                nodesList = rootElement.getElementsByTagName(searchElement);
            } else {
                nodesList = rootElement.getChildNodes();
            }
            logger.log(Level.INFO, "Going to apply transformer on nodesList of length: "+nodesList.getLength());
            // The map is returned untouched. Its keys are an agreement between the caller and its
            // own transformer, as with the isHttps map built in handleDefaultKeystoreTypeForLinux.
            return transformer.apply(nodesList);
        } catch (Exception e) {
            // Parse errors and transformer exceptions both end up here. They are logged with the
            // file path and rethrown unchanged, after try-with-resources has already closed the
            // stream.
            logger.log(Level.SEVERE, "Exception occurred when reading " + filePath + " file ", e);
            throw e;
        }
    }

    /**
     * Rewrites a PKCS12 keystore in place as a JKS keystore holding the same aliases. The same
     * password opens the source store, unlocks each key, protects each key in the new store, and
     * protects the new store itself, so readers of the file keep using one secret.
     * throwFileNotFound chooses between failing and returning quietly when the file is absent. Any
     * exception leaves the original file as it was, because the original is only replaced after
     * the new store is fully written.
     */
    private void convertPKCSKeystoretoJKS(String keystoreFile, char[] password, boolean throwFileNotFound) throws Exception {
        logger.log(Level.INFO, "Converting PKCS12 keystore to JKS format explicitly for file: {0}", keystoreFile);
        // keystoreFile is always joined to server.dir. Both a path taken from server.xml and the
        // default conf/sdp.keystore are therefore treated as relative to the server directory, and
        // any separators inside the given string are kept as written.
        Path filePath = Paths.get(System.getProperty("server.dir") + File.separator + keystoreFile);
        if (!Files.exists(filePath)) {
            logger.log(Level.SEVERE, "Keystore file does not exist: {0}", filePath);
            // true makes a missing file an error for the caller. false logs the absence and
            // returns without writing anything.
            if(throwFileNotFound){
                throw new FileNotFoundException("Keystore file not found: " + filePath);
            }
            logger.log(Level.INFO, "Proceeding to return without exeption");
            return;
        }
        KeyStore pkcs12Keystore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(filePath)) {
            // A file that is not PKCS12, or a password that does not open it, makes load throw
            // here. The method then exits before any output file exists.
            pkcs12Keystore.load(in, password);
        }

        KeyStore jksKeyStore = KeyStore.getInstance("JKS");
        jksKeyStore.load(null, password); // Initialize an empty keystore

        // Copy entries
        Enumeration<String> aliases = pkcs12Keystore.aliases();
        while (aliases.hasMoreElements()) {
            String alias = aliases.nextElement();
            // getKey returns null for an alias that holds only a certificate, which sends that
            // alias to the else branch. A key protected by a different password than the store's
            // makes getKey throw and aborts the whole conversion with the original file untouched.
            Key key = pkcs12Keystore.getKey(alias, password);
            Certificate[] chain = pkcs12Keystore.getCertificateChain(alias);

            // Only private keys are copied as key entries, together with their certificate chain.
            // Any other key type also falls to the certificate branch and survives only if the
            // alias has a certificate; otherwise it is dropped with a warning.
            if (key instanceof PrivateKey) {
                jksKeyStore.setKeyEntry(alias, key, password, chain);
            } else {
                Certificate cert = pkcs12Keystore.getCertificate(alias);
                if (cert != null) {
                    jksKeyStore.setCertificateEntry(alias, cert);
                } else {
                    logger.log(Level.WARNING, "Skipping keystore entry without certificate: {0}", alias);
                }
            }
        }

        // Write the converted keystore to a temporary file
        Path tempPath = filePath.resolveSibling(filePath.getFileName().toString() + ".tmp");
        // CREATE with TRUNCATE_EXISTING overwrites a .tmp file left by an earlier failed run
        // instead of appending to it.
        try (OutputStream out = Files.newOutputStream(tempPath, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING)) {
            jksKeyStore.store(out, password);
        }
        // The converted store is complete on disk at this point. Only then does the move below
        // replace the original with REPLACE_EXISTING, so a failure while building or storing
        // leaves the original keystore in place and, at worst, a stray .tmp sibling.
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
        // The file edited is server.dir/jre/conf/security/java.security.
        // fips.file.changes.configured goes through Boolean.parseBoolean, so a missing value or
        // any value other than "true" counts as non-FIPS. Nothing happens when os.name is absent
        // or lacks "linux". The keystore is converted only in a run that actually changes
        // java.security; once the file reads jks, a later run stops at the no-change branch and
        // leaves the keystore alone.
        String osName = System.getProperty("os.name");
        if (osName != null && osName.toLowerCase(Locale.ENGLISH).contains("linux")) {
            boolean isFIPS = Boolean.parseBoolean(PersistenceInitializer.getConfigurationValue("fips.file.changes.configured"));
            logger.log(Level.INFO, "handleDefaultKeystoreTypeForLinux :: Starting to update keystore.type in java.security file for Linux, isFIPS :: "+isFIPS);
            String jreSecDir = System.getProperty("server.dir") + File.separator + "jre" + File.separator + "conf" + File.separator + "security";
            Path filePath = Paths.get(jreSecDir + File.separator + "java.security");
            // Rewrites one line at a time. A line is considered only if, after trimming, it is not
            // a comment and starts with "keystore.type=" in any case. A matching line is replaced
            // by the bare "keystore.type=jks", which drops any leading indentation. Every other
            // line, including "keystore.type = pkcs12" with a space before the equals sign, is
            // returned unchanged with its whitespace.
            Function<String, String> transformer = line -> {
                String trimmed = line.trim();
                if (!trimmed.startsWith("#") && trimmed.regionMatches(true, 0, "keystore.type=", 0, 14)){
                    String[] parts = trimmed.split("=", 2);
                    // split with limit 2 keeps any further equals signs inside the value. The
                    // value must equal pkcs12 ignoring case and surrounding spaces, so
                    // "keystore.type=PKCS12 " is rewritten, while "keystore.type=jks" and
                    // "keystore.type=pkcs11" are left as they are.
                    if (parts.length == 2 && parts[0].trim().equalsIgnoreCase("keystore.type") && parts[1].trim().equalsIgnoreCase("pkcs12")){
                        return "keystore.type=jks";
                    }
                    return line;
                }
                return line;
            };
            // updateEntryinFile, inherited, applies the transformer to the file, and its boolean
            // result is taken as whether anything changed. A false result ends the method, so the
            // keystore conversion below depends on this edit having happened in the same run.
            boolean modified = updateEntryinFile(filePath, transformer);
            if(!modified){
                logger.log(Level.INFO, "handleDefaultKeystoreTypeForLinux :: No changes made to java.security file, keystore.type is already set to jks or not present.");
                return;
            }else{
                logger.log(Level.INFO, "handleDefaultKeystoreTypeForLinux :: Successfully updated keystore.type in java.security file to jks");
                // In FIPS mode only java.security is edited; no keystore file is touched.
                if(isFIPS){
                    logger.log(Level.INFO, "Skipping the keystore convertion for fips mode.");
                    return;
                }
                String serverXmlPath = System.getProperty("server.dir") + File.separator + "conf" + File.separator + "server.xml";
                // Walks the Connector elements in document order and returns at the first whose
                // scheme attribute is exactly "https". For that connector it records isHttps=true,
                // keystoreFile, the decrypted keystorePass and keystoreType. With no such
                // connector, the map holds only isHttps=false. The cast to Element holds because
                // readXMLFile is called with a tag name, and getAttribute yields an empty string
                // for an absent attribute.
                Function<NodeList, HashMap<String, String>> xmlTransformer = nodes->{
                    HashMap<String,String> retMap = new HashMap<>();
                    for (int i = 0; i < nodes.getLength(); i++) {
                        Element connectorElement = (Element) nodes.item(i);
                        if ("https".equals(connectorElement.getAttribute("scheme"))) {
                            retMap.put("isHttps","true");
                            retMap.put("keystoreFile",connectorElement.getAttribute("keystoreFile"));
                            // The stored keystorePass goes through CryptoUtil.decrypt before it is
                            // kept. The plain value is what convertPKCSKeystoretoJKS later uses to
                            // open the store and to protect the keys in the converted file.
                            retMap.put("keystorePass",CryptoUtil.decrypt(connectorElement.getAttribute("keystorePass")));
                            retMap.put("keystoreType",connectorElement.getAttribute("keystoreType"));
                            return retMap;
                        }
                    }
                    retMap.put("isHttps","false");
                    return retMap;
                };
                HashMap<String,String> serverXmlMap = readXMLFile(serverXmlPath, "Connector", xmlTransformer);
                // The connector's own keystore is converted only when an HTTPS connector exists
                // and its keystoreType is anything but pkcs12, including an empty value when the
                // attribute is absent. For example, keystoreType="" takes this branch, while
                // keystoreType="PKCS12" or having no HTTPS connector falls through to the default
                // keystore.
                if("true".equals(serverXmlMap.get("isHttps")) && !"pkcs12".equalsIgnoreCase(serverXmlMap.get("keystoreType"))){
                    // Passing true makes a missing connector keystore an error, since server.xml
                    // names that file explicitly.
                    convertPKCSKeystoretoJKS(serverXmlMap.get("keystoreFile"), serverXmlMap.get("keystorePass").toCharArray(), true);
                }else{
                    logger.log(Level.INFO, "Converting default sdp.keystore to JKS format");
                    // The default keystore is converted with a fixed built-in password and false,
                    // so its absence is only logged. If the password does not open the file,
                    // PKCS12 loading throws and the exception leaves this method.
                    convertPKCSKeystoretoJKS("conf/sdp.keystore", "sdpsecured".toCharArray(), false);
                }
            }
        }
    }

    /**
     * Sets param=value in zreports/uploadtool/conf/common_params.conf under user.dir and does
     * nothing when that file is absent. The whole file is read into memory, edited, and written
     * back with "\n" after every line. If the exact line is already present, the method returns
     * without writing. Otherwise every line containing param is replaced, or the line is appended
     * when none matched.
     */
    public void addUpdateCommon_ParamsFile(String param, String value) throws Exception {
        String serverHome = System.getProperty("user.dir");
        String filedir = serverHome + File.separator + "zreports" + File.separator + "uploadtool" + File.separator + "conf" + File.separator + "common_params.conf";
        if (new File(filedir).exists()) {
            String updateLine = param+"="+value;
            String content = null;
            BufferedReader bfr = null;
            boolean isUpdate = false;
            try {
                String line = null;
                bfr = new BufferedReader(new FileReader(filedir));
                while ((line = bfr.readLine()) != null) {
                    // Comparison ignores case, so "Port=80" already satisfies param "port" and
                    // value "80". The early return still runs the finally block, which closes the
                    // reader.
                    if (line.equalsIgnoreCase(updateLine)) {
                        return;
                    }
                    // This is a substring test, not a key match. With param "port", a line
                    // "report_port=1" is also replaced, and if several lines contain the name,
                    // each becomes the same updateLine, leaving duplicates.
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
                // Reached only when no line contained param, which includes an empty file. In that
                // case the new line becomes the whole content.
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
                // FileWriter truncates the file and writes with the platform default charset; the
                // earlier FileReader read it with that same default.
                fw = new FileWriter(filedir);
                fw.write(content);
            } catch (Exception e) {
                // A write failure is rethrown as a plain Exception carrying only the message text,
                // without the original stack trace. The finally block still closes the writer.
                throw new Exception("Exception in writing the common_params.conf" + e.getMessage());
            } finally {
                if (fw != null) {
                    fw.close();
                }
            }
        }
    }

    /**
     * Sets PARAM_VALUE on ZohoReportsConfiguration rows whose PARAM_NAME equals paramName exactly
     * and whose CATEGORY matches category with LIKE. Any wildcard characters in category therefore
     * widen the match. Every matching row is updated in one statement, and no match changes
     * nothing and raises nothing.
     */
    public void updateParamsInZohoReportConfiguration(String category, String paramName, String paramValue) throws DataAccessException {
        UpdateQuery query = new UpdateQueryImpl("ZohoReportsConfiguration");
        query.setUpdateColumn("PARAM_VALUE", paramValue);
        Criteria c = new Criteria(new Column("ZohoReportsConfiguration", "PARAM_NAME"), paramName, QueryConstants.EQUAL);
        c = c.and(new Criteria(new Column("ZohoReportsConfiguration", "CATEGORY"), category, Criteria.LIKE));
        query.setCriteria(c);

        DataAccess.update(query);
    }

    /**
     * For every CommonMailProperties row with MAILDEBUG set, adds a one-time schedule of the
     * EmailDebugScheduleTemplate workflow two days from now, at the current hour and minute. Rows
     * are read across all HELPDESKID values in a single query and handled independently.
     */
    public void checkAndAddEmailDebuggingSchedule() throws Exception {
        logger.log(Level.INFO,"Inside checkAndAddEmailDebuggingSchedule");
        try {
            SelectQuery subQuery = new SelectQueryImpl(Table.getTable("CommonMailProperties"));
            subQuery.addSelectColumn(Column.getColumn("CommonMailProperties", "PROPID"));
            subQuery.addSelectColumn(Column.getColumn("CommonMailProperties", "MAILDEBUG"));
            subQuery.addSelectColumn(Column.getColumn("CommonMailProperties", "HELPDESKID"));
            DataObject commonMailPropertiesDO = DataAccess.get(subQuery);

            for (Iterator<Row> iterator = commonMailPropertiesDO.getRows("CommonMailProperties"); iterator.hasNext();) {
                Row row = iterator.next();
                if (row.getBoolean("MAILDEBUG")) {
                    Calendar cal = Calendar.getInstance();
                    // Calendar.add rolls over month and year boundaries. Run at 14:05 on 30
                    // December, for example, the schedule targets 1 January of the next year at
                    // 14:05.
                    cal.add(Calendar.DATE, 2);
                    Integer hour = new Integer(cal.get(Calendar.HOUR_OF_DAY));
                    Integer minute = new Integer(cal.get(Calendar.MINUTE));
                    Long helpdeskID = row.getLong("HELPDESKID");
                    Properties prop = new Properties();
                    // The schedule name comes from MailUtilities for the row's HELPDESKID, so each
                    // helpdesk with mail debugging on gets its own schedule. All other properties
                    // are the same for every row.
                    prop.setProperty("scheduleName", MailUtilities.getInstance().getEmailDebugScheduleName(helpdeskID));
                    prop.setProperty("workflowName", "EmailDebugScheduleTemplate");
                    prop.setProperty("scheduleType", "Once");
                    prop.setProperty("timeOfDay", CalendarScheduler.getConvertedTime(hour, minute));
                    prop.setProperty("dateOfMonth", "" + cal.get(Calendar.DATE));
                    // Calendar.MONTH is zero-based, so a date in March is sent as "2". The date,
                    // month and year are passed as plain decimal strings, and timeOfDay in
                    // whatever format CalendarScheduler.getConvertedTime produces.
                    prop.setProperty("monthOfYear", "" + cal.get(Calendar.MONTH));
                    prop.setProperty("yearOfDecade", "" + cal.get(Calendar.YEAR));
                    CalendarScheduler scheduler = new CalendarScheduler();
                    scheduler.addSchedule(prop);
                }
            }

        } catch (Exception e) {
            // Any failure, including one while scheduling a single row, stops the loop and is
            // replaced by a new Exception without the cause attached. Schedules already added for
            // earlier rows stay in place.
            throw new Exception("Exception occurred while checking and adding the email debugging schedule");
        }
    }

    /**
     * Returns the UpgradeHistory row recording an upgrade to the given build, or null when there
     * is none or the query fails (failures are logged as warnings). Several steps here return
     * early on null, so a missing record silently skips them.
     */
    public Row getUpgradeRow(Long upgradedVersionNumber){
        Row upgradeRow = null;
        try{
                SelectQuery query = new SelectQueryImpl(Table.getTable("UpgradeHistory"));
                query.addSelectColumn(Column.getColumn("UpgradeHistory", "*"));
                // TO is compared for equality with the build number. If several rows match,
                // getFirstRow picks the first one the query returns.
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

    /**
     * Moves the GlobalConfig parameter AssetCMMigrationStatus from "Failed", compared ignoring
     * case, to "Created"; any other value is left alone. getRow takes the first matching row only.
     * Errors are logged and printed but never thrown, so the upgrade continues either way.
     */
    public void updateAssetCMMigrationTaskIfFailed() {
        try {
            DataObject globalConfigDObj = DataAccess.get("GlobalConfig", new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "AssetCMMigrationStatus", QueryConstants.EQUAL));
            if (globalConfigDObj != null && globalConfigDObj.containsTable("GlobalConfig") && !globalConfigDObj.isEmpty()) {
                Row globalConfigRow = globalConfigDObj.getRow("GlobalConfig");
                String paramValue = globalConfigRow.getString("PARAMVALUE");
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

    /**
     * Re-arms the audit history migration through four writes in a fixed order: the GlobalConfig
     * status, the AuditHistory schedule-failed flag, the AssetMigration audit-failed flag, and
     * finally the migrated flag. The first exception skips every later step, is logged, and is not
     * rethrown.
     */
    public void upgradeMigrateAuditHistoryTaskStatus() {

        try {

            //Resets AuditHistoryMigrationTaskStatus
            DataObject globalConfigDObj = DataAccess.get("GlobalConfig", new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "AuditHistoryMigrationTaskStatus", QueryConstants.EQUAL));
            if (globalConfigDObj != null && globalConfigDObj.containsTable("GlobalConfig") && !globalConfigDObj.isEmpty()) {
                Row globalConfigRow = globalConfigDObj.getRow("GlobalConfig");
                String paramValue = globalConfigRow.getString("PARAMVALUE");
                // Every non-null value except Initiated, Created and Not Required (compared
                // ignoring case) becomes "Restart". For example, "Failed" or "Completed" is reset,
                // "created" is kept, and a null value is left alone.
                if (paramValue != null && (!"Initiated".equalsIgnoreCase(paramValue) && !"Created".equalsIgnoreCase(paramValue) && !"Not Required".equalsIgnoreCase(paramValue))) {
                    globalConfigRow.set("PARAMVALUE", "Restart");
                    globalConfigDObj.updateRow(globalConfigRow);
                    DataAccess.update(globalConfigDObj);
                }
            }

            //Reset if IS_ASSET_SCHEDULE_FAILED  to False
            UpdateQuery uq = new UpdateQueryImpl("AuditHistory");
            // This resets IS_ASSET_SCHEDULE_FAILED on every AuditHistory row that has it set, with
            // no HELPDESKID filter, unlike the two AssetMigration updates below.
            uq.setUpdateColumn("IS_ASSET_SCHEDULE_FAILED", false);
            uq.setCriteria(new Criteria(Column.getColumn("AuditHistory", "IS_ASSET_SCHEDULE_FAILED"), true, QueryConstants.EQUAL));
            DataAccess.update(uq);

            //Reset if IS_AUDIT_FAILED to False
            uq = new UpdateQueryImpl("AssetMigration");
            // Only rows of HELPDESKID 1 are cleared here.
            uq.setUpdateColumn("IS_AUDIT_FAILED", false);
            uq.setCriteria(new Criteria(Column.getColumn("AssetMigration", "IS_AUDIT_FAILED"), true, QueryConstants.EQUAL).and(
                    new Criteria(Column.getColumn("AssetMigration", "HELPDESKID"), 1L, QueryConstants.EQUAL))
            );
            DataAccess.update(uq);

            //Reset audit migration to False
            uq = new UpdateQueryImpl("AssetMigration");
            // AssetMigration.RESOURCEID is joined to AuditHistory.WORKSTATIONID. Because the
            // earlier update has already cleared IS_ASSET_SCHEDULE_FAILED, assets whose schedule
            // had failed now also meet the "not failed and not completed" test and get
            // IS_AUDIT_MIGRATED reset along with those still pending. Swapping the two updates
            // would leave the previously failed assets marked as migrated.
            uq.addJoin(new Join("AssetMigration", "AuditHistory", new String[]{"RESOURCEID"}, new String[]{"WORKSTATIONID"}, Join.INNER_JOIN));
            uq.setUpdateColumn("IS_AUDIT_MIGRATED", false);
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


    /**
     * Adds an {{oauth_div}} placeholder to the custom login page under the root directory's
     * custom/login folder. Before editing, custom.html is copied to custom_oauth_div_changes.html,
     * overwriting any earlier copy. A missing custom.html is only logged, and any I/O error is
     * logged without being rethrown.
     */
    public void handleOauthLoginCustomizationChanges(){
        String rootPath = SDDataManager.getInstance().getRootDir()+"custom"+File.separator+"login"+File.separator;
        File customHtmlFile = new File(rootPath+"custom.html");
        if(customHtmlFile.exists()){
            try{
                Files.copy(customHtmlFile.toPath(),new File(rootPath+"custom_oauth_div_changes.html").toPath(),StandardCopyOption.REPLACE_EXISTING);
                logger.log(Level.INFO, "handleOauthLoginCustomizationChanges: copied custom.html to custom_oauth_div_changes.html");
                // The page is read as UTF-8 and written back through CommonUtil.writeFile.
                String data = new String(Files.readAllBytes(customHtmlFile.toPath()), StandardCharsets.UTF_8);
                logger.log(Level.INFO, "handleOauthLoginCustomizationChanges: read data from custom.html");
                // Each {{saml_div}} occurrence gains {{oauth_div}} on the following line. For
                // example, "a{{saml_div}}b" becomes "a{{saml_div}}\n{{oauth_div}}b". A page
                // without the placeholder is written back with its content unchanged.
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

    /**
     * Deletes saved UserPersonalize entries for software views in one statement across all users.
     * Errors are logged and rethrown so the caller sees the failure.
     */
    public void handleSoftwarePersonalizationDrop() throws Exception{
        try {
            logger.log(Level.INFO, "Invoking software personalization drop");
            DeleteQuery deleteQuery = new DeleteQueryImpl("UserPersonalize");
            // Keys starting with "softwares_", such as "softwares_list", and the exact key
            // "softwares" are removed. A key like "softwaresX" matches neither condition and is
            // kept.
            Criteria criteria = new Criteria(new Column("UserPersonalize", "PERSONALIZEKEY"), "softwares_", Criteria.STARTS_WITH);
            criteria = criteria.or(new Criteria(new Column("UserPersonalize", "PERSONALIZEKEY"), "softwares", QueryConstants.EQUAL));
            deleteQuery.setCriteria(criteria);
            DataAccess.delete(deleteQuery);
            logger.log(Level.INFO, "Software personalization has been dropped successfully");
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred while deleting software personalization entries", e);
            throw e;
        }
    }

    /**
     * Runs the audit-history index and product-type layout steps, but only for installations whose
     * upgrade record to the relevant build has a patch number in the allowed window. Without such
     * a record it returns at once, and any exception, including a non-numeric PATCH_NUMBER, is
     * logged and swallowed.
     */
    public void breakageIssueFixes() {
        try {
            logger.log(Level.INFO, "Breakage issue fixes Started");

            // isSDP, from BaseMigrationUtil, picks both the build whose upgrade record is looked
            // up and the highest patch number that still runs the steps: 15100 with 5, or 7700
            // with 4.
            Long upgradeBuildNumber = isSDP ? 15100L : 7700L;

            int allowedPatchNumber = isSDP ? 5 : 4;

            Row upgradeRow = getUpgradeRow(upgradeBuildNumber);
            if (upgradeRow == null) {
                return;
            }

            String patchNumber = null;
            // A null PATCH_NUMBER counts as patch 0, so a record without a patch number still
            // qualifies.
            if (upgradeRow.get("PATCH_NUMBER") != null) {
                patchNumber = upgradeRow.getString("PATCH_NUMBER");
            } else {
                patchNumber = "0";
            }
            int patchNum = Integer.parseInt(patchNumber);
            // Trace for isSDP false: PATCH_NUMBER "3" gives 3, which lies in 0..4, so both steps
            // run; "6" lies outside and nothing runs. Indexing runs first, and each step catches
            // its own errors, so one failing does not stop the other.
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




    /**
     * Adds an index on AUDITID to SwAuditHistory and HwAuditHistory through CustomModuleUtil. Each
     * table has its own try block, so a failure on the first still lets the second be attempted;
     * failures are only logged and printed.
     */
    public void addingIndexToAuditHistoryColumns() {

        // Adding index in AUDITID for SwAuditHistory
        try {
            CustomModuleUtil.addIndexColumn("SwAuditHistory", "AUDITID");
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error Occured during addingIndexToAuditHistoryColumns in SwAuditHistory table");
            e.printStackTrace();
        }

        // Adding index in AUDITID for HwAuditHistory
        try {
            CustomModuleUtil.addIndexColumn("HwAuditHistory", "AUDITID");
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error Occured during addingIndexToAuditHistoryColumns in HwAuditHistory table");
            e.printStackTrace();
        }
    }

    /**
     * Runs the non-IT cleanup, then the IT additions, with the thread's helpdesk set to the
     * default helpdesk so the queries and writes of both target it. The previous id, even null, is
     * restored in finally, including when a step throws.
     */
    public void sectionHandlingForITandNonITProductTypes() {
        Long oldHelpdesk = MDHThreadLocal.getHelpdesk();
        try {
            MDHThreadLocal.setHelpdeskId(MDHSettings.getInstance().getDefaultHelpdeskId());
            nonITProductTypeLayout();
            itProductTypeLayout();
        } finally {
            MDHThreadLocal.setHelpdeskId(oldHelpdesk);
        }
    }

    /**
     * Cleans layouts of migrated custom non-IT asset product types in three dependent steps. First
     * it drops their network-adapter section mappings, then it deletes sections holding SNMP
     * fields, reusing the mapping DataObject fetched in the first step, and finally it drops
     * network-adapter sub-entity mappings. With no matching product types nothing is written. Any
     * exception ends the remaining steps and is only logged.
     */
    private void nonITProductTypeLayout() {
        try {
            logger.log(Level.INFO, "Starting Non-IT Product Type Layout cleanup");

            List<Long> nonITProductTypeIDs = fetchMigratedNonITProductTypeIDs();
            logger.log(Level.INFO, "Found " + nonITProductTypeIDs.size() + " Non-IT Product Types");

            if (!nonITProductTypeIDs.isEmpty()) {
                // The returned DataObject carries the layout mappings of these product types;
                // removeSNMPSections takes its section ids from it, so this call must come first.
                DataObject mappingDO = removeNetworkAdapterMappings(nonITProductTypeIDs);
                removeSNMPSections(mappingDO);
                removeNetworkAdapterSubEntityMappings(nonITProductTypeIDs);
            }
            logger.log(Level.INFO, "Non-IT Product Type Layout cleanup completed successfully");
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error while Non-IT Product Type Layout cleanup", e);
        }
    }

    /**
     * Returns the COMPONENTTYPEID of every ComponentType that buildNonITCriteria accepts. These
     * ids are then used as ENTITY_ID values when searching layouts, sections and sub-entity
     * mappings.
     */
    private List<Long> fetchMigratedNonITProductTypeIDs() throws Exception {
        SelectQueryImpl componentTypeSelectQuery = new SelectQueryImpl(new Table("ComponentType"));
        componentTypeSelectQuery.addSelectColumn(Column.getColumn("ComponentType", "*"));
        addComponentTypeJoins(componentTypeSelectQuery);

        Criteria criteria = buildNonITCriteria();
        componentTypeSelectQuery.setCriteria(criteria);

        DataObject componentTypeDO = DataAccessUtil.getInstance().get(componentTypeSelectQuery);
        return extractComponentTypeIDs(componentTypeDO);
    }

    /**
     * Left-joins ResourceType and ResourceCategory on their ids, so the criteria can test TYPE and
     * CATEGORY. A product type without a matching type or category row gets null there and fails
     * those equality tests, so the left joins still act as filters. Both the IT and non-IT queries
     * share these joins.
     */
    private void addComponentTypeJoins(SelectQueryImpl query) {
        Join resourceTypeJoin = new Join("ComponentType", "ResourceType", new String[]{"RESOURCETYPEID"},
                new String[]{"RESOURCETYPEID"}, Join.LEFT_JOIN);
        Join resourceCategoryJoin = new Join("ComponentType", "ResourceCategory", new String[]{"RESOURCECATEGORYID"},
                new String[]{"RESOURCECATEGORYID"}, Join.LEFT_JOIN);

        query.addJoin(resourceTypeJoin);
        query.addJoin(resourceCategoryJoin);
    }

    /**
     * Shows an informational dialog about the move to the Graph API when the O365Account query
     * result contains that table, which is the case when at least one account exists. It only
     * reads; nothing is changed.
     */
    public void showMsgForO365() throws Exception {
        SelectQueryImpl accountId = new SelectQueryImpl(new Table("O365Account"));
        accountId.addSelectColumn(new Column("O365Account", "ACCOUNTID"));
        DataObject dobj = DataAccess.get(accountId);

        if (dobj != null && dobj.containsTable("O365Account")) {
            showMessage("We are migrating to Microsoft Graph API for Microsoft 365 integration due to the retirement of "
                            + "MSOnline Module.",
                    "showMessageDialog", "Microsoft 365 over Graph API");
        }
    }

    /**
     * Removes the old O365 integration data. It deletes Credentials rows whose CREDENTIALID equals
     * an O365Account ACCOUNTID, the O365PrerequisiteCheck GlobalConfig category, the "Office 365"
     * protocol, and the matching UVHValues patterns, then deletes logs/O365Logs.txt under
     * user.dir. Database failures propagate to the caller. Finally it makes sure the ACCOUNTID
     * sequence batch end lies beyond the largest existing account id.
     */
    public void removeO365OldDependencies() throws Exception {
        SelectQueryImpl accountId = new SelectQueryImpl(new Table("O365Account"));
        accountId.addSelectColumn(new Column("O365Account", "ACCOUNTID"));
        ArrayList<Long> accIds = new ArrayList<Long>();
        DataObject dobj = DataAccess.get(accountId);

        if (dobj != null && dobj.containsTable("O365Account")) {
            Iterator itr = dobj.getRows("O365Account");
            while (itr.hasNext()) {
                Row row = (Row) itr.next();
                Long acc = (Long) row.get("ACCOUNTID");
                accIds.add(acc);
            }
        }

        DeleteQuery deleteQuery = new DeleteQueryImpl("Credentials");
        // Account ids are looked up directly as credential ids, so each account's credential row
        // is expected to share its id.
        deleteQuery.setCriteria(new Criteria(Column.getColumn("Credentials", "CREDENTIALID"), accIds.toArray(), Criteria.IN));
        DataAccess.delete(deleteQuery);

        DeleteQuery deleteGlobalConfig = new DeleteQueryImpl("GlobalConfig");
        deleteGlobalConfig.setCriteria(new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "O365PrerequisiteCheck", Criteria.EQUAL, false));
        DataAccess.delete(deleteGlobalConfig);

        DeleteQuery deleteProtocol = new DeleteQueryImpl("Protocols");
        deleteProtocol.setCriteria(new Criteria(Column.getColumn("Protocols", "PROTOCOLNAME"), "Office 365", Criteria.EQUAL, false));
        DataAccess.delete(deleteProtocol);

        DeleteQuery deleteUVHProtocol = new DeleteQueryImpl("UVHValues");
        // The protocol pattern is matched exactly as written, while the license SKU delete below
        // uses CONTAINS, so every UVHValues PATTERN with "O365LicenseSKU:skuid:" anywhere in it is
        // removed.
        deleteUVHProtocol.setCriteria(new Criteria(Column.getColumn("UVHValues", "PATTERN"), "Protocols:protocolid:9", Criteria.EQUAL, false));
        DataAccess.delete(deleteUVHProtocol);

        DeleteQuery deleteUVHLicenseSKU = new DeleteQueryImpl("UVHValues");
        deleteUVHLicenseSKU.setCriteria(new Criteria(Column.getColumn("UVHValues", "PATTERN"), "O365LicenseSKU:skuid:", Criteria.CONTAINS, false));
        DataAccess.delete(deleteUVHLicenseSKU);

        // The log file lives under user.dir/logs. A missing file is only logged, and its absence
        // does not affect the database steps.
        String filePath = System.getProperty("user.dir") + File.separator + "logs" + File.separator + "O365Logs.txt";
        File file = new File(filePath);
        if (file.exists()) {
            try {
                file.delete();
                logger.log(Level.INFO, "O365Logs File deleted successfully.");
            } catch (Exception e) {
                logger.log(Level.INFO, "O365Logs Failed to delete the file.{0}", new String[]{filePath});
                e.printStackTrace();
            }
        } else {
            logger.log(Level.INFO, "O365Logs File not found. {0}", new String[]{filePath});
        }

        // The sequence state is adjusted only when at least one account existed; errors here are
        // logged at INFO and not rethrown.
        if (!accIds.isEmpty() && accIds != null) {
            logger.log(Level.INFO, "Started Updating SeqGenState and SdSeqGenState Table");
            String seqName = "O365Account.ACCOUNTID";

            try {
                // The new batch end is the next multiple of 300 strictly above the largest account
                // id. For 1234, (1234 + 300) / 300 = 5 in integer division, giving 1500; for 1500
                // it gives 1800.
                Long accountMax = Collections.max(accIds);
                SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("SeqGenState"));
                sql.addSelectColumn(Column.getColumn("SeqGenState", "*"));
                Criteria cri = new Criteria(Column.getColumn("SeqGenState", "SEQNAME"), seqName, Criteria.EQUAL);
                sql.setCriteria(cri);
                DataObject seqGenDO = DataAccessUtil.getInstance().get(sql);
                if (!seqGenDO.isEmpty() && seqGenDO.containsTable("SeqGenState")) {
                    Row r = seqGenDO.getRow("SeqGenState", cri);
                    logger.log(Level.INFO, "Existing SeqGenState batchend for O365Account {0}", new Long[]{r.getLong("CURRENTBATCHEND")});
                    // An existing CURRENTBATCHEND is raised only when it is below the largest
                    // account id; an equal or higher value is left as it is. The change is written
                    // through ResourcesUtil.update.
                    if (r.getLong("CURRENTBATCHEND") < accountMax) {
                        r.set("CURRENTBATCHEND", ((accountMax + 300L) / 300L) * 300L);//nosonar
                        seqGenDO.updateRow(r);
                        logger.log(Level.INFO, "Updated SeqGenState batchend for O365Account {0}", new Long[]{r.getLong("CURRENTBATCHEND")});
                        ResourcesUtil.getInstance().update(seqGenDO);
                    }
                } else {//nosonar
                    logger.log(Level.INFO, "No SeqGenState Row for O365Account");
                    // With no SeqGenState row for this sequence name, a new one is added through
                    // ResourcesUtil.add with the rounded batch end computed as above.
                    Row r = new Row("SeqGenState");
                    r.set("SEQNAME", seqName);
                    r.set("CURRENTBATCHEND", ((accountMax + 300L) / 300L) * 300L);//nosonar
                    seqGenDO.addRow(r);
                    logger.log(Level.INFO, "Inserted SeqGenState Row with batchend for O365Account {0}", new Long[]{r.getLong("CURRENTBATCHEND")});
                    ResourcesUtil.getInstance().add(seqGenDO);
                }
                logger.log(Level.INFO, "Completed Updating SeqGenState and SdSeqGenState Table");
            } catch (Exception ex) {
                logger.log(Level.INFO, "Exception is getting while update O365Account {0}", ex);
            }
        }
    }

    /**
     * Edits the pending XML-diff DataObject so that, for a delete operation (operation 3),
     * UVHValues rows whose PATTERN is in patterns and the table rows they point to are left
     * undeleted. Both matching action entries are removed from the action lists returned by
     * getActionsFor. Any other operation only logs the DataObject. Errors are logged, printed and
     * rethrown.
     */
    public void skipActionInfoForM365(XmlChangeNotifyObject doXmlObject, String fileName, int operation, List<String> patterns) throws Exception {
        try {
            logger.log(Level.INFO, "Inside method of skipActionInfoFromDO-Patterns : fileName : {0} ; operation : {1} ; ", new Object[]{fileName, operation});
            // The cast to WritableDataObject is needed for getActionsFor below. A diff DataObject
            // of another type makes the cast throw, and the exception is rethrown.
            DataObject diffDO = (WritableDataObject) doXmlObject.getXMLDiffDO();
            logger.log(Level.INFO, "DO Before Skipping : {0};", new Object[]{doXmlObject.getXMLDiffDO()});
            List<String> tableList = new ArrayList<>();
            // Resolves, for each UVHValues row in the diff whose PATTERN is one of patterns, its
            // TABLE_NAME through MetaDataUtil.getDefinedTableName into tableList.
            Criteria con = new Criteria(Column.getColumn("UVHValues", "PATTERN"), patterns.toArray(), Criteria.IN);
            Iterator<Row> iter = diffDO.getRows("UVHValues", con);
            while (iter.hasNext()) {
                Row row = iter.next();
                tableList.add(MetaDataUtil.getDefinedTableName(row.getString("TABLE_NAME")));
            }
            // Only operation 3 is treated as a delete, as the log message states. A null action
            // map means there is nothing to skip, and the method returns early.
            if (operation == 3) {
                logger.log(Level.INFO, "Skipping Delete For : fileName : {0};", new Object[]{fileName});
                Map<?, ?> tableNameVsActionInfo = ((WritableDataObject) diffDO).getActionsFor("delete");
                if (tableNameVsActionInfo == null) {
                    logger.log(Level.INFO, "tableNameVsActionInfo is null");
                    return;
                }
                ArrayList<?> uvhValuesActionInfo = (ArrayList<?>) tableNameVsActionInfo.get("UVHValues");
                if (uvhValuesActionInfo != null) {
                    Iterator<?> itr = uvhValuesActionInfo.iterator();
                    String tableName = null;
                    while (itr.hasNext()) {
                        ActionInfo actionInfo = (ActionInfo) itr.next();
                        // For each pending UVHValues delete, the target table's name is normalised
                        // with getDefinedTableName and its column with getDefinedColumnName, so
                        // the lookups below match the keys used in the action map.
                        tableName = MetaDataUtil.getDefinedTableName((String) actionInfo.getValue().get("TABLE_NAME"));
                        ArrayList<?> TableActionInfo = (ArrayList<?>) tableNameVsActionInfo.get(tableName);
                        if (TableActionInfo != null) {
                            Iterator<?> iterator = TableActionInfo.iterator();
                            while (iterator.hasNext()) {
                                ActionInfo table_info = (ActionInfo) iterator.next();
                                String columnName = MetaDataUtil.getDefinedColumnName(tableName, (String) actionInfo.getValue().get("COLUMN_NAME"));
                                Long genValue = (Long) actionInfo.getValue().get("GENVALUES");
                                // A table row matches when its column named by the UVHValues
                                // COLUMN_NAME equals that row's GENVALUES as a Long. The UVHValues
                                // entry and the table entry are removed together through their
                                // iterators, and the inner loop stops after the first match, so
                                // each UVHValues action protects at most one table row.
                                if (patterns.contains(actionInfo.getValue().get("PATTERN")) && (table_info.getValue().get(columnName)).equals(genValue)) {
                                    itr.remove();
                                    iterator.remove();
                                    logger.log(Level.INFO, "Pattern : {0} with genvalue : {1} is skipped", new Object[]{actionInfo.getValue().get("PATTERN"), genValue});
                                    break;
                                }
                            }
                        }
                    }
                }
            }
            logger.log(Level.INFO, "DO After Skipping : {0};", new Object[]{doXmlObject.getXMLDiffDO()});
            logger.log(Level.INFO, "skipActionInfoFromDO-Pattern Executed");
            return;
        } catch (Exception e) {
            logger.log(Level.INFO, "Error In skipActionInfoFromDO-Pattern");
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Selects custom non-IT asset product types that came from migration: ResourceType TYPE
     * "Asset", ResourceCategory CATEGORY "Non-IT", ComponentType INTERNALNAME null, and
     * OLD_COMPONENTTYPE_ID not null. All four conditions are ANDed, and the CATEGORY value is the
     * only difference from buildITCriteria.
     */
    private Criteria buildNonITCriteria() {
        Criteria resourceTypeCriteria = new Criteria(Column.getColumn("ResourceType", "TYPE"), "Asset", Criteria.EQUAL);
        Criteria resourceCategoryCriteria = new Criteria(Column.getColumn("ResourceCategory", "CATEGORY"), "Non-IT", Criteria.EQUAL);
        Criteria isCustomProductTypeCriteria = new Criteria(Column.getColumn("ComponentType", "INTERNALNAME"), null, Criteria.EQUAL);
        Criteria isMigratedProductType = new Criteria(Column.getColumn("ComponentType", "OLD_COMPONENTTYPE_ID"), null, Criteria.NOT_EQUAL);

        return resourceTypeCriteria
                .and(resourceCategoryCriteria)
                .and(isCustomProductTypeCriteria)
                .and(isMigratedProductType);
    }

    /**
     * Collects non-null COMPONENTTYPEID values from the ComponentType rows. A null or empty
     * DataObject gives an empty list, which callers take to mean nothing to do.
     */
    private List<Long> extractComponentTypeIDs(DataObject componentTypeDO) {
        List<Long> ids = new ArrayList<>();
        if (componentTypeDO == null || componentTypeDO.isEmpty()) {
            return ids;
        }

        try {
            Iterator<Row> rows = componentTypeDO.getRows("ComponentType");
            while (rows.hasNext()) {
                Row row = rows.next();
                Long id = (Long) row.get("COMPONENTTYPEID");
                if (id != null) {
                    ids.add(id);
                }
            }
        } catch (DataAccessException e) {
            // DataAccessException is checked, so it is wrapped in RuntimeException to leave this
            // method, which declares no exceptions; the caller's catch still receives it.
            throw new RuntimeException(e);
        }
        return ids;
    }

    /**
     * Deletes the network-adapter rows among the layout section mappings of the given entities and
     * returns the fetched DataObject whether or not anything was deleted, so the caller can reuse
     * it.
     */
    private DataObject removeNetworkAdapterMappings(List<Long> entityIDs) throws Exception {
        // Fetch layout section mappings of the given entities
        DataObject mappingDO = fetchLayoutSectionMappings(entityIDs);

        // Extract network adapter mapping IDs
        List<Long> networkAdapterMappingIDs = extractNetworkAdapterMappingIDs(mappingDO);

        // Delete mappings
        if (!networkAdapterMappingIDs.isEmpty()) {
            deleteLayoutSectionMappings(mappingDO, networkAdapterMappingIDs);
        } else {
            logger.log(Level.INFO, "No Network Adapter mappings found to remove");
        }

        return mappingDO;
    }

    /**
     * Loads LayoutSectionMapping rows for layouts of the given entities, joined through
     * EntityLayoutMapping on LAYOUT_ID to EntityDefinition on ENTITY_ID. All three tables are
     * selected, so later steps can read entity display names and layout ids from the same
     * DataObject, as getLayoutIdFromExistingData and createSectionConfigsAndMappings do.
     */
    private DataObject fetchLayoutSectionMappings(List<Long> entityIDs) throws Exception {

        SelectQueryImpl layoutSectionMappingSelectQuery = new SelectQueryImpl(new Table("LayoutSectionMapping"));
        layoutSectionMappingSelectQuery.addJoin(new Join("LayoutSectionMapping", "EntityLayoutMapping", new String[]{"LAYOUT_ID"}, new String[]{"LAYOUT_ID"}, Join.LEFT_JOIN));
        layoutSectionMappingSelectQuery.addJoin(new Join("EntityLayoutMapping", "EntityDefinition", new String[]{"ENTITY_ID"}, new String[]{"ENTITY_ID"}, Join.LEFT_JOIN));
        layoutSectionMappingSelectQuery.addSelectColumn(Column.getColumn("LayoutSectionMapping", "*"));
        layoutSectionMappingSelectQuery.addSelectColumn(Column.getColumn("EntityLayoutMapping", "*"));
        layoutSectionMappingSelectQuery.addSelectColumn(Column.getColumn("EntityDefinition", "*"));
        // Callers only pass a non-empty entityIDs list, since both the IT and non-IT paths check
        // isEmpty first.
        Criteria layoutSectionMappingCriteria = new Criteria(Column.getColumn("EntityLayoutMapping", "ENTITY_ID"), entityIDs.toArray(), Criteria.IN);
        layoutSectionMappingSelectQuery.setCriteria(layoutSectionMappingCriteria);

        return DataAccessUtil.getInstance().get(layoutSectionMappingSelectQuery);
    }

    /**
     * Returns the SECTION_MAPPING_ID of each LayoutSectionMapping row that
     * isNetworkAdapterReferrer accepts. Rows with a null id are skipped, and a null or empty
     * DataObject gives an empty list.
     */
    private List<Long> extractNetworkAdapterMappingIDs(DataObject mappingDO) {
        List<Long> networkAdapterMappingIDs = new ArrayList<>();
        if (mappingDO == null || mappingDO.isEmpty()) {
            return networkAdapterMappingIDs;
        }

        try {
            Iterator<Row> layoutSectionMappingRows = mappingDO.getRows("LayoutSectionMapping");
            while (layoutSectionMappingRows.hasNext()) {
                Row layoutSectionMappingRow = layoutSectionMappingRows.next();

                if (isNetworkAdapterReferrer(layoutSectionMappingRow)) {
                    Long networkAdapterMappingID = (Long) layoutSectionMappingRow.get("SECTION_MAPPING_ID");
                    if (networkAdapterMappingID != null) {
                        networkAdapterMappingIDs.add(networkAdapterMappingID);
                    }
                }
            }
        } catch (DataAccessException e) {
            throw new RuntimeException(e);
        }
        return networkAdapterMappingIDs;
    }

    /**
     * REFERRER is converted to a string and compared ignoring case, so "Network_Adapters" counts
     * while a null REFERRER or a null row does not.
     */
    private boolean isNetworkAdapterReferrer(Row row) {
        if (row == null) {
            return false;
        }
        Object referrer = row.get("REFERRER");
        return referrer != null && "network_adapters".equalsIgnoreCase(referrer.toString());
    }

    /**
     * Deletes the given mapping ids from the DataObject, and DataAccessUtil.update writes that
     * change. A null DataObject or an empty id list returns without writing.
     */
    private void deleteLayoutSectionMappings(DataObject mappingDO, List<Long> mappingIDs) throws Exception {
        if (mappingDO == null || mappingIDs == null || mappingIDs.isEmpty()) {
            return;
        }

        Criteria deleteCriteria = new Criteria(Column.getColumn("LayoutSectionMapping", "SECTION_MAPPING_ID"), mappingIDs.toArray(), Criteria.IN);
        mappingDO.deleteRows("LayoutSectionMapping", deleteCriteria);
        DataAccessUtil.getInstance().update(mappingDO);
    }

    /**
     * Deletes whole SectionConfig rows, not individual fields, whenever a section referenced by
     * the mappings lists at least one SNMP field in its FIELDATTRIBUTES. With no section ids, or
     * no SNMP sections among them, nothing is written.
     */
    private void removeSNMPSections(DataObject mappingDO) throws Exception {
        // Extract all section IDs
        List<Long> sectionIDs = extractAllSectionIDs(mappingDO);

        if (!sectionIDs.isEmpty()) {
            // Fetch and process sections
            DataObject sectionConfigDO = fetchSectionConfigs(sectionIDs);
            List<Long> snmpSectionIDs = extractSNMPSectionIDsFromDO(sectionConfigDO);

            if (!snmpSectionIDs.isEmpty()) {
                deleteSNMPSections(snmpSectionIDs, sectionConfigDO);
            }
        }
    }

    /**
     * Gathers SECTION_ID from every LayoutSectionMapping row. A section shared by several layouts
     * appears more than once, which the IN criteria built from this list tolerate.
     */
    private List<Long> extractAllSectionIDs(DataObject mappingDO) {
        List<Long> sectionIDs = new ArrayList<>();
        if (mappingDO == null || mappingDO.isEmpty()) {
            return sectionIDs;
        }

        try {
            Iterator<Row> layoutSectionMappingRows = mappingDO.getRows("LayoutSectionMapping");
            while (layoutSectionMappingRows.hasNext()) {
                Row layoutSectionMappingRow = layoutSectionMappingRows.next();
                Long layoutSectionID = (Long) layoutSectionMappingRow.get("SECTION_ID");
                if (layoutSectionID != null) {
                    sectionIDs.add(layoutSectionID);
                }
            }
        } catch (DataAccessException e) {
            throw new RuntimeException(e);
        }
        return sectionIDs;
    }

    /**
     * Returns the SECTION_ID of each SectionConfig row whose FIELDATTRIBUTES pass
     * containsSNMPFields. Unlike the other extractors, DataAccessException here leaves through the
     * declared throws clause.
     */
    private List<Long> extractSNMPSectionIDsFromDO(DataObject sectionDO) throws Exception {
        List<Long> snmpSectionIDs = new ArrayList<>();

        if (sectionDO == null || sectionDO.isEmpty()) {
            return snmpSectionIDs;
        }

        Iterator<Row> layoutSectionRows = sectionDO.getRows("SectionConfig");
        while (layoutSectionRows.hasNext()) {
            Row layoutSectionRow = layoutSectionRows.next();
            if (containsSNMPFields(layoutSectionRow)) {
                Long sectionID = (Long) layoutSectionRow.get("SECTION_ID");
                if (sectionID != null) {
                    snmpSectionIDs.add(sectionID);
                }
            }
        }
        return snmpSectionIDs;
    }

    /**
     * Returns null rather than an empty DataObject for a null or empty id list. Every consumer of
     * the result checks for null before reading it.
     */
    private DataObject fetchSectionConfigs(List<Long> sectionIDs) throws Exception {
        if (sectionIDs == null || sectionIDs.isEmpty()) {
            return null;
        }

        SelectQueryImpl layoutSectionSelectQuery = new SelectQueryImpl(new Table("SectionConfig"));
        layoutSectionSelectQuery.addSelectColumn(Column.getColumn("SectionConfig", "*"));

        Criteria layoutSectionCriteria = new Criteria(Column.getColumn("SectionConfig", "SECTION_ID"), sectionIDs.toArray(), Criteria.IN);
        layoutSectionSelectQuery.setCriteria(layoutSectionCriteria);

        return DataAccessUtil.getInstance().get(layoutSectionSelectQuery);
    }



	/**
	 * Detects SNMP content in a section by field name: sys_uptime, sys_location, sys_description,
	 * sys_name or discovered_serial_number. FIELDATTRIBUTES is parsed as a JSON array of objects
	 * with a "name" key, so [{"name":"sys_name"}] gives true. A null or blank value gives false,
	 * and an object without a name reads as "" through optString.
	 */
	private boolean containsSNMPFields(Row sectionRow) {
		String sectionFieldAttributes = (String) sectionRow.get("FIELDATTRIBUTES");
		if (sectionFieldAttributes == null || sectionFieldAttributes.trim().isEmpty()) {
			return false;
		}

		try {
			JSONArray fieldArray = new JSONArray(sectionFieldAttributes);

			for (int i = 0; i < fieldArray.length(); i++) {
				JSONObject field = fieldArray.getJSONObject(i);
				String fieldName = field.optString("name");
				if ("sys_uptime".equals(fieldName) || "sys_location".equals(fieldName)
						|| "sys_description".equals(fieldName) || "sys_name".equals(fieldName)
						|| "discovered_serial_number".equals(fieldName)) {
					return true;
				}
			}
		} catch (Exception e) {
			logger.log(Level.WARNING, "Error parsing field attributes JSON: " + sectionFieldAttributes, e);
			// When parsing fails, for example on malformed JSON or a non-object element, the
			// decision falls back to substring checks. These only recognise the compact form
			// "name":"sys_uptime" without spaces around the colon.
			return sectionFieldAttributes.contains("\"name\":\"sys_uptime\"")
					|| sectionFieldAttributes.contains("\"name\":\"sys_location\"")
					|| sectionFieldAttributes.contains("\"name\":\"sys_description\"")
					|| sectionFieldAttributes.contains("\"name\":\"sys_name\"")
					|| sectionFieldAttributes.contains("\"name\":\"discovered_serial_number\"");
		}

		return false;
	}

	/**
	 * Deletes the SNMP sections by id from the DataObject that holds them and writes the change.
	 * Null or empty input returns without writing.
	 */
	private void deleteSNMPSections(List<Long> snmpSectionIDs, DataObject sectionDO) throws Exception {
		if (sectionDO == null || snmpSectionIDs == null || snmpSectionIDs.isEmpty()) {
			return;
		}
		Criteria snmpSectionIDCriteria = new Criteria(Column.getColumn("SectionConfig", "SECTION_ID"),
				snmpSectionIDs.toArray(), Criteria.IN);
		sectionDO.deleteRows("SectionConfig", snmpSectionIDCriteria);
		DataAccessUtil.getInstance().update(sectionDO);
	}

	/**
	 * Removes the network_adapters sub-entity mapping from each of the given product types by
	 * fetching the matching SubEntityMapping rows and deleting them by MAPPING_ID. With no match
	 * nothing is written.
	 */
	private void removeNetworkAdapterSubEntityMappings(List<Long> entityIDs) throws Exception {
		DataObject subEntityMappingDO = fetchNetworkAdapterSubEntityMappings(entityIDs);
		List<Long> mappingIDs = extractNetworkAdapterSubEntityMappingIDs(subEntityMappingDO);

		if (!mappingIDs.isEmpty()) {
			deleteNetworkAdapterSubEntityMappings(subEntityMappingDO, mappingIDs);
		}
	}

	/**
	 * SubEntityMapping.PARENT_ENTITY_ID is joined to EntityDefinition.ENTITY_ID, and a row
	 * qualifies only when NAME, SINGULAR_NAME and RELATIONAL_MAPPING all hold the network-adapter
	 * values ANDed below. A mapping that differs in any one of them is kept.
	 */
	private DataObject fetchNetworkAdapterSubEntityMappings(List<Long> entityIDs) throws Exception {
		SelectQueryImpl networkAdaptersSubEntityMappingRows = new SelectQueryImpl(new Table("SubEntityMapping"));
		networkAdaptersSubEntityMappingRows.addJoin(new Join("SubEntityMapping", "EntityDefinition", new String[] { "PARENT_ENTITY_ID" }, new String[] { "ENTITY_ID" }, Join.LEFT_JOIN));

		networkAdaptersSubEntityMappingRows.addSelectColumn(Column.getColumn("SubEntityMapping", "*"));
		networkAdaptersSubEntityMappingRows.addSelectColumn(Column.getColumn("EntityDefinition", "*"));

		Criteria networkAdaptersSubEntityMappingCriteria = new Criteria(Column.getColumn("EntityDefinition", "ENTITY_ID"),
				entityIDs.toArray(), Criteria.IN);
		networkAdaptersSubEntityMappingCriteria = networkAdaptersSubEntityMappingCriteria
				.and(new Criteria(Column.getColumn("SubEntityMapping", "NAME"), "network_adapters", Criteria.EQUAL));
		networkAdaptersSubEntityMappingCriteria = networkAdaptersSubEntityMappingCriteria
				.and(new Criteria(Column.getColumn("SubEntityMapping", "SINGULAR_NAME"), "network_adapter", Criteria.EQUAL));
		networkAdaptersSubEntityMappingCriteria = networkAdaptersSubEntityMappingCriteria.and(
				new Criteria(Column.getColumn("SubEntityMapping", "RELATIONAL_MAPPING"), "NetworkInfo.NETWORKID", Criteria.EQUAL));

		networkAdaptersSubEntityMappingRows.setCriteria(networkAdaptersSubEntityMappingCriteria);
		return DataAccessUtil.getInstance().get(networkAdaptersSubEntityMappingRows);
	}

	/**
	 * Collects non-null MAPPING_ID values from the SubEntityMapping rows. A null or empty
	 * DataObject gives an empty list, and DataAccessException is wrapped as in the other
	 * extractors.
	 */
	private List<Long> extractNetworkAdapterSubEntityMappingIDs(DataObject subEntityMappingDO) {
		List<Long> networkAdapterSubEntityMappingIDs = new ArrayList<>();
		if (subEntityMappingDO == null || subEntityMappingDO.isEmpty()) {
			return networkAdapterSubEntityMappingIDs;
		}

		try {
			Iterator<Row> networkAdaptersSubEntityMappingRowsItr = subEntityMappingDO.getRows("SubEntityMapping");

			while (networkAdaptersSubEntityMappingRowsItr.hasNext()) {
				Row networkAdaptersSubEntityMappingRow = networkAdaptersSubEntityMappingRowsItr.next();
				Long networkAdaptersSubEntityMappingID = (Long) networkAdaptersSubEntityMappingRow.get("MAPPING_ID");
				if (networkAdaptersSubEntityMappingID != null) {
					networkAdapterSubEntityMappingIDs.add(networkAdaptersSubEntityMappingID);
				}
			}
		} catch (DataAccessException e) {
			throw new RuntimeException(e);
		}

		return networkAdapterSubEntityMappingIDs;
	}

	/**
	 * Deletes the selected mapping ids from the DataObject and writes the change with
	 * DataAccessUtil.update. Null or empty input returns without writing.
	 */
	private void deleteNetworkAdapterSubEntityMappings(DataObject subEntityMappingDO, List<Long> mappingIDs) throws Exception {
		if (subEntityMappingDO == null || mappingIDs == null || mappingIDs.isEmpty()) {
			return;
		}

		Criteria networkAdaptersSubEntityMappingDeleteCriteria = new Criteria(Column.getColumn("SubEntityMapping", "MAPPING_ID"),
				mappingIDs.toArray(), Criteria.IN);
		subEntityMappingDO.deleteRows("SubEntityMapping", networkAdaptersSubEntityMappingDeleteCriteria);
		DataAccessUtil.getInstance().update(subEntityMappingDO);
	}

	/**
	 * For migrated custom IT asset product types, adds an SNMP section wherever none exists,
	 * repositions network-adapter mappings, and adds SNMP field mappings. The layout mappings and
	 * their section configs are fetched once and shared by the first two steps. Any exception ends
	 * the remaining steps and is only logged.
	 */
	private void itProductTypeLayout() {
		try {
			logger.log(Level.INFO, "Starting IT Product Type SNMP section");

			List<Long> itProductTypeIDs = fetchMigratedITProductTypeIDs();
			logger.log(Level.INFO, "Found " + itProductTypeIDs.size() + " IT Product Types");

			if (!itProductTypeIDs.isEmpty()) {
				DataObject layoutMappingDO = fetchLayoutSectionMappings(itProductTypeIDs);

				// If no layout mapping has a section, allSectionIDs is empty and sectionConfigDO
				// is null, so every product type counts as lacking an SNMP section.
				List<Long> allSectionIDs = extractAllSectionIDs(layoutMappingDO);
				DataObject sectionConfigDO = fetchSectionConfigs(allSectionIDs);

				// Sections are added before the network-adapter mappings are moved. New mappings
				// go to row 9501, and the next call moves network adapters to row 9502.
				addMissingSNMPSections(itProductTypeIDs, layoutMappingDO, sectionConfigDO);
				modifyNetworkAdapterSectionMapping(layoutMappingDO);
				addMissingEntityFieldMappings(itProductTypeIDs);
			}

			logger.log(Level.INFO, "IT Product Type SNMP enhancement completed successfully");
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Error while processing IT Asset SNMP sections", e);
		}
	}

	/**
	 * Same query as fetchMigratedNonITProductTypeIDs, but filtered by buildITCriteria.
	 */
	private List<Long> fetchMigratedITProductTypeIDs() throws Exception {
		SelectQueryImpl componentTypeSelectQuery = new SelectQueryImpl(new Table("ComponentType"));
		componentTypeSelectQuery.addSelectColumn(Column.getColumn("ComponentType", "*"));
		addComponentTypeJoins(componentTypeSelectQuery);

		Criteria criteria = buildITCriteria();
		componentTypeSelectQuery.setCriteria(criteria);

		DataObject componentTypeDO = DataAccessUtil.getInstance().get(componentTypeSelectQuery);
		return extractComponentTypeIDs(componentTypeDO);
	}

	/**
	 * Same four conditions as buildNonITCriteria, except that ResourceCategory CATEGORY must be
	 * "IT".
	 */
	private Criteria buildITCriteria() {
		Criteria resourceTypeCriteria = new Criteria(Column.getColumn("ResourceType", "TYPE"), "Asset",
				Criteria.EQUAL);

		Criteria resourceCategoryCriteria = new Criteria(Column.getColumn("ResourceCategory", "CATEGORY"), "IT",
				Criteria.EQUAL);

		Criteria isCustomProductTypeCriteria = new Criteria(Column.getColumn("ComponentType", "INTERNALNAME"), null,
				Criteria.EQUAL);

		// Migrated product types have a non-null OLD_COMPONENTTYPE_ID
		Criteria isMigratedProductType = new Criteria(Column.getColumn("ComponentType", "OLD_COMPONENTTYPE_ID"), null,
				Criteria.NOT_EQUAL);

		return resourceTypeCriteria.and(resourceCategoryCriteria).and(isCustomProductTypeCriteria)
				.and(isMigratedProductType);
	}

	/**
	 * Looks up the five SNMP field ids and gives every IT product type that maps none of them a
	 * mapping to each one found. With no field ids at all, it logs a warning and writes nothing.
	 */
	private void addMissingEntityFieldMappings(List<Long> itProductTypeIDs) throws Exception {
		Map<String, Long> snmpFieldIDs = fetchSNMPFieldIDs();
		if (snmpFieldIDs.isEmpty()) {
			logger.log(Level.WARNING, "SNMP fields not found for IT Asset Product Types");
			return;
		}

		Map<Long, Boolean> entityFieldStatus = checkEntityFieldMappings(itProductTypeIDs, snmpFieldIDs);
		createMissingEntityFieldMappings(entityFieldStatus, snmpFieldIDs);
	}

	/**
	 * The five Resources columns and their API names are paired by position: SCANSERIALNUMBER with
	 * discovered_serial_number, DESCRIPTION with sys_description, and so on. The result maps API
	 * name to COLUMNALIASESID and may hold fewer than five entries when aliases are missing.
	 */
	private Map<String, Long> fetchSNMPFieldIDs() throws Exception {
		List<String> columnNames = Arrays.asList("SCANSERIALNUMBER", "DESCRIPTION", "LOCATION", "SYSNAME", "UPTIME");
		List<String> apiNames = Arrays.asList("discovered_serial_number", "sys_description", "sys_location", "sys_name", "sys_uptime");

		SelectQueryImpl columnAliasesQuery = new SelectQueryImpl(new Table("ColumnAliases"));
		columnAliasesQuery.addSelectColumn(new Column("ColumnAliases", "*"));

		// COLUMNNAME and API_NAME are filtered by two separate IN lists, so a row pairing
		// DESCRIPTION with sys_name would also be fetched. extractSNMPFieldIDs then keeps only the
		// exact pairs.
		Criteria criteria = buildColumnAliasesCriteria(columnNames, apiNames);
		columnAliasesQuery.setCriteria(criteria);

		DataObject columnAliasesDO = DataAccessUtil.getInstance().get(columnAliasesQuery);
		Map<String, Long> fieldIDs = extractSNMPFieldIDs(columnAliasesDO);

		return fieldIDs;
	}

	private Criteria buildColumnAliasesCriteria(List<String> columnNames, List<String> apiNames) {
		Criteria columnNameCriteria = new Criteria(Column.getColumn("ColumnAliases", "COLUMNNAME"),
				columnNames.toArray(), Criteria.IN);

		Criteria tableNameCriteria = new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), "Resources",
				Criteria.EQUAL);

		Criteria apiNameCriteria = new Criteria(Column.getColumn("ColumnAliases", "API_NAME"), apiNames.toArray(),
				Criteria.IN);

		return columnNameCriteria.and(tableNameCriteria).and(apiNameCriteria);
	}

	/**
	 * Turns ColumnAliases rows into the api-name-to-id map, skipping rows with a null column name,
	 * API name or id. If two rows carry the same pair, the later row's id wins.
	 */
	private Map<String, Long> extractSNMPFieldIDs(DataObject columnAliasesDO) throws Exception {
		Map<String, Long> fieldIDs = new HashMap<>();

		if (columnAliasesDO == null || columnAliasesDO.isEmpty()) {
			return fieldIDs;
		}

		Iterator<Row> columnAliasesRows = columnAliasesDO.getRows("ColumnAliases");

		while (columnAliasesRows.hasNext()) {
			Row columnAliasRow = columnAliasesRows.next();
			String columnName = (String) columnAliasRow.get("COLUMNNAME");
			String apiName = (String) columnAliasRow.get("API_NAME");
			Long fieldID = (Long) columnAliasRow.get("COLUMNALIASESID");

			if (columnName == null || apiName == null || fieldID == null) {
				continue;
			}

			if ("DESCRIPTION".equals(columnName) && "sys_description".equals(apiName)) {
				fieldIDs.put("sys_description", fieldID);
			} else if ("LOCATION".equals(columnName) && "sys_location".equals(apiName)) {
				fieldIDs.put("sys_location", fieldID);
			} else if ("SYSNAME".equals(columnName) && "sys_name".equals(apiName)) {
				fieldIDs.put("sys_name", fieldID);
			} else if ("UPTIME".equals(columnName) && "sys_uptime".equals(apiName)) {
				fieldIDs.put("sys_uptime", fieldID);
			} else if ("SCANSERIALNUMBER".equals(columnName) && "discovered_serial_number".equals(apiName)) {
				fieldIDs.put("discovered_serial_number", fieldID);
			}
		}

		return fieldIDs;
	}

	/**
	 * Sets POSITION of every layout mapping whose REFERRER is network_adapters to
	 * {"row":9502,"col":1}. That is one row after the 9501 used by addLayoutSectionMappingRow for
	 * new SNMP sections, so network adapters follow the SNMP section. The whole DataObject is
	 * written back even when no row matched.
	 */
	private void modifyNetworkAdapterSectionMapping(DataObject layoutMappingDO) throws Exception {
		if (layoutMappingDO == null || layoutMappingDO.isEmpty()) {
			logger.log(Level.WARNING, "No layout mappings configurations found for modification");
			return;
		}
		Iterator<Row> layoutSectionMappingRows = layoutMappingDO.getRows("LayoutSectionMapping",
				new Criteria(Column.getColumn("LayoutSectionMapping", "REFERRER"), "network_adapters",
						Criteria.EQUAL));
		while (layoutSectionMappingRows.hasNext()) {
			Row layoutSectionRow = layoutSectionMappingRows.next();
			// The position is stored as a JSON string, not as a nested object.
			layoutSectionRow.set("POSITION", new JSONObject().put("row", 9502).put("col", 1).toString());
			layoutMappingDO.updateRow(layoutSectionRow);
		}
		DataAccessUtil.getInstance().update(layoutMappingDO);
	}

	/**
	 * Returns, for each entity id, whether it already maps at least one of the SNMP fields. One
	 * mapped field is enough. For example, an entity with only sys_name mapped counts as true and
	 * receives none of the other four.
	 */
	private Map<Long, Boolean> checkEntityFieldMappings(List<Long> entityIDs, Map<String, Long> snmpFieldIDs)
			throws Exception {
		SelectQueryImpl entityFieldMappingQuery = buildEntityFieldMappingQuery(entityIDs, snmpFieldIDs);
		DataObject entityFieldMappingDO = DataAccessUtil.getInstance().get(entityFieldMappingQuery);

		Map<Long, Boolean> entityFieldStatus = initializeEntityFieldStatus(entityIDs);
		updateEntityFieldStatus(entityFieldMappingDO, entityFieldStatus);

		return entityFieldStatus;
	}

	/**
	 * EntityDefinition is left-joined to EntityFieldMapping, but the FIELD_ID filter drops
	 * entities with no SNMP mapping from the result. Those entities keep the false value from
	 * initializeEntityFieldStatus.
	 */
	private SelectQueryImpl buildEntityFieldMappingQuery(List<Long> entityIDs, Map<String, Long> snmpFieldIDs) {
		SelectQueryImpl query = new SelectQueryImpl(new Table("EntityDefinition"));
		Join entityDefinitionJoin = new Join("EntityDefinition", "EntityFieldMapping", new String[] { "ENTITY_ID" },
				new String[] { "ENTITY_ID" }, Join.LEFT_JOIN);
		query.addJoin(entityDefinitionJoin);
		query.addSelectColumn(Column.getColumn("EntityDefinition", "*"));
		query.addSelectColumn(Column.getColumn("EntityFieldMapping", "*"));

		Criteria entityCriteria = new Criteria(Column.getColumn("EntityDefinition", "ENTITY_ID"), entityIDs.toArray(),
				Criteria.IN);
		Criteria fieldCriteria = new Criteria(Column.getColumn("EntityFieldMapping", "FIELD_ID"),
				snmpFieldIDs.values().toArray(), Criteria.IN);
		query.setCriteria(entityCriteria.and(fieldCriteria));

		return query;
	}

	/**
	 * Every entity starts as false, so an entity absent from the query result is treated as
	 * missing all SNMP field mappings.
	 */
	private Map<Long, Boolean> initializeEntityFieldStatus(List<Long> entityIDs) {
		Map<Long, Boolean> status = new HashMap<>();
		for (Long entityID : entityIDs) {
			status.put(entityID, Boolean.FALSE);
		}
		return status;
	}

	/**
	 * Marks true each entity whose EntityDefinition row has at least one EntityFieldMapping row in
	 * the result. Since the query only fetched SNMP field ids, any such row is an SNMP mapping.
	 */
	private void updateEntityFieldStatus(DataObject entityFieldMappingDO, Map<Long, Boolean> entityFieldStatus)
			throws Exception {
		if (entityFieldMappingDO == null || entityFieldMappingDO.isEmpty()) {
			return;
		}

		Iterator<Row> entityDefRows = entityFieldMappingDO.getRows("EntityDefinition");

		while (entityDefRows.hasNext()) {
			Row entityDefRow = entityDefRows.next();
			Long entityID = (Long) entityDefRow.get("ENTITY_ID");

			if (entityID != null && hasAnyFieldMapping(entityFieldMappingDO, entityID)) {
				entityFieldStatus.put(entityID, Boolean.TRUE);
			}
		}
	}

	/**
	 * Filters the in-memory EntityFieldMapping rows by ENTITY_ID and reports whether at least one
	 * exists.
	 */
	private boolean hasAnyFieldMapping(DataObject entityFieldMappingDO, Long entityID) throws Exception {
		Iterator<Row> fieldMappingRows = entityFieldMappingDO.getRows("EntityFieldMapping",
				new Criteria(Column.getColumn("EntityFieldMapping", "ENTITY_ID"), entityID, Criteria.EQUAL));
		return fieldMappingRows.hasNext();
	}

	/**
	 * Builds one EntityFieldMapping row per field id for every entity still marked false, then
	 * inserts them all with a single add. For example, three entities with five field ids, one of
	 * them already mapped, give 2 × 5 = 10 new rows. Nothing is written when every entity is
	 * already mapped.
	 */
	private void createMissingEntityFieldMappings(Map<Long, Boolean> entityFieldStatus, Map<String, Long> snmpFieldIDs)
			throws Exception {
		DataObject entityFieldMappingUpdateDO = DataAccessUtil.getInstance().constructDataObject();
		int createdMappings = 0;

		for (Long entityID : entityFieldStatus.keySet()) {
			Boolean hasSNMPFields = entityFieldStatus.get(entityID);
			if (!hasSNMPFields) {
				createEntityFieldMappingRows(entityID, snmpFieldIDs, entityFieldMappingUpdateDO);
				createdMappings++;
			}
		}

		if (createdMappings > 0) {
			DataAccessUtil.getInstance().add(entityFieldMappingUpdateDO);
		}
	}

	/**
	 * The checked DataAccessException from addRow is rethrown as RuntimeException because the
	 * forEach lambda cannot throw checked exceptions; it then reaches the caller's catch in
	 * itProductTypeLayout.
	 */
	private void createEntityFieldMappingRows(Long entityID, Map<String, Long> snmpFieldIDs, DataObject dataObject) {
		snmpFieldIDs.values().forEach(fieldID -> {
			if (fieldID != null) {
				Row fieldMappingRow = new Row("EntityFieldMapping");
				fieldMappingRow.set("ENTITY_ID", entityID);
				fieldMappingRow.set("FIELD_ID", fieldID);
				try {
					dataObject.addRow(fieldMappingRow);
				} catch (DataAccessException e) {
					throw new RuntimeException(e);
				}
			} else {
				logger.log(Level.WARNING, "Skipping null field ID for entity: " + entityID);
			}
		});
	}

	/**
	 * Creates SNMP sections only for entities whose loaded sections have no SNMP field. When every
	 * entity already has one, it logs and returns without writing.
	 */
	private void addMissingSNMPSections(List<Long> itProductTypeIDs, DataObject layoutMappingDO,
			DataObject sectionConfigDO) throws Exception {
		Map<Long, Boolean> entitySectionStatus = checkExistingSNMPSections(itProductTypeIDs, sectionConfigDO);

		List<Long> entitiesNeedingSections = entitySectionStatus.entrySet().stream().filter(entry -> !entry.getValue())
				.map(Map.Entry::getKey).collect(Collectors.toList());

		if (entitiesNeedingSections.isEmpty()) {
			logger.log(Level.INFO, "No SNMP sections need to be created");
			return;
		}

		createSectionConfigsAndMappings(entitiesNeedingSections, layoutMappingDO);
	}

	/**
	 * Starts every entity at false, then marks those for which any loaded SectionConfig row with
	 * that ENTITY_ID contains SNMP fields. Only sections reached through the entities' layout
	 * mappings are considered.
	 */
	private Map<Long, Boolean> checkExistingSNMPSections(List<Long> entityIDs, DataObject sectionConfigDO)
			throws Exception {
		Map<Long, Boolean> entitySectionStatus = initializeEntitySectionStatus(entityIDs);
		updateEntitySectionStatus(sectionConfigDO, entitySectionStatus);
		return entitySectionStatus;
	}

	private Map<Long, Boolean> initializeEntitySectionStatus(List<Long> entityIDs) {
		Map<Long, Boolean> status = new HashMap<>();
		for (Long entityID : entityIDs) {
			status.put(entityID, Boolean.FALSE);
		}
		return status;
	}

	private void updateEntitySectionStatus(DataObject sectionConfigDO, Map<Long, Boolean> entitySectionStatus)
			throws Exception {
		if (sectionConfigDO == null || sectionConfigDO.isEmpty()) {
			return;
		}

		Iterator<Row> sectionConfigDORows = sectionConfigDO.getRows("SectionConfig");

		while (sectionConfigDORows.hasNext()) {
			Row sectionConfigRow = sectionConfigDORows.next();
			Long entityID = (Long) sectionConfigRow.get("ENTITY_ID");

			// Rows for entities outside the list are ignored, and once an entity is marked true
			// its remaining rows are not parsed again.
			if (entityID != null && entitySectionStatus.containsKey(entityID)
					&& Boolean.FALSE.equals(entitySectionStatus.get(entityID))
					&& containsSNMPFields(sectionConfigRow)) {
				entitySectionStatus.put(entityID, Boolean.TRUE);
			}
		}
	}

	/**
	 * Builds one SectionConfig row per needed entity, using the DISPLAY_NAME read from the
	 * EntityDefinition rows of the layout DataObject. An entity absent there, because it has no
	 * layout mapping, or without a display name, gets no section. The sections and their layout
	 * mappings are inserted together with one add.
	 */
	private void createSectionConfigsAndMappings(List<Long> entityIDs, DataObject layoutMappingDO) throws Exception {
		if (layoutMappingDO == null || layoutMappingDO.isEmpty()) {
			logger.log(Level.WARNING, "No entity layouts found for creating SNMP sections");
			return;
		}

		DataObject updateDO = DataAccessUtil.getInstance().constructDataObject();
		int createdSections = 0;

		Iterator<Row> entityDefRows = layoutMappingDO.getRows("EntityDefinition",
				new Criteria(Column.getColumn("EntityDefinition", "ENTITY_ID"), entityIDs.toArray(),
						Criteria.IN));

		while (entityDefRows.hasNext()) {
			Row entityDefRow = entityDefRows.next();
			Long entityId = (Long) entityDefRow.get("ENTITY_ID");
			String entityName = (String) entityDefRow.get("DISPLAY_NAME");

			if (entityId != null && entityName != null) {
				createSNMPSectionRow(entityId, entityName, updateDO);
				createdSections++;
			}
		}

		if (createdSections > 0) {
			// fillGeneratedValues must run before the mappings are built: it supplies the
			// SECTION_ID values that createLayoutSectionMappings copies into LayoutSectionMapping
			// rows.
			DataAccessUtil.getInstance().fillGeneratedValues(updateDO);
			createLayoutSectionMappings(updateDO, layoutMappingDO);
			DataAccessUtil.getInstance().add(updateDO);
		}
	}



    /**
     * Each new SectionConfig row is named after the product type's display name, marked neither
     * common nor subform, and tied to the entity by ENTITY_ID.
     */
    private void createSNMPSectionRow(Long entityId, String entityName, DataObject dataObject) throws DataAccessException {
        Row snmpSection = new Row("SectionConfig");
        snmpSection.set("NAME", entityName);
        snmpSection.set("FIELDATTRIBUTES", buildSNMPFieldAttributes());
        // COLUMNCOUNT is stored as the string "2", matching the two columns used by
        // buildSNMPFieldAttributes.
        snmpSection.set("COLUMNCOUNT", "2");
        snmpSection.set("IS_COMMON", false);
        snmpSection.set("IS_SUBFORM", false);
        snmpSection.set("ENTITY_ID", entityId);
        dataObject.addRow(snmpSection);
    }

    /**
     * Lays out the five SNMP fields on a two-column grid: sys_uptime and sys_location on row 1,
     * discovered_serial_number and sys_name on row 2, and sys_description alone on row 3, column
     * 1. These names are exactly the ones containsSNMPFields looks for, so a later run sees the
     * new section as present.
     */
    private String buildSNMPFieldAttributes() {
        JSONArray fieldArray = new JSONArray()
            .put(new JSONObject()
                .put("name", "sys_uptime")
                .put("position", new JSONObject().put("col", 1).put("row", 1)))
            .put(new JSONObject()
                .put("name", "sys_location")
                .put("position", new JSONObject().put("col", 2).put("row", 1)))
            .put(new JSONObject()
                .put("name", "discovered_serial_number")
                .put("position", new JSONObject().put("col", 1).put("row", 2)))
            .put(new JSONObject()
                .put("name", "sys_name")
                .put("position", new JSONObject().put("col", 2).put("row", 2)))
            .put(new JSONObject()
                .put("name", "sys_description")
                .put("position", new JSONObject().put("col", 1).put("row", 3)));
        return fieldArray.toString();
    }

    /**
     * Adds a LayoutSectionMapping for every SectionConfig row in the new-rows DataObject, so only
     * sections created in this run are mapped. Rows with a null entity id, or whose entity has no
     * layout, are skipped.
     */
    private void createLayoutSectionMappings(DataObject sectionDO, DataObject layoutMappingDO) throws Exception {
        Iterator<Row> sectionRows = sectionDO.getRows("SectionConfig");
        while (sectionRows.hasNext()) {
            Row sectionRow = sectionRows.next();
            Long sectionId = (Long) sectionRow.get("SECTION_ID");
            Long entityId = (Long) sectionRow.get("ENTITY_ID");
            if (entityId != null) {
                Long layoutId = getLayoutIdFromExistingData(entityId, layoutMappingDO);
                if (layoutId != null && sectionId != null) {
                    addLayoutSectionMappingRow(layoutId, sectionId, sectionDO);
                }
            }
        }
    }

    /**
     * Returns the LAYOUT_ID of the first EntityLayoutMapping row for the entity, or null. An
     * entity with several layouts therefore gets the new section on one of them only.
     */
    private Long getLayoutIdFromExistingData(Long entityId, DataObject layoutMappingDO) throws Exception {
        if (layoutMappingDO != null && !layoutMappingDO.isEmpty()) {
            Criteria criteria = new Criteria(Column.getColumn("EntityLayoutMapping", "ENTITY_ID"), entityId, Criteria.EQUAL);
            Iterator<Row> rows = layoutMappingDO.getRows("EntityLayoutMapping", criteria);
            if(rows.hasNext()){
                Row row = rows.next();
                return (Long) row.get("LAYOUT_ID");
            }
        }
        return null;
    }

    /**
     * Adds the new mapping to the same DataObject as its section, so both are inserted by the
     * caller's single add. An error here is only logged, leaving that section without a mapping.
     */
    private void addLayoutSectionMappingRow(Long layoutId, Long sectionId, DataObject dataObject) {
        try {
            if (dataObject != null) {
                Row layoutSectionMappingRow = new Row("LayoutSectionMapping");
                layoutSectionMappingRow.set("LAYOUT_ID", layoutId);
                layoutSectionMappingRow.set("SECTION_ID", sectionId);
                // New mappings go at row 9501, column 1, expanded, with FORM_TYPE "none";
                // modifyNetworkAdapterSectionMapping places network adapters at row 9502.
                layoutSectionMappingRow.set("POSITION", new JSONObject().put("row", 9501).put("col", 1).toString());
                layoutSectionMappingRow.set("COLLAPSED_STATE", "expanded");
                layoutSectionMappingRow.set("FORM_TYPE", "none");
                dataObject.addRow(layoutSectionMappingRow);
            }
        } catch (Exception e) {
            logger.log(java.util.logging.Level.SEVERE, "Error while adding layout section mapping row", e);
        }
    }

    /**
     * Lifts the max-length limit of user-defined additional-field columns, but only when an
     * upgrade record to build 15100 (isSDP) or 7700 exists; no patch number is checked. The first
     * pass covers AssetAdditionalFields tables, the second DepartmentAdditionalFields and, when
     * isSDP, SupportGroupAdditionalFields. Any exception ends the method with a log entry, so
     * later columns may stay unchanged.
     */
    public void increaseMaxSizeOfAdditionalFields() {
        try {
            Long upgradeBuildNumber = isSDP ? 15100L : 7700L ;
            Row upgradeRow = getUpgradeRow(upgradeBuildNumber);
            if (upgradeRow == null) {
                return;
            }
            logger.log(Level.INFO, "Starting to increase the size of Asset Additional Fields");
            SelectQuery sq = new SelectQueryImpl(Table.getTable("ColumnAliases"));
            sq.addSelectColumn(Column.getColumn("ColumnAliases", "COLUMNALIASESID"));
            sq.addSelectColumn(Column.getColumn("ColumnAliases", "TABLENAME"));
            sq.addSelectColumn(Column.getColumn("ColumnAliases", "COLUMNNAME"));
            // The * in "AssetAdditionalFields*" is the pattern character passed to LIKE, so every
            // table whose name starts with that prefix is included.
            Criteria cri = new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), "AssetAdditionalFields*", Criteria.LIKE, false);
            cri = cri.and(new Criteria(Column.getColumn("ColumnAliases", "IS_UDF"), (Object)true, Criteria.EQUAL, false));
            sq.setCriteria(cri);
            DataObject dObj = DataAccess.get(sq);
            if (dObj.containsTable("ColumnAliases")) {
                Iterator itr = dObj.getRows("ColumnAliases");
                while (itr.hasNext()) {
                    Row row = (Row) itr.next();
                    String tableName = row.getString("TABLENAME");
                    String columnName = row.getString("COLUMNNAME");
                    if (tableName != null && columnName != null) {
                        logger.log(Level.INFO, "Updating tablename " + tableName + " columnname " + columnName + " max length constraint to -1");
                        TableDefinition tableDefinition = MetaDataUtil.getTableDefinitionByName(tableName);
                        ColumnDefinition columnDefinition = tableDefinition.getColumnDefinitionByName(columnName);
                        if (columnDefinition == null) {
                            logger.log(Level.WARNING, "Column definition not found for table: " + tableName + ", column: " + columnName);
                            continue;
                        }
                        // The column definition from the metadata is changed in place to max
                        // length -1, as the log message records, and then sent to the database
                        // through an ALTER TABLE that modifies that one column. Each column is
                        // altered separately.
                        columnDefinition.setMaxLength(-1);
                        AlterTableQuery alterTable = new AlterTableQueryImpl(tableName);
                        alterTable.modifyColumn(columnName, columnDefinition);
                        DataAccess.alterTable(alterTable);
                        logger.log(Level.INFO, "Updated tablename " + tableName + " columnname " + columnName + " max length constraint to -1");
                    }
                }
            }
            sq = new SelectQueryImpl(Table.getTable("ColumnAliases"));
            sq.addSelectColumn(Column.getColumn("ColumnAliases", "COLUMNALIASESID"));
            sq.addSelectColumn(Column.getColumn("ColumnAliases", "TABLENAME"));
            sq.addSelectColumn(Column.getColumn("ColumnAliases", "COLUMNNAME"));
            cri = new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), "DepartmentAdditionalFields", Criteria.EQUAL, false);
            // The SupportGroupAdditionalFields condition is ORed onto the department condition
            // before IS_UDF is ANDed on, so the result is (department OR support group) AND
            // user-defined.
            if(BaseMigrationUtil.isSDP) {
                cri = cri.or(new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), "SupportGroupAdditionalFields", Criteria.EQUAL, false));
            }
            cri = cri.and(new Criteria(Column.getColumn("ColumnAliases", "IS_UDF"), (Object)true, Criteria.EQUAL, false));
            sq.setCriteria(cri);
            dObj = DataAccess.get(sq);
            if (dObj.containsTable("ColumnAliases")) {
                Iterator itr = dObj.getRows("ColumnAliases");
                while (itr.hasNext()) {
                    Row row = (Row) itr.next();
                    String tableName = row.getString("TABLENAME");
                    String columnName = row.getString("COLUMNNAME");
                    if (tableName != null && columnName != null) {
                        logger.log(Level.INFO, "Updating tablename " + tableName + " columnname " + columnName + " max length constraint to -1");
                        TableDefinition tableDefinition = MetaDataUtil.getTableDefinitionByName(tableName);
                        ColumnDefinition columnDefinition = tableDefinition.getColumnDefinitionByName(columnName);
                        if (columnDefinition == null) {
                            logger.log(Level.WARNING, "Column definition not found for table: " + tableName + ", column: " + columnName);
                            continue;
                        }
                        columnDefinition.setMaxLength(-1);
                        AlterTableQuery alterTable = new AlterTableQueryImpl(tableName);
                        alterTable.modifyColumn(columnName, columnDefinition);
                        DataAccess.alterTable(alterTable);
                        logger.log(Level.INFO, "Updated tablename " + tableName + " columnname " + columnName + " max length constraint to -1");
                    }
                }
            }
        } catch (Exception e) {
            logger.log(java.util.logging.Level.SEVERE, "Error while increasing the size of Asset Additional Fields", e);
            e.printStackTrace();
        }
    }

    /**
     * Sets TUPLE_PROPERTIES to {"limit":1000} on the switch_ports sub-entity mapping of the
     * default helpdesk. The row must match the name, display name, singular name and relational
     * mapping ANDed below. Errors are logged and printed, not thrown.
     */
    public void switchPortTupleProperty() {
        try{
            logger.log(Level.INFO, "Switch Port Tuple Property Update Started");
            JSONObject tupleProperties = new JSONObject();
            tupleProperties.put("limit", 1000);
            UpdateQuery query = new UpdateQueryImpl("SubEntityMapping");
            query.setUpdateColumn("TUPLE_PROPERTIES", tupleProperties.toString());
            Criteria c = new Criteria(new Column("SubEntityMapping", "NAME"), "switch_ports", Criteria.EQUAL);
            c = c.and( new Criteria(new Column("SubEntityMapping", "DISPLAY_NAME"), "sdp.inventory.switch.port", Criteria.EQUAL));
            c = c.and(new Criteria(new Column("SubEntityMapping", "SINGULAR_NAME"), "switch_port", Criteria.EQUAL));
            c = c.and(new Criteria(new Column("SubEntityMapping", "RELATIONAL_MAPPING"), "SwitchPort.SWITCHPORTID", Criteria.EQUAL));
            c = c.and(new  Criteria(new Column("SubEntityMapping", "HELPDESKID"), MDHSettings.getInstance().getDefaultHelpdeskId(), 0));
            query.setCriteria(c);
            DataAccess.update(query);
            logger.log(Level.INFO, "Switch Port Tuple Property Update Completed");
        }catch(Exception e){
            logger.log(Level.SEVERE, "Exception occurred while Switch Port Tuple Property Update", e);
            e.printStackTrace();
        }
    }

    /**
     * Lifts the max-length limit of non-key columns in CIAdditionalFields tables of the cmdb
     * category and in InstanceRelationship for the ci_type_association category. If either
     * category, or any matching alias, is missing, it logs and returns without altering. Failures
     * are wrapped in a new Exception that keeps the cause.
     */
    public void changeMaxLenConstraintForAdditionalFields() throws Exception{
        logger.log(java.util.logging.Level.INFO, "Inside changeMaxLenConstraintForAdditionalFields method");
        try {
            HashSet<String> defaultColumns = new HashSet<>(Arrays.asList("INSTANCE_ID", "SOURCE_INSTANCE_ID", "DESTINATION_INSTANCE_ID", "ASSOCIATION_TYPEID", "MODULE_RELATIONSHIPID", "HELPDESKID"));
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("EntityCategories"));
            selectQuery.addSelectColumn(Column.getColumn("EntityCategories", "CATEGORY_ID"));
            selectQuery.setCriteria(new Criteria(Column.getColumn("EntityCategories", "NAME"), "cmdb", Criteria.EQUAL));
            DataObject entityCategoriesDO = DataAccess.get(selectQuery);
            if(entityCategoriesDO.isEmpty()){
                logger.log(java.util.logging.Level.INFO, "No entity categories found for cmdb");
                return;
            }
            Long cmdbCategoryId = entityCategoriesDO.getFirstRow("EntityCategories").getLong("CATEGORY_ID");

            // The same query object is reused with only its criteria replaced, so the second
            // lookup selects CATEGORY_ID just as the first did.
            selectQuery.setCriteria(new Criteria(Column.getColumn("EntityCategories", "NAME"), "ci_type_association", Criteria.EQUAL));
            entityCategoriesDO = DataAccess.get(selectQuery);
            if(entityCategoriesDO.isEmpty()){
                logger.log(java.util.logging.Level.INFO, "No entity categories found for ci_type_association");
                return;
            }
            Long ciTypeAssociationCategoryId = entityCategoriesDO.getFirstRow("EntityCategories").getLong("CATEGORY_ID");
            selectQuery = new SelectQueryImpl(Table.getTable("ColumnAliases"));
            selectQuery.addSelectColumn(Column.getColumn("ColumnAliases", "COLUMNALIASESID"));
            selectQuery.addSelectColumn(Column.getColumn("ColumnAliases", "TABLENAME"));
            selectQuery.addSelectColumn(Column.getColumn("ColumnAliases", "COLUMNNAME"));
            Criteria cmdbCriteria = new Criteria(Column.getColumn("ColumnAliases","CATEGORY_ID"), cmdbCategoryId, Criteria.EQUAL);
            cmdbCriteria = cmdbCriteria.and(new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), "CIAdditionalFields*", Criteria.LIKE));

            Criteria relationshipCriteria = new Criteria(Column.getColumn("ColumnAliases","CATEGORY_ID"), ciTypeAssociationCategoryId, Criteria.EQUAL);
            relationshipCriteria = relationshipCriteria.and(new Criteria(Column.getColumn("ColumnAliases","TABLENAME"), "InstanceRelationship", Criteria.EQUAL));
            // The two AND groups are ORed: (cmdb category AND table LIKE CIAdditionalFields*) OR
            // (association category AND table InstanceRelationship).
            Criteria criteria = cmdbCriteria.or(relationshipCriteria);
            selectQuery.setCriteria(criteria);
            DataObject columnAliasesDO = DataAccess.get(selectQuery);
            if(columnAliasesDO.isEmpty()){
                logger.log(java.util.logging.Level.INFO, "No column aliases found for cmdb or ci_type_association");
                return;
            }else{
                Iterator iterator = columnAliasesDO.getRows("ColumnAliases");
                while(iterator.hasNext()){
                    Row row = (Row) iterator.next();
                    String tableName = row.getString("TABLENAME");
                    String columnName = row.getString("COLUMNNAME");
                    // Key columns are left alone: CIID on CIAdditionalFields tables, and the
                    // defaultColumns set on InstanceRelationship. For example, a relationship
                    // column HELPDESKID is skipped, while any other custom column is altered.
                    boolean isCIAdditionalField = tableName.startsWith("CIAdditionalFields") && !columnName.equals("CIID");
                    boolean isInstanceRelationship = tableName.startsWith("InstanceRelationship") && !defaultColumns.contains(columnName);

                    if(isCIAdditionalField || isInstanceRelationship) {
                        logger.log(java.util.logging.Level.INFO, "Updating tablename " + tableName + " columnname " + columnName + " max length constraint to -1");

                        TableDefinition tableDefinition = MetaDataUtil.getTableDefinitionByName(tableName);
                        ColumnDefinition columnDefinition = tableDefinition.getColumnDefinitionByName(columnName);
                        if (columnDefinition == null) {
                            logger.log(java.util.logging.Level.WARNING, "Column definition not found for table: " + tableName + ", column: " + columnName);
                            continue;
                        }
                        columnDefinition.setMaxLength(-1);

                        AlterTableQuery alterTable = new AlterTableQueryImpl(tableName);
                        alterTable.modifyColumn(columnName, columnDefinition);
                        DataAccess.alterTable(alterTable);

                        logger.log(java.util.logging.Level.INFO, "Updated tablename " + tableName + " columnname " + columnName + " max length constraint to -1");
                    }
                }
            }

        } catch(Exception e){
            logger.log(java.util.logging.Level.INFO, "Exception occurred while changing max length constraint for additional fields", e);
            throw new Exception("Error while altering table", e);
        }
    }

    /**
     * Sets PRODUCT_TYPE_LAST_MODIFIED_SOURCE on every Resources row that has a SystemInfo row (the
     * inner join on RESOURCEID = WORKSTATIONID) to the SOURCEID of the OperationSource named SCAN.
     * There is no other filter. A missing SCAN row makes the lookup throw, which is logged and
     * printed.
     */
    public void updateLastModifiedSource(){
        try {
            logger.log(java.util.logging.Level.INFO, "Inside updateLastModifiedSource method");
            UpdateQuery uq = new UpdateQueryImpl("Resources");
            uq.addJoin(new Join("Resources", "SystemInfo", new String[]{"RESOURCEID"}, new String[]{"WORKSTATIONID"}, Join.INNER_JOIN));
            Long scanSourceId =  (Long) DataAccessUtil.getInstance().get("OperationSource",new Criteria(Column.getColumn("OperationSource","NAME"),"SCAN",Criteria.EQUAL)).getFirstRow("OperationSource").get("SOURCEID");
            uq.setUpdateColumn("PRODUCT_TYPE_LAST_MODIFIED_SOURCE", scanSourceId);
            DataAccess.update(uq);
        }catch(Exception e ){
            logger.log(Level.INFO,"updateLastModifiedSource: problem while performing it" );
            e.printStackTrace();
        }
    }

    /**
     * Inserts an --add-opens option for jdk.management in front of -Djava.locale.providers=JRE in
     * the platform's run script under server.dir/bin. On Windows it also adds the option as a
     * wrapper parameter through UpdateEnvironmentVariables, which is initialized, given the
     * parameter, and then written back, in that order.
     */
    public void modifyWrapperAndRunForMetrack() throws Exception {
        logger.log(java.util.logging.Level.INFO, "Inside modifyWrapperAndRunForMetrack method");
        String filePath;
        String osName = System.getProperty("os.name").trim().toLowerCase(Locale.ENGLISH);
        String[] oldString = {"-Djava.locale.providers=JRE"};
        String[] newString = {"--add-opens=jdk.management/com.sun.management.internal=ALL-UNNAMED -Djava.locale.providers=JRE"};
        if (osName.indexOf("windows") != -1) {
            filePath = System.getProperty("server.dir") + File.separator + "bin" + File.separator + "run.bat";
        } else {
            filePath = System.getProperty("server.dir") + File.separator + "bin" + File.separator + "run.sh";
        }
        // modifyScriptFile, inherited, replaces each oldString entry with the matching newString
        // entry by position; the two booleans are its own options.
        modifyScriptFile(filePath,oldString, newString,false, true);
        logger.log(java.util.logging.Level.INFO, "Updated JVM options (METrack) in " + filePath);

        if(osName.indexOf("windows") != -1) {
            UpdateEnvironmentVariables updateEnvironmentVariables = UpdateEnvironmentVariables.getInstance();
            updateEnvironmentVariables.initialize();
                updateEnvironmentVariables.addWrapperParameter("wrapper.java.additional",
                    "--add-opens=jdk.management/com.sun.management.internal", "ALL-UNNAMED", false);
            updateEnvironmentVariables.writeToFile();
        }
    }

    /**
     * Windows only: lets the wrapper and run.bat stop when genKey fails. wrapper.conf gains an
     * on_exit.400 SHUTDOWN entry after the existing on_exit.1 line, and run.bat jumps to
     * END_NO_PAUSE when the genKey call returns a non-zero errorlevel.
     */
    public void addCustomErrorCodeForGenKeyInWrapper() throws Exception {
        logger.log(java.util.logging.Level.INFO, "Inside addCustomErrorCodeForGenKeyInWrapper");
        String osName = System.getProperty("os.name");
        if (osName == null || !osName.toLowerCase(Locale.ENGLISH).contains("windows")) {
            return;
        }

        String wrapperConfPath = System.getProperty("server.dir") + File.separator + "conf" + File.separator + "wrapper.conf";
        String runBatchPath = System.getProperty("server.dir") + File.separator + "bin" + File.separator + "run.bat";

        modifyScriptFile(wrapperConfPath,
            new String[] {"wrapper.event.jvm_prelaunch.command.on_exit.1=SHUTDOWN"},
            new String[] {"wrapper.event.jvm_prelaunch.command.on_exit.1=SHUTDOWN\n" +
                "# value 400 returned by prepare.bat on failure in genKey failure, logs will be present in jvm_prelaunch_genkey.log\n" +
                "wrapper.event.jvm_prelaunch.command.on_exit.400=SHUTDOWN"}, true, false);

        // The added line uses delayed-expansion syntax, !errorlevel!, so the value is read when
        // the line runs, right after the genKey call.
        modifyScriptFile(runBatchPath,
            new String[] {"call .\\genKey.bat https"},
            new String[] {"call .\\genKey.bat https\n" +
                "if !errorlevel! NEQ 0 goto END_NO_PAUSE"}, true, false);

        logger.log(java.util.logging.Level.INFO, "Updated wrapper.conf and run.bat with custom error code 400 for genKey failure");
    }

    /**
     * Normalises SoftwareList for non-isSCP installations: rows without a manufacturer get the
     * "Others" manufacturer, and PRODUCTVERSION and FILEVERSION matching the empty-string criteria
     * become "-". Each update runs as its own statement, and failures are logged and rethrown.
     */
    public void updateSWManufacturerAndProductVersion() throws Exception {
        try {
            if(BaseMigrationUtil.isSCP){
                return;
            }
            logger.log(java.util.logging.Level.INFO, "Started software manufacturer, product and file version update");
            SelectQuery selectQuery = new SelectQueryImpl(new Table("SoftwareManufacturer"));
            selectQuery.addSelectColumn(new Column("SoftwareManufacturer", "SWMANUFACTURERID"));
            Criteria OthersIdCrit = new Criteria(new Column("SoftwareManufacturer", "NAME"), "Others", Criteria.EQUAL);
            selectQuery.setCriteria(OthersIdCrit);
            // The id of the manufacturer named exactly "Others" is read from the first returned
            // row.
            Long othersId = DataAccess.get(selectQuery).getFirstRow("SoftwareManufacturer").getLong("SWMANUFACTURERID");
            logger.log(java.util.logging.Level.INFO, "Software manufacturer id of 'Others' is fetched");
            if (othersId != null) {
                UpdateQuery swMfUpdateQuery = new UpdateQueryImpl("SoftwareList");
                // The cast to Object picks the Criteria constructor that takes a value, with null
                // as the value to match.
                Criteria manufacturerCrit = new Criteria(new Column("SoftwareList", "SWMANUFACTURERID"), (Object)null, Criteria.EQUAL);
                swMfUpdateQuery.setCriteria(manufacturerCrit);
                swMfUpdateQuery.setUpdateColumn("SWMANUFACTURERID", othersId);
                DataAccess.update(swMfUpdateQuery);
                logger.log(java.util.logging.Level.INFO, "Software manufacturer is updated to others");
            }else{
                logger.log(java.util.logging.Level.INFO, "Software manufacturer others id is null");
            }

            UpdateQuery swProductVersionUQ = new UpdateQueryImpl("SoftwareList");
            Criteria pvCrit = new Criteria(new Column("SoftwareList", "PRODUCTVERSION"), "", Criteria.EQUAL);
            swProductVersionUQ.setCriteria(pvCrit);
            swProductVersionUQ.setUpdateColumn("PRODUCTVERSION", "-");
            DataAccess.update(swProductVersionUQ);
            logger.log(java.util.logging.Level.INFO, "Software product version updated as '-' for null values");

            UpdateQuery swFileVersionUQ = new UpdateQueryImpl("SoftwareList");
            Criteria fvCrit = new Criteria(new Column("SoftwareList", "FILEVERSION"), "", Criteria.EQUAL);
            swFileVersionUQ.setCriteria(fvCrit);
            swFileVersionUQ.setUpdateColumn("FILEVERSION", "-");
            DataAccess.update(swFileVersionUQ);
            logger.log(java.util.logging.Level.INFO, "Software file version updated as '-' for null values");
        }catch (Exception e){
            logger.log(Level.SEVERE, "Exception occurred while update software manufacturer or version", e);
            throw e;
        }
    }

     
     /**
      * Only for an upgrade to build 15100 with patch 7 (isSDP) or 7700 with patch 6, deletes
      * EntityFieldMapping rows of helpdesk 1 that map the Resources LOCATION field (API name
      * location) to any entity other than asset_asset. For example, if that field maps to
      * asset_asset and to one other product type, only the other product type's row is removed.
      * Errors are logged, printed and rethrown.
      */
     public void removeInvalidEntityFieldMappingEntries() throws DataAccessException { 
         try {
             Long buildNumber = isSDP ? 15100L : 7700L;
             Row upgradeRow = getUpgradeRow(buildNumber);
             if(upgradeRow== null){
                return ;
            }
            String patchNumberStr = upgradeRow.getString("PATCH_NUMBER");
            int patchNumber = 0;
            if (patchNumberStr != null) {
                patchNumber = Integer.parseInt(patchNumberStr);
            }
            // Only runs when the upgrade was made to this specific patch of the build
            int targetPatchNumber = isSDP ? 7 : 6;
            if (targetPatchNumber != patchNumber) {
                return;
            }
            logger.log(Level.INFO, "Starting to remove invalid entity field mapping entries");
            Long entityId = getEntityId("asset_asset");
            Long columnAliasesId = getColumnAliasesId("Resources", "LOCATION", "location");     
            if(entityId!=null && columnAliasesId!=null){
               SelectQuery sq = new SelectQueryImpl(Table.getTable("EntityFieldMapping"));
               sq.addSelectColumn(Column.getColumn("EntityFieldMapping", "ENTITY_ID"));
               sq.addSelectColumn(Column.getColumn("EntityFieldMapping", "FIELD_ID"));
               sq.addSelectColumn(Column.getColumn("EntityFieldMapping", "HELPDESKID"));

               // The NOT_EQUAL test on ENTITY_ID excludes the asset_asset mapping, so that row
               // always stays.
               Criteria cri = new Criteria(Column.getColumn("EntityFieldMapping", "ENTITY_ID"), entityId, Criteria.NOT_EQUAL, false);
               cri = cri.and(new Criteria(Column.getColumn("EntityFieldMapping", "FIELD_ID"), columnAliasesId, Criteria.EQUAL));
               cri = cri.and(new Criteria(Column.getColumn("EntityFieldMapping", "HELPDESKID"), 1L, Criteria.EQUAL));//NO I18N
               sq.setCriteria(cri);
               DataObject dObj = DataAccess.get(sq);
               if (dObj.containsTable("EntityFieldMapping")) {
                   // A null criteria deletes every row in the fetched DataObject; these are
                   // exactly the rows the query selected.
                   dObj.deleteRows("EntityFieldMapping", (Criteria) null);
                   DataAccess.update(dObj);
               }
               logger.log(Level.INFO, "Completed removing invalid entity field mapping entries");
            }
            
         } catch (Exception e) {
             logger.log(Level.SEVERE, "Error while removing invalid entity field mapping entries", e);
             e.printStackTrace();
             throw e;
         }
     }
     
     /**
      * Returns the COLUMNALIASESID of the first ColumnAliases row of helpdesk 1 matching
      * tableName, columnName and api_name, or null when none matches or the query fails (failures
      * are logged). The helpdesk is fixed at 1 whatever the thread's current helpdesk is.
      */
     public Long getColumnAliasesId(String tableName, String columnName, String api_name) {
         try {
             SelectQuery sq = new SelectQueryImpl(Table.getTable("ColumnAliases"));
             sq.addSelectColumn(Column.getColumn("ColumnAliases", "COLUMNALIASESID"));
             sq.addSelectColumn(Column.getColumn("ColumnAliases", "TABLENAME"));
             sq.addSelectColumn(Column.getColumn("ColumnAliases", "COLUMNNAME"));
             sq.addSelectColumn(Column.getColumn("ColumnAliases", "API_NAME"));
             sq.addSelectColumn(Column.getColumn("ColumnAliases", "HELPDESKID"));
             
             Criteria cri = new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), tableName, Criteria.EQUAL, false);
             cri = cri.and(new Criteria(Column.getColumn("ColumnAliases", "COLUMNNAME"), columnName, Criteria.EQUAL, false));
             cri = cri.and(new Criteria(Column.getColumn("ColumnAliases", "API_NAME"), api_name, Criteria.EQUAL, false));
             cri = cri.and(new Criteria(Column.getColumn("ColumnAliases", "HELPDESKID"), 1L, Criteria.EQUAL));//NO I18N
             sq.setCriteria(cri);
             
             DataObject dObj = DataAccess.get(sq);
             if (!dObj.containsTable("ColumnAliases")) {
                 return null;
             }
             
             Row columnAliasesRow = dObj.getFirstRow("ColumnAliases");
             return columnAliasesRow.getLong("COLUMNALIASESID");
         } catch (Exception e) {
             logger.log(Level.SEVERE, "Error while fetching column aliases id for table: " + tableName + ", column: " + columnName, e);
             return null;
         }
     }
     
     /**
      * Gets the entity ID from the EntityDefinition table based on entity name (API name)
      * @param entityName The API name of the entity
      * @return The entity ID, or null if not found or on error
      */
     public Long getEntityId(String entityName) {
         // The lookup is pinned to HELPDESKID 1 whatever the thread's current helpdesk is. When
         // several rows match, the first returned is used.
         try {
             SelectQuery sq = new SelectQueryImpl(Table.getTable("EntityDefinition"));
             sq.addSelectColumn(Column.getColumn("EntityDefinition", "ENTITY_ID"));
             sq.addSelectColumn(Column.getColumn("EntityDefinition", "API_NAME"));
             sq.addSelectColumn(Column.getColumn("EntityDefinition", "DISPLAY_NAME"));
             sq.addSelectColumn(Column.getColumn("EntityDefinition", "HELPDESKID"));
             
             Criteria cri = new Criteria(Column.getColumn("EntityDefinition", "API_NAME"), entityName, Criteria.EQUAL, false);
             cri = cri.and(new Criteria(Column.getColumn("EntityDefinition", "HELPDESKID"), 1L, Criteria.EQUAL));//NO I18N
             sq.setCriteria(cri);
             
             DataObject dObj = DataAccess.get(sq);
             if (!dObj.containsTable("EntityDefinition")) {
                 return null;
             }
             
             Row entityRow = dObj.getFirstRow("EntityDefinition");
             return entityRow.getLong("ENTITY_ID");
         } catch (Exception e) {
             logger.log(Level.SEVERE, "Error while fetching entity id for entity name: " + entityName, e);
             return null;
         }
     }
     
     
    /**
     * Rebuilds search indexes. For each module name it deletes
     * server.dir/LuceneIndex/<module>_index, clears its PendingIndexRecords, and re-queues every
     * row of the module's base table. Then, for each helpdesk, it moves the
     * PendingIndexRecords.RECORDID sequence past the largest primary key queued. All errors are
     * logged and swallowed, and finally restores the thread helpdesk and closes every JDBC
     * resource.
     */
    public void reIndexModule(String[] modules) throws Exception {
        String indexPath = System.getProperty("server.dir") + File.separator + "LuceneIndex"; //No I18N
        ResultSet rs = null;
        Connection conn = null;
        PreparedStatement stmt = null;
        Statement upStmt = null;
        Statement delStmt = null;

        Long portalID = null;
        try{
            portalID = com.calvodex.mdh.MDHThreadLocal.getHelpdesk();
            conn = RelationalAPI.getInstance().getConnection();
            // NAME is matched with LIKE, so wildcard characters in a module name widen the match.
            // Only the first matching SearchModule row is used.
            stmt = conn.prepareStatement("SELECT MODULEID,BASETABLE FROM SearchModule WHERE NAME like ?");
            upStmt = conn.createStatement();
            delStmt = conn.createStatement();
            HashMap<String, String> tableDetails = new HashMap<>();
            for (String module : modules) {
                try{
                    String moduleIndexPath = indexPath + File.separator + module + "_index";
                    File indexDir = new File(moduleIndexPath);
                    // The index directory is removed before any database change; if the module
                    // lookup then fails, the directory is already gone.
                    if(indexDir.exists() && indexDir.isDirectory()){
                        FileUtils.deleteDirectory(indexDir);
                    }
                    stmt.setString(1, module);
                    rs = stmt.executeQuery(); 
                    if(rs.next()){
                        Long moduleID = (Long) rs.getLong("MODULEID"); 
                        delStmt.executeUpdate("DELETE FROM PendingIndexRecords WHERE MODULEID = "+moduleID);
                        String tableName = rs.getString("BASETABLE");
                        TableDefinition baseTableObj = MetaDataUtil.getTableDefinitionByName(tableName);
                        // The first column of the base table's primary key is used. For a
                        // composite key only that first column is copied.
                        String primaryKeyColName = (String) baseTableObj.getPrimaryKey().getColumnList().get(0);
                        tableDetails.put(tableName, primaryKeyColName);
                        // Queues every base-table row with OPERATIONID 1 and its own HELPDESKID,
                        // using the primary key value as both RECORDID and PKCOLUMNVALUE. Because
                        // RECORDID takes primary key values, the sequence must then be moved
                        // beyond the largest one, which the loop below does.
                        String query = "INSERT INTO PendingIndexRecords(RECORDID,MODULEID,PKCOLUMNVALUE,OPERATIONID, HELPDESKID) SELECT "
                                +primaryKeyColName+","+moduleID+","+primaryKeyColName+",1 , HELPDESKID FROM "+tableName ;
                        logger.log(Level.INFO, "LuceneIndex Query {0}", query);     
                        upStmt.executeUpdate(query);
                    }
                }catch(Exception e){
                    // A failure on one module is logged and the loop moves on to the next, so the
                    // modules are independent of each other.
                    logger.log(Level.SEVERE, "Exception while reIndexing {0} module", new Object[]{module});   //No I18N
                }
            }
            
            // Each helpdesk id is set on the thread before querying, so the MAX queries and
            // sequence updates below run for that helpdesk.
            java.util.Set<Long> helpdeskIDs = com.calvodex.mdh.MDHSettings.getInstance().getHelpdeskDetails().keySet();
            for (Long helpdeskID : helpdeskIDs) {
                com.calvodex.mdh.MDHThreadLocal.setHelpdeskId(helpdeskID);

                long maxCount = 0;
                // maxCount becomes the largest primary key across all re-queued base tables. For
                // example, maxima of 120 and 4500 give 4500. Tables with no rows are skipped.
                for (String tableName : tableDetails.keySet()) {
                    String primaryKeyColName = tableDetails.get(tableName);
                    com.adventnet.ds.query.SelectQueryImpl sql = new com.adventnet.ds.query.SelectQueryImpl(com.adventnet.ds.query.Table.getTable(tableName));//No I18N
                    sql.addSelectColumn(com.adventnet.ds.query.Column.getColumn(tableName, primaryKeyColName).maximum());
                    DataObject countDO = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(sql);
                    if (countDO == null || countDO.isEmpty() || !countDO.containsTable(tableName)) {
                    } else {
                        Row r = countDO.getFirstRow(tableName);
                        if (r != null && r.getLong(primaryKeyColName) != null) {
                            long count = (long) r.getLong(primaryKeyColName);
                            if (maxCount < count) {
                                maxCount = count;
                            }
                        }
                    }
                }

                String seqName = "PendingIndexRecords.RECORDID";//NO I18N
                String seqGenTable = "SDSeqGenState";//No I18N
                String seqNameColumn = "SEQNAME";//No I18N
                String currentBatchEndColumn = "CURRENTBATCHEND";//No I18N

                // The default helpdesk keeps its sequence in SeqGenState, and every other helpdesk
                // in SDSeqGenState; the column names are the same in both.
                if (helpdeskID.equals(com.calvodex.mdh.MDHSettings.getInstance().getDefaultHelpdeskId())) {
                    seqGenTable = "SeqGenState";//No I18N
                    seqNameColumn = "SEQNAME";//No I18N
                    currentBatchEndColumn = "CURRENTBATCHEND";//No I18N
                }
                com.adventnet.ds.query.SelectQueryImpl sql = new com.adventnet.ds.query.SelectQueryImpl(com.adventnet.ds.query.Table.getTable(seqGenTable));
                sql.addSelectColumn(com.adventnet.ds.query.Column.getColumn(seqGenTable, "*"));//No I18N
                com.adventnet.ds.query.Criteria cri = new com.adventnet.ds.query.Criteria(com.adventnet.ds.query.Column.getColumn(seqGenTable, seqNameColumn), seqName, 0);
                sql.setCriteria(cri);
                DataObject seqGenDO = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(sql);
                if (seqGenDO.isEmpty() || !seqGenDO.containsTable(seqGenTable)) {
                    Row r = new Row(seqGenTable);
                    r.set(seqNameColumn, seqName);
                    // When maxCount + 1000 lies in the range allowed by MDHSettings, the batch end
                    // becomes maxCount + 300, so 4500 gives 4800. Otherwise a new
                    // ESMSequenceConfig block is added, starting one after the current largest
                    // END_SEQUENCE and spanning 100000000 values, and the batch end is set to that
                    // block's start. If no ESMSequenceConfig row exists, the new sequence row is
                    // added without a batch end.
                    if (com.calvodex.mdh.MDHSettings.getInstance().isInAllowedRange(maxCount + 1000L)) {
                        r.set(currentBatchEndColumn, maxCount + 300L);
                    } else {
                        SelectQuery esmSeqQuery = new SelectQueryImpl(Table.getTable("ESMSequenceConfig"));//No I18N
                        esmSeqQuery.addSelectColumn(Column.getColumn("ESMSequenceConfig", "END_SEQUENCE").maximum());//No I18N
                        DataObject esmSeqDO = DataAccess.get(esmSeqQuery);
                        if (esmSeqDO != null && !esmSeqDO.isEmpty() && esmSeqDO.containsTable("ESMSequenceConfig")) {//No I18N
                            Row esmSeqRow = esmSeqDO.getFirstRow("ESMSequenceConfig");//No I18N
                            long endSequence = esmSeqRow.getLong("END_SEQUENCE");//No I18N
                            Row esmSeqConfigRow = new Row("ESMSequenceConfig");//No I18N
                            esmSeqConfigRow.set("START_SEQUENCE", endSequence + 1);//No I18N
                            esmSeqConfigRow.set("END_SEQUENCE", endSequence + 100000000);//No I18N
                            esmSeqDO.addRow(esmSeqConfigRow);
                            DataAccessUtil.getInstance().add(esmSeqDO);
                            r.set(currentBatchEndColumn, endSequence + 1);
                        }
                    }
                    seqGenDO.addRow(r);
                    com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().add(seqGenDO);
                } else {
                    Row seqGenRow = seqGenDO.getRow(seqGenTable, cri);
                    // An existing sequence row is changed only when its batch end is below
                    // maxCount; otherwise it is left as it is.
                    if (((long) seqGenRow.getLong(currentBatchEndColumn)) < maxCount) {
                        if (com.calvodex.mdh.MDHSettings.getInstance().isInAllowedRange(maxCount + 1000L)) {
                            seqGenRow.set(currentBatchEndColumn, maxCount + 300L);
                        } else {
                            SelectQuery esmSeqQuery = new SelectQueryImpl(Table.getTable("ESMSequenceConfig"));//No I18N
                            esmSeqQuery.addSelectColumn(Column.getColumn("ESMSequenceConfig", "END_SEQUENCE").maximum());//No I18N
                            DataObject esmSeqDO = DataAccess.get(esmSeqQuery);
                            if (esmSeqDO != null && !esmSeqDO.isEmpty() && esmSeqDO.containsTable("ESMSequenceConfig")) {//No I18N
                                Row esmSeqRow = esmSeqDO.getFirstRow("ESMSequenceConfig");//No I18N
                                long endSequence = esmSeqRow.getLong("END_SEQUENCE");//No I18N
                                Row esmSeqConfigRow = new Row("ESMSequenceConfig");//No I18N
                                esmSeqConfigRow.set("START_SEQUENCE", endSequence + 1);//No I18N
                                esmSeqConfigRow.set("END_SEQUENCE", endSequence + 100000000);//No I18N
                                esmSeqDO.addRow(esmSeqConfigRow);
                                DataAccessUtil.getInstance().add(esmSeqDO);
                                seqGenRow.set(currentBatchEndColumn, endSequence + 1);
                            }
                        }
                        seqGenDO.updateRow(seqGenRow);
                        com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().update(seqGenDO);
                    }
                }
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while reIndexing", ex);  //No I18N
        } finally{
            // The previous helpdesk is restored first, so a later close failure cannot leave the
            // thread on the last helpdesk of the loop.
            com.calvodex.mdh.MDHThreadLocal.setHelpdeskId(portalID);
            if(rs!=null){
                rs.close();
            }
            if(stmt!=null){
                stmt.close();
            }
            if(upStmt!=null){
                upStmt.close();
            }
            if(delStmt!=null){
                delStmt.close();
            }
            if(conn!=null){
                conn.close();
            }
        }
    }

    /*
     * To remove the inconsistent data from the UserSiteMapping table
     * */
     
     public void removeInconsistentDataFromUserSiteMapping() throws Exception {
     // For every helpdesk, finds UserSiteMapping rows whose USERID has no PortalTechnicians row,
     // logs each one, and deletes them through a subquery on USERSITEMAPPINGID. Any failure is
     // logged, printed and rethrown, and the previous thread helpdesk is restored in finally.
     logger.log(Level.INFO, "removeInconsistentDataFromUserSiteMapping Started");
     Long recordsCount = 0L;
     Long oldHelpDeskId = MDHThreadLocal.getHelpdesk();
     Map helpdeskDetails = MDHSettings.getInstance().getAllHelpdeskNames();
     try {
     for (Object keyObj : helpdeskDetails.keySet()) {
     SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("UserSiteMapping"));
     selectQuery.addSelectColumn(Column.getColumn("UserSiteMapping", "*"));
     // Both joins are left joins. The only filter is a null PortalTechnicians.USERID, that is, the
     // mapping's user is not a technician.
     Join technicianJoin = new Join("UserSiteMapping", "PortalTechnicians", new String[]{"USERID"}, new String[]{"USERID"}, Join.LEFT_JOIN);
     selectQuery.addJoin(technicianJoin);
     Join portalUserJoin = new Join("UserSiteMapping", "PortalUsers", new String[]{"USERID", "HELPDESKID"}, new String[]{"USERID", "HELPDESKID"}, Join.LEFT_JOIN);
     selectQuery.addJoin(portalUserJoin);
     Criteria technicianNullCriteria = new Criteria(Column.getColumn("PortalTechnicians", "USERID"), null, Criteria.EQUAL);
     selectQuery.setCriteria(technicianNullCriteria);
     // The helpdesk is set before both the fetch and the delete, so both run under the same
     // helpdesk id.
     MDHThreadLocal.setHelpdeskId((Long) keyObj);
     DataObject dataObject = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get(selectQuery);
     if (dataObject.containsTable("UserSiteMapping")) {
     Iterator itr = dataObject.getRows("UserSiteMapping");
     while (itr.hasNext()) {
     recordsCount++;
     Row row = (Row) itr.next();
     logger.log(Level.INFO, row.toString());
     }
     }
     // The delete runs only when the fetch returned rows. The counter is reset after each delete,
     // so the next helpdesk's decision depends only on its own rows.
     if (recordsCount > 0) {
     SelectQuery deleteSubQuery = new SelectQueryImpl(Table.getTable("UserSiteMapping"));
     deleteSubQuery.addSelectColumn(Column.getColumn("UserSiteMapping", "USERSITEMAPPINGID"));
     deleteSubQuery.addJoin(technicianJoin);
     deleteSubQuery.addJoin(portalUserJoin);
     deleteSubQuery.setCriteria(technicianNullCriteria);
     // The delete selects its rows again through a subquery with the same joins and criteria,
     // instead of deleting the fetched DataObject.
     com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("UserSiteMapping", "USERSITEMAPPINGID"), new DerivedColumn("USERSITEMAPPINGID", deleteSubQuery), Criteria.IN));// No I18N
     recordsCount = 0L;
     }
     }
     logger.log(Level.INFO, "removeInconsistentDataFromUserSiteMapping Completed.");
     } catch (Exception e) {
     logger.log(Level.SEVERE, "Exception occurred while deleting the usersitemapping table");
     e.printStackTrace();
     throw e;
     } finally {
     MDHThreadLocal.setHelpdeskId(oldHelpDeskId);
     }
     
     }
     
    /**
     * For every helpdesk where the Assets or CMDBModule module is disabled, deletes that module's
     * PendingIndexRecords. The SearchModule ids of asset_asset and cmdb are looked up once, before
     * the loop. Errors are logged, and the thread's helpdesk is restored in finally.
     */
    public void deleteInvalidLicenseRecords() {
        java.lang.Long portalID = com.calvodex.mdh.MDHThreadLocal.getHelpdesk();
        try {
            SelectQuery sql = new SelectQueryImpl(Table.getTable("SearchModule"));
            sql.addSelectColumn(Column.getColumn("SearchModule", "MODULEID"));
            sql.addSelectColumn(Column.getColumn("SearchModule", "NAME"));

            // Both module names are fetched in one query and then picked out of the result by
            // exact name.
            Criteria criteria = new Criteria(Column.getColumn("SearchModule", "NAME"), new String[]{"asset_asset", "cmdb"}, Criteria.IN);
            sql.setCriteria(criteria);

            DataObject dataObject = DataAccessUtil.getInstance().get(sql);

            Long assetID = null;
            Long cmdbID = null;

            if (dataObject != null && !dataObject.isEmpty() && dataObject.containsTable("SearchModule")) {
                assetID = dataObject.getRow("SearchModule", new Criteria(Column.getColumn("SearchModule", "NAME"), "asset_asset", Criteria.EQUAL)).getLong("MODULEID");
                cmdbID = dataObject.getRow("SearchModule", new Criteria(Column.getColumn("SearchModule", "NAME"), "cmdb", Criteria.EQUAL)).getLong("MODULEID");
            }

            Set<Long> helpdeskIDs = MDHSettings.getInstance().getHelpdeskDetails().keySet();
            for (Long helpdeskID : helpdeskIDs) {
                MDHThreadLocal.setHelpdeskId(helpdeskID);
                // Module availability is checked per helpdesk after the helpdesk id is set on the
                // thread, so each helpdesk is judged by its own configuration.
                if (!ServiceDeskUtil.getInstance().isModuleEnabled("Assets")) {
                    logger.log(Level.INFO, "deleting asset records in pending index records for helpdesk id : {0}", new Object[]{helpdeskID});
                    DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("PendingIndexRecords", "MODULEID"), assetID, Criteria.EQUAL));
                }
                if (!ServiceDeskUtil.getInstance().isModuleEnabled("CMDBModule")) {
                    logger.log(Level.INFO, "deleting cmdb records in pending index records for helpdesk id : {0}", new Object[]{helpdeskID});
                    DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("PendingIndexRecords", "MODULEID"), cmdbID, Criteria.EQUAL));
                }
            }

        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error while deleting invalid license records", e);
        } finally {
            MDHThreadLocal.setHelpdeskId(portalID);
        }
    }
    
    




    // Rewrites the stored audit history sub-report queries, matched by SUBQUERYID.
    public void updateAuditHistoryQueries() throws Exception {
        // Builds five SQL report texts keyed "1" to "5", loads every SubQueryReport row, and
        // replaces QUERY only where SUBQUERYID equals one of those keys. All changes go out in one
        // update. Rows with other ids are untouched, and errors are logged, printed and rethrown.
        try {
            JSONObject subReportQueryObj = new JSONObject();

            // Hardware change history per workstation from SCAN operations. OPERATIONTIME is
            // divided by 1000 for FROM_UNIXTIME, so it is treated as epoch milliseconds, and shown
            // as hour:minute. Message keys such as sdp.purchase.history.changedfrom are embedded
            // as literal text. Drive sizes are divided by 1024 * 1024, so a PREV_VALUE of
            // 2147483648 shows as 2048 followed by the MB key.
            subReportQueryObj.put("1","select max(AssetHistoryGroup.RESOURCEID) as \" WORKSTATIONID \" , ( CASE WHEN AssetSubHistoryDiff.TABLE_NAME = 'NetworkInfo' THEN "+
      "CONCAT( CONCAT( CAST( HOUR( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) ) AS CHAR(2) ), ':', "+
      "CAST( MINUTE( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) ) AS CHAR(2) ) ), "+
      "' - sdp.inventory.detailWS.networkTitle(', max(AssetSubHistoryDiff.TABLE_COLUMN_NAME), ') "+
      "sdp.purchase.history.changedfrom ', COALESCE(max(AssetSubHistoryDiff.PREV_VALUE), '0'), ' "+
      "sdp.purchase.history.to ', max(AssetSubHistoryDiff.CURRENT_VALUE) ) WHEN AssetSubHistoryDiff.TABLE_NAME = 'OsInfo' THEN "+
      "CONCAT( CONCAT( CAST( HOUR( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) ) AS CHAR(2) ), ':', "+
      "CAST( MINUTE( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) ) AS CHAR(2) ) ), "+
      "' - sdp.inventory.workstations.listview.os (', max(AssetSubHistoryDiff.TABLE_COLUMN_NAME), ') "+
      "sdp.purchase.history.changedfrom ', COALESCE(max(AssetSubHistoryDiff.PREV_VALUE), '0'), ' "+
      "sdp.purchase.history.to ', max(AssetSubHistoryDiff.CURRENT_VALUE) ) WHEN AssetSubHistoryDiff.TABLE_NAME = 'PrinterInfo' THEN "+
      "CONCAT( CONCAT( CAST( HOUR( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) ) AS CHAR(2) ), ':', "+
      "CAST( MINUTE( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) ) AS CHAR(2) ) ), "+
      "' - sdp.inventory.breadcrumb.printers(', max(AssetSubHistoryDiff.TABLE_COLUMN_NAME), ') "+
      "sdp.purchase.history.changedfrom ', COALESCE(max(AssetSubHistoryDiff.PREV_VALUE), '0'), ' "+
      "sdp.purchase.history.to ', max(AssetSubHistoryDiff.CURRENT_VALUE) ) WHEN AssetSubHistoryDiff.TABLE_NAME = 'ProcessorInfo' THEN "+
      "CONCAT( CONCAT( CAST( HOUR( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) ) AS CHAR(2) ), ':', "+
      "CAST( MINUTE( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) ) AS CHAR(2) ) ), "+
      "' - sdp.inventory.detailWS.processorTitle (', max(AssetSubHistoryMapping.SEC_PK_VALUE), ')', "+
      "max(AssetSubHistoryDiff.TABLE_COLUMN_NAME), ' sdp.purchase.history.changedfrom ', COALESCE(max(AssetSubHistoryDiff.PREV_VALUE), '0'), ' "+
      "sdp.purchase.history.to ', max(AssetSubHistoryDiff.CURRENT_VALUE) ) "+
      "WHEN AssetSubHistoryDiff.TABLE_NAME = 'PhysicalDriveInfo' THEN "+
      "CONCAT( CONCAT( CAST( HOUR( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) ) AS CHAR(2) ), ':', "+
      "CAST( MINUTE( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) ) AS CHAR(2) ) ), "+
      "' - sdp.inventory.wsDetailView.hw.phyDriveTitle ', '''', max(AssetSubHistoryMapping.SEC_PK_VALUE), '''"+
      "(', max(AssetSubHistoryDiff.TABLE_COLUMN_NAME), ') sdp.purchase.history.changedfrom ', "+
      "( CAST( CAST(max(AssetSubHistoryDiff.PREV_VALUE) AS BIGINT) /"+
      "(1024 * 1024) AS CHAR ) ), ' sdp.reports.units.mb "+
      "sdp.purchase.history.to ', CAST( CAST(max(AssetSubHistoryDiff.CURRENT_VALUE) AS BIGINT) /(1024 * 1024) AS CHAR ), ' sdp.reports.units.mb "+
      "' ) WHEN AssetSubHistoryDiff.TABLE_NAME = 'DriveInfo' THEN "+
      "CONCAT( CONCAT( CAST( HOUR( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) ) AS CHAR(2) ), ':', "+
      "CAST( MINUTE( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) ) AS CHAR(2) ) ), "+
      "' - sdp.inventory.wsDetailView.ws.drive ', '''', max(AssetSubHistoryMapping.SEC_PK_VALUE), '''"+
      "(', max(AssetSubHistoryDiff.TABLE_COLUMN_NAME), ') sdp.purchase.history.changedfrom ', "+
      "( CAST( CAST(max(AssetSubHistoryDiff.PREV_VALUE) AS BIGINT) /(1024 * 1024) AS CHAR ) ), "+
      "' sdp.reports.units.mb sdp.purchase.history.to ', "+
      "( CAST( CAST(max(AssetSubHistoryDiff.CURRENT_VALUE) AS BIGINT) /(1024 * 1024) AS CHAR ) ), "+
      "' sdp.reports.units.mb ' ) WHEN AssetSubHistoryDiff.TABLE_NAME = 'DriveInfo' THEN "+
      "CONCAT( CAST( HOUR( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) ) AS CHAR(2) ), ':', "+
      "( CAST( MINUTE( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) ) AS CHAR(2) ) ), "+
      "' - sdp.inventory.wsDetailView.ws.drive ', '''', max(AssetSubHistoryMapping.SEC_PK_VALUE), '''"+
      "(', max(AssetSubHistoryDiff.TABLE_COLUMN_NAME), ') sdp.purchase.history.changedfrom ', "+
      "( CAST( COALESCE(max(AssetSubHistoryDiff.PREV_VALUE), '-') AS CHAR ) ), "+
      "' sdp.purchase.history.to ', ( CAST(max(AssetSubHistoryDiff.CURRENT_VALUE) AS CHAR) ) ) "+
      "WHEN AssetSubHistoryDiff.TABLE_NAME = 'HardDiskInfo' THEN "+
      "CONCAT( CONCAT( CAST( HOUR( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) ) AS CHAR(2) ), ':', "+
      "CAST( MINUTE( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) ) AS CHAR(2) ) ), "+
      "' - sdp.folder.software.harddriveinfo ', '''', max(AssetSubHistoryMapping.SEC_PK_VALUE), '''"+
      "(', max(AssetSubHistoryDiff.TABLE_COLUMN_NAME), ') sdp.purchase.history.changedfrom ', "+
      "( CAST( CAST(max(AssetSubHistoryDiff.PREV_VALUE) AS BIGINT) /(1024 * 1024) AS CHAR ) ), "+
      "' sdp.reports.units.mb sdp.purchase.history.to ', "+
      "( CAST( CAST(max(AssetSubHistoryDiff.CURRENT_VALUE) AS BIGINT) /(1024 * 1024) AS CHAR ) ), "+
      "' sdp.reports.units.mb ' ) WHEN AssetSubHistoryDiff.TABLE_NAME = 'HardDiskInfo' THEN "+
      "CONCAT( CONCAT( CAST( HOUR( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) ) AS CHAR(2) ), ':', "+
      "CAST( MINUTE( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) ) AS CHAR(2) ) ), "+
      "' - (', max(AssetSubHistoryDiff.TABLE_COLUMN_NAME), ') "+
      "sdp.purchase.history.changedfrom ', COALESCE(max(AssetSubHistoryDiff.PREV_VALUE), '0'), ' "+
      "sdp.purchase.history.to ', max(AssetSubHistoryDiff.CURRENT_VALUE) ) "+
      "WHEN AssetHistoryDiff.TABLE_NAME = 'NetworkInfo' and AssetSubHistory.OPERATION = 'delete' THEN "+
      "CONCAT( CONCAT( CAST( HOUR( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) ) AS CHAR(2) ), ':', "+
      "CAST( MINUTE( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) ) AS CHAR(2) ) ), "+
      "' - sdp.inventory.detailWS.networkTitle(', max(AssetHistoryDiff.TABLE_COLUMN_NAME), ')''', max(AssetSubHistoryMapping.SEC_PK_VALUE), ''''"+
      ", ' sdp.inventory.resource.history.removed' ) WHEN AssetHistoryDiff.TABLE_NAME = 'NetworkInfo' and AssetSubHistory.OPERATION = 'add' THEN "+
      "CONCAT( CONCAT( CAST( HOUR( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) ) AS CHAR(2) ), ':', "+
      "CAST( MINUTE( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) ) AS CHAR(2) ) ), "+
      "' - sdp.inventory.detailWS.networkTitle', '''', max(AssetSubHistoryMapping.SEC_PK_VALUE), '''"+
      "', ' sdp.itil.propview.added' ) WHEN AssetHistoryDiff.TABLE_NAME = 'OsInfo' and AssetSubHistory.OPERATION = 'delete' THEN "+
      "CONCAT( CONCAT( CAST( HOUR( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) ) AS CHAR(2) ), ':', "+
      "CAST( MINUTE( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) ) AS CHAR(2) ) ), "+
      "' - sdp.inventory.workstations.listview.os ', '''', max(AssetSubHistoryMapping.SEC_PK_VALUE), '''"+
      "', ' sdp.inventory.software.listView.uninstalled' ) WHEN AssetHistoryDiff.TABLE_NAME = 'PrinterInfo' and AssetSubHistory.OPERATION = 'delete' THEN "+
      "CONCAT( CONCAT( CAST( HOUR( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) ) AS CHAR(2) ), ':', "+
      "CAST( MINUTE( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) ) AS CHAR(2) ) ), "+
      "' - sdp.inventory.breadcrumb.printers(', max(AssetHistoryDiff.TABLE_COLUMN_NAME), ')''', max(AssetSubHistoryMapping.SEC_PK_VALUE), ''''"+
      ", ' sdp.inventory.resource.history.removed' ) WHEN AssetHistoryDiff.TABLE_NAME = 'PrinterInfo' and AssetSubHistory.OPERATION = 'add' THEN "+
      "CONCAT( CONCAT( CAST( HOUR( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) ) AS CHAR(2) ), ':', "+
      "CAST( MINUTE( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) ) AS CHAR(2) ) ), "+
      "' - sdp.inventory.breadcrumb.printers', '''', max(AssetSubHistoryMapping.SEC_PK_VALUE), '''"+
      "', ' sdp.itil.propview.added' ) WHEN AssetHistoryDiff.TABLE_NAME = 'OsInfo' and AssetSubHistory.OPERATION = 'add' THEN "+
      "CONCAT( CONCAT( CAST( HOUR( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) ) AS CHAR(2) ), ':', "+
      "CAST( MINUTE( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) ) AS CHAR(2) ) ), "+
      "' - sdp.inventory.workstations.listview.os ', '''', max(AssetSubHistoryMapping.SEC_PK_VALUE), '''"+
      "', ' sdp.inventory.software.listView.installed' ) WHEN AssetHistoryDiff.TABLE_NAME = 'ProcessorInfo' and AssetSubHistory.OPERATION = 'delete' THEN "+
      "CONCAT( CONCAT( CAST( HOUR( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) ) AS CHAR(2) ), ':', "+
      "CAST( MINUTE( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) ) AS CHAR(2) ) ), "+
      "' - sdp.inventory.detailWS.processorTitle ', '''', max(AssetSubHistoryMapping.SEC_PK_VALUE), '''"+
      "', ' sdp.inventory.resource.history.removed' ) WHEN AssetHistoryDiff.TABLE_NAME = 'ProcessorInfo' and AssetSubHistory.OPERATION = 'add' THEN "+
      "CONCAT( CONCAT( CAST( HOUR( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) ) AS CHAR(2) ), ':', "+
      "CAST( MINUTE( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) ) AS CHAR(2) ) ), "+
      "' - sdp.inventory.detailWS.processorTitle ', '''', max(AssetSubHistoryMapping.SEC_PK_VALUE), '''"+
      "', ' sdp.itil.propview.added' ) WHEN AssetHistoryDiff.TABLE_NAME = 'PhysicalDriveInfo' and AssetSubHistory.OPERATION = 'delete' THEN "+
      "CONCAT( CONCAT( CAST( HOUR( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) ) AS CHAR(2) ), ':', "+
      "CAST( MINUTE( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) ) AS CHAR(2) ) ), "+
      "' - sdp.inventory.wsDetailView.hw.phyDriveTitle ', '''', max(AssetSubHistoryMapping.SEC_PK_VALUE), '''"+
      "', ' sdp.inventory.resource.history.removed' ) WHEN AssetHistoryDiff.TABLE_NAME = 'PhysicalDriveInfo' and AssetSubHistory.OPERATION = 'add' THEN "+
      "CONCAT( CONCAT( CAST( HOUR( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) ) AS CHAR(2) ), ':', "+
      "CAST( MINUTE( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) ) AS CHAR(2) ) ), "+
      "' - sdp.inventory.wsDetailView.hw.phyDriveTitle ', '''', max(AssetSubHistoryMapping.SEC_PK_VALUE), '''"+
      "', ' sdp.itil.propview.added' ) WHEN AssetHistoryDiff.TABLE_NAME = 'DriveInfo' and AssetSubHistory.OPERATION = 'delete' THEN "+
      "CONCAT( CONCAT( CAST( HOUR( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) ) AS CHAR(2) ), ':', "+
      "CAST( MINUTE( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) ) AS CHAR(2) ) ), "+
      "' - sdp.inventory.wsDetailView.ws.drive ', '''', max(AssetSubHistoryMapping.SEC_PK_VALUE), '''"+
      "', ' sdp.inventory.resource.history.removed' ) WHEN AssetHistoryDiff.TABLE_NAME = 'DriveInfo' and AssetSubHistory.OPERATION = 'add' THEN "+
      "CONCAT( CONCAT( CAST( HOUR( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) ) AS CHAR(2) ), ':', "+
      "CAST( MINUTE( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) ) AS CHAR(2) ) ), "+
      "' - sdp.inventory.wsDetailView.ws.drive ', '''', max(AssetSubHistoryMapping.SEC_PK_VALUE), '''"+
      "', ' sdp.itil.propview.added' ) WHEN AssetHistoryDiff.TABLE_NAME = 'HardDiskInfo' and AssetSubHistory.OPERATION = 'delete' THEN "+
      "CONCAT( CONCAT( CAST( HOUR( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) ) AS CHAR(2) ), ':', "+
      "CAST( MINUTE( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) ) AS CHAR(2) ) ), "+
      "' - sdp.folder.software.harddriveinfo ', '''', max(AssetSubHistoryMapping.SEC_PK_VALUE), '''"+
      "', ' sdp.inventory.resource.history.removed' ) WHEN AssetHistoryDiff.TABLE_NAME = 'HardDiskInfo' and AssetSubHistory.OPERATION = 'add' THEN "+
      "CONCAT( CONCAT( CAST( HOUR( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) ) AS CHAR(2) ), ':', "+
      "CAST( MINUTE( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) ) AS CHAR(2) ) ), "+
      "' - sdp.folder.software.harddriveinfo ', '''', max(AssetSubHistoryMapping.SEC_PK_VALUE), '''"+
      "', ' sdp.itil.propview.added' ) WHEN AssetSubHistory.OPERATION = 'delete' THEN "+
      "CONCAT( CONCAT( CAST( HOUR( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) ) AS CHAR(2) ), ':', "+
      "CAST( MINUTE( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) ) AS CHAR(2) ) ), "+
      "' - (', max(AssetHistoryDiff.TABLE_COLUMN_NAME), ')''', max(AssetSubHistoryMapping.SEC_PK_VALUE), ''''"+
      ", ' sdp.inventory.resource.history.removed' ) WHEN AssetSubHistory.OPERATION = 'add' THEN "+
      "CONCAT( CONCAT( CAST( HOUR( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) ) AS CHAR(2) ), ':', "+
      "CAST( MINUTE( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) ) AS CHAR(2) ) ), "+
      "' - (', max(AssetHistoryDiff.TABLE_COLUMN_NAME), ') ''', max(AssetSubHistoryMapping.SEC_PK_VALUE), ''''"+
      ", ' sdp.itil.propview.added' ) "+
      "WHEN AssetHistoryDiff.TABLE_COLUMN_NAME in ('RESOURCENAME', 'COMPONENTID', 'SERVICETAG') THEN CONCAT( "+
      "RTRIM( CAST( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) AS NCHAR ) ), "+
      "' - ', max(Resources.RESOURCENAME), ' - (', max(AssetHistoryDiff.TABLE_COLUMN_NAME), ') "+
      "sdp.purchase.history.changedfrom ', COALESCE(max(AssetHistoryDiff.PREV_VALUE), '-'), "+
      "' sdp.purchase.history.to ', COALESCE(max(AssetHistoryDiff.CURRENT_VALUE), '-') ) ELSE CONCAT( CONCAT( "+
      "CAST( HOUR( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) ) AS CHAR(2) ), ':', CAST( MINUTE( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) ) "+
    "AS CHAR(2) ) ), ' - (', max(AssetSubHistoryDiff.TABLE_COLUMN_NAME), ') "+
      "sdp.purchase.history.changedfrom ', COALESCE(max(AssetSubHistoryDiff.PREV_VALUE), '-'), ' "+
      "sdp.purchase.history.to ', COALESCE("+
      "max(AssetSubHistoryDiff.CURRENT_VALUE), '-') ) END ) as \" Hardware History \" , DATE_FORMAT( "+
      "FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000), '%a %b %d %Y' ) as \" Scan Date \" from "+
      "AssetHistoryGroup LEFT JOIN AssetHistoryDiff ON AssetHistoryGroup.HISTORYID = "+
      "AssetHistoryDiff.GROUP_ID LEFT JOIN AssetSubHistoryMapping ON AssetHistoryDiff.DIFFID = "+
      "AssetSubHistoryMapping.ASSETHISTORYDIFFID LEFT JOIN AssetSubHistory ON AssetSubHistoryMapping."+
      "ASSETSUBHISTORYID = AssetSubHistory.HISTORYID LEFT JOIN AssetSubHistoryDiff ON AssetSubHistory.HISTORYID = "+
      "AssetSubHistoryDiff.HISTORYID INNER JOIN SystemInfo ON SystemInfo.WORKSTATIONID = AssetHistoryGroup."+
      "RESOURCEID LEFT JOIN Resources ON SystemInfo.WORKSTATIONID = "+
      "Resources.RESOURCEID LEFT JOIN OperationSource ON OperationSource."+
      "SOURCEID = AssetHistoryGroup.SOURCE WHERE (AssetHistoryDiff.HISTORYID IS NOT NULL) AND ( "+
      "AssetHistoryGroup.OPERATION = 'add' OR ( AssetHistoryDiff.TABLE_COLUMN_NAME IS NOT NULL "+
      "AND AssetHistoryDiff.TABLE_COLUMN_NAME in ('RESOURCENAME', 'COMPONENTID', "+
      "'SERVICETAG') ) OR ( AssetSubHistoryDiff.TABLE_COLUMN_NAME IS NOT NULL "+
      "AND AssetSubHistoryDiff.TABLE_COLUMN_NAME in( 'PRINTERNAME', "+
      "'SERVERNAME', 'PRINTERTYPE', 'ISDEFAULTPRINTER', 'PRINTERMODEL', "+
      "'PRINTERLOCATION', 'CAPACITY', 'PROCESSORCOUNT', 'CPUNAME', "+
      "'SPEED', 'CPUMODEL', 'VENDOR', 'OSNAME', 'VERSION', 'BUILDNUMBER', "+
      "'SERVICEPACK', 'NICNAME', 'IPADDRESS', 'MACADDRESS', 'IPNETMASK', 'NETWORK', "+
      "'GATEWAY', 'DHCPSERVER', 'SOUNDCARDNAME', "+
      "'MOUSETYPE', 'MOUSESERIALNUMBER', 'MOUSEMANUFACTURER', 'VIDOECARDNAME', 'VIDEOCARDMEMORY', "+
      "'VIDOECARDCHIPSET', 'DNSSERVERNAME', 'MONITORTYPE', "+
      "'MAXRESOLUTION', 'OUID' ) ) OR (AssetSubHistory.HISTORYID IS NOT NULL AND AssetSubHistoryDiff.DIFF_ID IS NULL) ) AND (OperationSource.NAME = 'SCAN') AND (AssetHistoryDiff.COLUMNNAME IS "+
      "NULL OR (AssetHistoryDiff.COLUMNNAME IS NOT NULL AND AssetHistoryDiff.COLUMNNAME != 'softwares')"+
      " )");

            // Software change history per workstation. Only diffs with columnname 'softwares' from
            // SCAN operations are kept, and add, delete and edit become installed, uninstalled and
            // upgraded lines with an hour:minute prefix and a formatted scan date.
            subReportQueryObj.put("2","select AssetHistoryGroup.RESOURCEID as \" WORKSTATIONID \" , ( CASE "+
      "WHEN AssetHistoryDiff.OPERATION = 'add' THEN CONCAT( CONCAT( "+
      "CAST( HOUR(FROM_UNIXTIME(AssetHistoryGroup.OPERATIONTIME / 1000)) AS CHAR(2) ), ':', "+
      "CAST( MINUTE(FROM_UNIXTIME(AssetHistoryGroup.OPERATIONTIME / 1000)) AS CHAR(2) ) ), "+
      "' - ', AssetSubHistoryMapping.SEC_PK_VALUE, "+
      "' sdp.inventory.software.listView.installed' ) WHEN AssetHistoryDiff.OPERATION = "+
      "'delete' THEN CONCAT( CONCAT( CAST( HOUR(FROM_UNIXTIME(AssetHistoryGroup."+
      "OPERATIONTIME / 1000)) AS CHAR(2) ), ':', CAST( "+
      "MINUTE(FROM_UNIXTIME(AssetHistoryGroup.OPERATIONTIME / 1000)) AS CHAR(2) "+
      ") ), ' - sdp.header.software ', AssetSubHistoryMapping.SEC_PK_VALUE, "+
      "' sdp.inventory.software.listView.uninstalled' ) WHEN "+
      "AssetHistoryDiff.OPERATION = 'edit' THEN CONCAT( CONCAT( CAST( "+
      "HOUR(FROM_UNIXTIME(AssetHistoryGroup.OPERATIONTIME / 1000)) AS CHAR(2) ),"+
      " ':', "+
      "CAST( MINUTE(FROM_UNIXTIME(AssetHistoryGroup.OPERATIONTIME / 1000)) AS "+
      "CHAR(2) ) ), ' - sdp.header.software ', AssetSubHistoryMapping."+
      "SEC_PK_VALUE, ' sdp.inventory.scanning.swchanges.upgraded' ) "+
      "END ) as \" Sw AuditHistory \" , DATE_FORMAT(FROM_UNIXTIME(AssetHistoryGroup.OPERATIONTIME / 1000), "+
      "'%a %b %d %Y') as \" Scan Date \" from AssetHistoryGroup "+
      "LEFT JOIN AssetHistoryDiff ON AssetHistoryGroup.HISTORYID = "+
      "AssetHistoryDiff.GROUP_ID LEFT JOIN AssetSubHistoryMapping ON "+
      "AssetHistoryDiff.DIFFID = "+
      "AssetSubHistoryMapping.ASSETHISTORYDIFFID LEFT JOIN AssetSubHistory ON "+
      "AssetSubHistoryMapping.ASSETSUBHISTORYID = AssetSubHistory.HISTORYID LEFT JOIN AssetSubHistoryDiff ON "+
      "AssetSubHistory.HISTORYID = "+
      "AssetSubHistoryDiff.HISTORYID INNER JOIN SystemInfo ON "+
      "SystemInfo.WORKSTATIONID = AssetHistoryGroup.RESOURCEID LEFT JOIN "+
      "Resources ON "+
      "SystemInfo.WORKSTATIONID = Resources.RESOURCEID LEFT JOIN "+
      "OperationSource ON "+
      "OperationSource.SOURCEID = AssetHistoryGroup.SOURCE WHERE "+
      "(AssetHistoryDiff.HISTORYID IS NOT NULL) AND "+
      "(AssetHistoryDiff.columnname "+
      "= 'softwares') AND (OperationSource.NAME = 'SCAN')");


            subReportQueryObj.put("3","select max(AssetHistoryGroup.RESOURCEID) as \" WORKSTATIONID \" , ( CASE WHEN AssetSubHistoryDiff.TABLE_NAME = 'NetworkInfo' THEN "+
                      "CONCAT( CONCAT( CAST( HOUR( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) ) AS CHAR(2) ), ':', "+
                      "CAST( MINUTE( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) ) AS CHAR(2) ) ), "+
                      "' - sdp.inventory.detailWS.networkTitle(', max(AssetSubHistoryDiff.TABLE_COLUMN_NAME), ') "+
                      "sdp.purchase.history.changedfrom ', COALESCE(max(AssetSubHistoryDiff.PREV_VALUE), '0'), ' "+
                      "sdp.purchase.history.to ', max(AssetSubHistoryDiff.CURRENT_VALUE) ) WHEN AssetSubHistoryDiff.TABLE_NAME = 'OsInfo' THEN "+
                      "CONCAT( CONCAT( CAST( HOUR( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) ) AS CHAR(2) ), ':', "+
                      "CAST( MINUTE( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) ) AS CHAR(2) ) ), "+
                      "' - sdp.inventory.workstations.listview.os (', max(AssetSubHistoryDiff.TABLE_COLUMN_NAME), ') "+
                      "sdp.purchase.history.changedfrom ', COALESCE(max(AssetSubHistoryDiff.PREV_VALUE), '0'), ' "+
                      "sdp.purchase.history.to ', max(AssetSubHistoryDiff.CURRENT_VALUE) ) WHEN AssetSubHistoryDiff.TABLE_NAME = 'PrinterInfo' THEN "+
                      "CONCAT( CONCAT( CAST( HOUR( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) ) AS CHAR(2) ), ':', "+
                      "CAST( MINUTE( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) ) AS CHAR(2) ) ), "+
                      "' - sdp.inventory.breadcrumb.printers(', max(AssetSubHistoryDiff.TABLE_COLUMN_NAME), ') "+
                      "sdp.purchase.history.changedfrom ', COALESCE(max(AssetSubHistoryDiff.PREV_VALUE), '0'), ' "+
                      "sdp.purchase.history.to ', max(AssetSubHistoryDiff.CURRENT_VALUE) ) WHEN AssetSubHistoryDiff.TABLE_NAME = 'ProcessorInfo' THEN "+
                      "CONCAT( CONCAT( CAST( HOUR( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) ) AS CHAR(2) ), ':', "+
                      "CAST( MINUTE( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) ) AS CHAR(2) ) ), "+
                      "' - sdp.inventory.detailWS.processorTitle (', max(AssetSubHistoryMapping.SEC_PK_VALUE), ')', "+
                      "max(AssetSubHistoryDiff.TABLE_COLUMN_NAME), ' sdp.purchase.history.changedfrom ', COALESCE(max(AssetSubHistoryDiff.PREV_VALUE), '0'), ' "+
                      "sdp.purchase.history.to ', max(AssetSubHistoryDiff.CURRENT_VALUE) ) "+
                      "WHEN AssetSubHistoryDiff.TABLE_NAME = 'PhysicalDriveInfo' THEN "+
                      "CONCAT( CONCAT( CAST( HOUR( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) ) AS CHAR(2) ), ':', "+
                      "CAST( MINUTE( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) ) AS CHAR(2) ) ), "+
                      "' - sdp.inventory.wsDetailView.hw.phyDriveTitle ', '''', max(AssetSubHistoryMapping.SEC_PK_VALUE), '''"+
                      "(', max(AssetSubHistoryDiff.TABLE_COLUMN_NAME), ') sdp.purchase.history.changedfrom ', "+
                      "( CAST( CAST(max(AssetSubHistoryDiff.PREV_VALUE) AS BIGINT) /"+
                      "(1024 * 1024) AS CHAR ) ), ' sdp.reports.units.mb "+
                      "sdp.purchase.history.to ', CAST( CAST(max(AssetSubHistoryDiff.CURRENT_VALUE) AS BIGINT) /(1024 * 1024) AS CHAR ), ' sdp.reports.units.mb "+
                      "' ) WHEN AssetSubHistoryDiff.TABLE_NAME = 'DriveInfo' THEN "+
                      "CONCAT( CONCAT( CAST( HOUR( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) ) AS CHAR(2) ), ':', "+
                      "CAST( MINUTE( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) ) AS CHAR(2) ) ), "+
                      "' - sdp.inventory.wsDetailView.ws.drive ', '''', max(AssetSubHistoryMapping.SEC_PK_VALUE), '''"+
                      "(', max(AssetSubHistoryDiff.TABLE_COLUMN_NAME), ') sdp.purchase.history.changedfrom ', "+
                      "( CAST( CAST(max(AssetSubHistoryDiff.PREV_VALUE) AS BIGINT) /(1024 * 1024) AS CHAR ) ), "+
                      "' sdp.reports.units.mb sdp.purchase.history.to ', "+
                      "( CAST( CAST(max(AssetSubHistoryDiff.CURRENT_VALUE) AS BIGINT) /(1024 * 1024) AS CHAR ) ), "+
                      "' sdp.reports.units.mb ' ) WHEN AssetSubHistoryDiff.TABLE_NAME = 'DriveInfo' THEN "+
                      "CONCAT( CAST( HOUR( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) ) AS CHAR(2) ), ':', "+
                      "( CAST( MINUTE( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) ) AS CHAR(2) ) ), "+
                      "' - sdp.inventory.wsDetailView.ws.drive ', '''', max(AssetSubHistoryMapping.SEC_PK_VALUE), '''"+
                      "(', max(AssetSubHistoryDiff.TABLE_COLUMN_NAME), ') sdp.purchase.history.changedfrom ', "+
                      "( CAST( COALESCE(max(AssetSubHistoryDiff.PREV_VALUE), '-') AS CHAR ) ), "+
                      "' sdp.purchase.history.to ', ( CAST(max(AssetSubHistoryDiff.CURRENT_VALUE) AS CHAR) ) ) "+
                      "WHEN AssetSubHistoryDiff.TABLE_NAME = 'HardDiskInfo' THEN "+
                      "CONCAT( CONCAT( CAST( HOUR( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) ) AS CHAR(2) ), ':', "+
                      "CAST( MINUTE( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) ) AS CHAR(2) ) ), "+
                      "' - sdp.folder.software.harddriveinfo ', '''', max(AssetSubHistoryMapping.SEC_PK_VALUE), '''"+
                      "(', max(AssetSubHistoryDiff.TABLE_COLUMN_NAME), ') sdp.purchase.history.changedfrom ', "+
                      "( CAST( CAST(max(AssetSubHistoryDiff.PREV_VALUE) AS BIGINT) /(1024 * 1024) AS CHAR ) ), "+
                      "' sdp.reports.units.mb sdp.purchase.history.to ', "+
                      "( CAST( CAST(max(AssetSubHistoryDiff.CURRENT_VALUE) AS BIGINT) /(1024 * 1024) AS CHAR ) ), "+
                      "' sdp.reports.units.mb ' ) WHEN AssetSubHistoryDiff.TABLE_NAME = 'HardDiskInfo' THEN "+
                      "CONCAT( CONCAT( CAST( HOUR( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) ) AS CHAR(2) ), ':', "+
                      "CAST( MINUTE( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) ) AS CHAR(2) ) ), "+
                      "' - (', max(AssetSubHistoryDiff.TABLE_COLUMN_NAME), ') "+
                      "sdp.purchase.history.changedfrom ', COALESCE(max(AssetSubHistoryDiff.PREV_VALUE), '0'), ' "+
                      "sdp.purchase.history.to ', max(AssetSubHistoryDiff.CURRENT_VALUE) ) "+
                      "WHEN AssetHistoryDiff.TABLE_NAME = 'NetworkInfo' and AssetSubHistory.OPERATION = 'delete' THEN "+
                      "CONCAT( CONCAT( CAST( HOUR( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) ) AS CHAR(2) ), ':', "+
                      "CAST( MINUTE( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) ) AS CHAR(2) ) ), "+
                      "' - sdp.inventory.detailWS.networkTitle(', max(AssetHistoryDiff.TABLE_COLUMN_NAME), ')''', max(AssetSubHistoryMapping.SEC_PK_VALUE), ''''"+
                      ", ' sdp.inventory.resource.history.removed' ) WHEN AssetHistoryDiff.TABLE_NAME = 'NetworkInfo' and AssetSubHistory.OPERATION = 'add' THEN "+
                      "CONCAT( CONCAT( CAST( HOUR( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) ) AS CHAR(2) ), ':', "+
                      "CAST( MINUTE( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) ) AS CHAR(2) ) ), "+
                      "' - sdp.inventory.detailWS.networkTitle', '''', max(AssetSubHistoryMapping.SEC_PK_VALUE), '''"+
                      "', ' sdp.itil.propview.added' ) WHEN AssetHistoryDiff.TABLE_NAME = 'OsInfo' and AssetSubHistory.OPERATION = 'delete' THEN "+
                      "CONCAT( CONCAT( CAST( HOUR( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) ) AS CHAR(2) ), ':', "+
                      "CAST( MINUTE( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) ) AS CHAR(2) ) ), "+
                      "' - sdp.inventory.workstations.listview.os ', '''', max(AssetSubHistoryMapping.SEC_PK_VALUE), '''"+
                      "', ' sdp.inventory.software.listView.uninstalled' ) WHEN AssetHistoryDiff.TABLE_NAME = 'PrinterInfo' and AssetSubHistory.OPERATION = 'delete' THEN "+
                      "CONCAT( CONCAT( CAST( HOUR( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) ) AS CHAR(2) ), ':', "+
                      "CAST( MINUTE( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) ) AS CHAR(2) ) ), "+
                      "' - sdp.inventory.breadcrumb.printers(', max(AssetHistoryDiff.TABLE_COLUMN_NAME), ')''', max(AssetSubHistoryMapping.SEC_PK_VALUE), ''''"+
                      ", ' sdp.inventory.resource.history.removed' ) WHEN AssetHistoryDiff.TABLE_NAME = 'PrinterInfo' and AssetSubHistory.OPERATION = 'add' THEN "+
                      "CONCAT( CONCAT( CAST( HOUR( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) ) AS CHAR(2) ), ':', "+
                      "CAST( MINUTE( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) ) AS CHAR(2) ) ), "+
                      "' - sdp.inventory.breadcrumb.printers', '''', max(AssetSubHistoryMapping.SEC_PK_VALUE), '''"+
                      "', ' sdp.itil.propview.added' ) WHEN AssetHistoryDiff.TABLE_NAME = 'OsInfo' and AssetSubHistory.OPERATION = 'add' THEN "+
                      "CONCAT( CONCAT( CAST( HOUR( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) ) AS CHAR(2) ), ':', "+
                      "CAST( MINUTE( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) ) AS CHAR(2) ) ), "+
                      "' - sdp.inventory.workstations.listview.os ', '''', max(AssetSubHistoryMapping.SEC_PK_VALUE), '''"+
                      "', ' sdp.inventory.software.listView.installed' ) WHEN AssetHistoryDiff.TABLE_NAME = 'ProcessorInfo' and AssetSubHistory.OPERATION = 'delete' THEN "+
                      "CONCAT( CONCAT( CAST( HOUR( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) ) AS CHAR(2) ), ':', "+
                      "CAST( MINUTE( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) ) AS CHAR(2) ) ), "+
                      "' - sdp.inventory.detailWS.processorTitle ', '''', max(AssetSubHistoryMapping.SEC_PK_VALUE), '''"+
                      "', ' sdp.inventory.resource.history.removed' ) WHEN AssetHistoryDiff.TABLE_NAME = 'ProcessorInfo' and AssetSubHistory.OPERATION = 'add' THEN "+
                      "CONCAT( CONCAT( CAST( HOUR( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) ) AS CHAR(2) ), ':', "+
                      "CAST( MINUTE( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) ) AS CHAR(2) ) ), "+
                      "' - sdp.inventory.detailWS.processorTitle ', '''', max(AssetSubHistoryMapping.SEC_PK_VALUE), '''"+
                      "', ' sdp.itil.propview.added' ) WHEN AssetHistoryDiff.TABLE_NAME = 'PhysicalDriveInfo' and AssetSubHistory.OPERATION = 'delete' THEN "+
                      "CONCAT( CONCAT( CAST( HOUR( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) ) AS CHAR(2) ), ':', "+
                      "CAST( MINUTE( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) ) AS CHAR(2) ) ), "+
                      "' - sdp.inventory.wsDetailView.hw.phyDriveTitle ', '''', max(AssetSubHistoryMapping.SEC_PK_VALUE), '''"+
                      "', ' sdp.inventory.resource.history.removed' ) WHEN AssetHistoryDiff.TABLE_NAME = 'PhysicalDriveInfo' and AssetSubHistory.OPERATION = 'add' THEN "+
                      "CONCAT( CONCAT( CAST( HOUR( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) ) AS CHAR(2) ), ':', "+
                      "CAST( MINUTE( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) ) AS CHAR(2) ) ), "+
                      "' - sdp.inventory.wsDetailView.hw.phyDriveTitle ', '''', max(AssetSubHistoryMapping.SEC_PK_VALUE), '''"+
                      "', ' sdp.itil.propview.added' ) WHEN AssetHistoryDiff.TABLE_NAME = 'DriveInfo' and AssetSubHistory.OPERATION = 'delete' THEN "+
                      "CONCAT( CONCAT( CAST( HOUR( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) ) AS CHAR(2) ), ':', "+
                      "CAST( MINUTE( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) ) AS CHAR(2) ) ), "+
                      "' - sdp.inventory.wsDetailView.ws.drive ', '''', max(AssetSubHistoryMapping.SEC_PK_VALUE), '''"+
                      "', ' sdp.inventory.resource.history.removed' ) WHEN AssetHistoryDiff.TABLE_NAME = 'DriveInfo' and AssetSubHistory.OPERATION = 'add' THEN "+
                      "CONCAT( CONCAT( CAST( HOUR( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) ) AS CHAR(2) ), ':', "+
                      "CAST( MINUTE( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) ) AS CHAR(2) ) ), "+
                      "' - sdp.inventory.wsDetailView.ws.drive ', '''', max(AssetSubHistoryMapping.SEC_PK_VALUE), '''"+
                      "', ' sdp.itil.propview.added' ) WHEN AssetHistoryDiff.TABLE_NAME = 'HardDiskInfo' and AssetSubHistory.OPERATION = 'delete' THEN "+
                      "CONCAT( CONCAT( CAST( HOUR( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) ) AS CHAR(2) ), ':', "+
                      "CAST( MINUTE( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) ) AS CHAR(2) ) ), "+
                      "' - sdp.folder.software.harddriveinfo ', '''', max(AssetSubHistoryMapping.SEC_PK_VALUE), '''"+
                      "', ' sdp.inventory.resource.history.removed' ) WHEN AssetHistoryDiff.TABLE_NAME = 'HardDiskInfo' and AssetSubHistory.OPERATION = 'add' THEN "+
                      "CONCAT( CONCAT( CAST( HOUR( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) ) AS CHAR(2) ), ':', "+
                      "CAST( MINUTE( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) ) AS CHAR(2) ) ), "+
                      "' - sdp.folder.software.harddriveinfo ', '''', max(AssetSubHistoryMapping.SEC_PK_VALUE), '''"+
                      "', ' sdp.itil.propview.added' ) WHEN AssetSubHistory.OPERATION = 'delete' THEN "+
                      "CONCAT( CONCAT( CAST( HOUR( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) ) AS CHAR(2) ), ':', "+
                      "CAST( MINUTE( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) ) AS CHAR(2) ) ), "+
                      "' - (', max(AssetHistoryDiff.TABLE_COLUMN_NAME), ')''', max(AssetSubHistoryMapping.SEC_PK_VALUE), ''''"+
                      ", ' sdp.inventory.resource.history.removed' ) WHEN AssetSubHistory.OPERATION = 'add' THEN "+
                      "CONCAT( CONCAT( CAST( HOUR( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) ) AS CHAR(2) ), ':', "+
                      "CAST( MINUTE( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) ) AS CHAR(2) ) ), "+
                      "' - (', max(AssetHistoryDiff.TABLE_COLUMN_NAME), ') ''', max(AssetSubHistoryMapping.SEC_PK_VALUE), ''''"+
                      ", ' sdp.itil.propview.added' ) "+
                      "WHEN AssetHistoryDiff.TABLE_COLUMN_NAME in ('RESOURCENAME', 'COMPONENTID', 'SERVICETAG') THEN CONCAT( "+
                      "RTRIM( CAST( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) AS NCHAR ) ), "+
                      "' - ', max(Resources.RESOURCENAME), ' - (', max(AssetHistoryDiff.TABLE_COLUMN_NAME), ') "+
                      "sdp.purchase.history.changedfrom ', COALESCE(max(AssetHistoryDiff.PREV_VALUE), '-'), "+
                      "' sdp.purchase.history.to ', COALESCE(max(AssetHistoryDiff.CURRENT_VALUE), '-') ) ELSE CONCAT( CONCAT( "+
                      "CAST( HOUR( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) ) AS CHAR(2) ), ':', CAST( MINUTE( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) ) "+
                      "AS CHAR(2) ) ), ' - (', max(AssetSubHistoryDiff.TABLE_COLUMN_NAME), ') "+
                      "sdp.purchase.history.changedfrom ', COALESCE(max(AssetSubHistoryDiff.PREV_VALUE), '-'), ' "+
                      "sdp.purchase.history.to ', COALESCE("+
                      "max(AssetSubHistoryDiff.CURRENT_VALUE), '-') ) END ) as \" Hardware History \" , DATE_FORMAT( "+
                      "FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000), '%a %b %d %Y' ) as \" Scan Date \" from "+
                      "AssetHistoryGroup LEFT JOIN AssetHistoryDiff ON AssetHistoryGroup.HISTORYID = "+
                      "AssetHistoryDiff.GROUP_ID LEFT JOIN AssetSubHistoryMapping ON AssetHistoryDiff.DIFFID = "+
                      "AssetSubHistoryMapping.ASSETHISTORYDIFFID LEFT JOIN AssetSubHistory ON AssetSubHistoryMapping."+
                      "ASSETSUBHISTORYID = AssetSubHistory.HISTORYID LEFT JOIN AssetSubHistoryDiff ON AssetSubHistory.HISTORYID = "+
                      "AssetSubHistoryDiff.HISTORYID INNER JOIN SystemInfo ON SystemInfo.WORKSTATIONID = AssetHistoryGroup."+
                      "RESOURCEID LEFT JOIN Resources ON SystemInfo.WORKSTATIONID = "+
                      "Resources.RESOURCEID LEFT JOIN OperationSource ON OperationSource."+
                      "SOURCEID = AssetHistoryGroup.SOURCE WHERE (AssetHistoryDiff.HISTORYID IS NOT NULL) AND ( "+
                      "AssetHistoryGroup.OPERATION = 'add' OR ( AssetHistoryDiff.TABLE_COLUMN_NAME IS NOT NULL "+
                      "AND AssetHistoryDiff.TABLE_COLUMN_NAME in ('RESOURCENAME', 'COMPONENTID', "+
                      "'SERVICETAG') ) OR ( AssetSubHistoryDiff.TABLE_COLUMN_NAME IS NOT NULL "+
                      "AND AssetSubHistoryDiff.TABLE_COLUMN_NAME in( 'PRINTERNAME', "+
                      "'SERVERNAME', 'PRINTERTYPE', 'ISDEFAULTPRINTER', 'PRINTERMODEL', "+
                      "'PRINTERLOCATION', 'CAPACITY', 'PROCESSORCOUNT', 'CPUNAME', "+
                      "'SPEED', 'CPUMODEL', 'VENDOR', 'OSNAME', 'VERSION', 'BUILDNUMBER', "+
                      "'SERVICEPACK', 'NICNAME', 'IPADDRESS', 'MACADDRESS', 'IPNETMASK', 'NETWORK', "+
                      "'GATEWAY', 'DHCPSERVER', 'SOUNDCARDNAME', "+
                      "'MOUSETYPE', 'MOUSESERIALNUMBER', 'MOUSEMANUFACTURER', 'VIDOECARDNAME', 'VIDEOCARDMEMORY', "+
                      "'VIDOECARDCHIPSET', 'DNSSERVERNAME', 'MONITORTYPE', "+
                      "'MAXRESOLUTION', 'OUID' ) ) OR (AssetSubHistory.HISTORYID IS NOT NULL AND AssetSubHistoryDiff.DIFF_ID IS NULL) ) AND (OperationSource.NAME = 'SCAN') AND (AssetHistoryDiff.COLUMNNAME IS "+
                      "NULL OR (AssetHistoryDiff.COLUMNNAME IS NOT NULL AND AssetHistoryDiff.COLUMNNAME != 'softwares')"+
                      " )");


            // Hardware history without a workstation column. It adds a TABLENAME column that maps
            // each inventory table to a label key, falling back to the raw table name, and each
            // line starts with the full timestamp and the resource name instead of hour:minute.
            subReportQueryObj.put("4","select ( CASE WHEN AssetHistoryDiff.TABLE_NAME = 'NetworkInfo' "+
                      "THEN 'sdp.inventory.wsDetailView.netdets.title' WHEN "+
                      "AssetHistoryDiff.TABLE_NAME = 'DriveInfo' THEN "+
                      "'sdp.inventory.detailWS.driveDetails' WHEN "+
                      "AssetHistoryDiff.TABLE_NAME = 'MemoryInfo' THEN 'Memory "+
                      "Details' "+
                      "WHEN AssetHistoryDiff.TABLE_NAME = 'ProcessorInfo' THEN "+
                      "'sdp.inventory.detailWS.processorDetails' WHEN "+
                      "AssetHistoryDiff.TABLE_NAME = 'OsInfo' THEN "+
                      "'sdp.folder.software.osdetails' WHEN "+
                      "AssetHistoryDiff.TABLE_NAME = 'HardDiskInfo' THEN "+
                      "'sdp.folder.software.harddriveDetails' WHEN "+
                      "AssetHistoryDiff.TABLE_NAME = 'SoundCardInfo' THEN "+
                      "'sdp.inventory.wsDetailView.hw.scDetails' WHEN "+
                      "AssetHistoryDiff.TABLE_NAME = 'MouseInfo' THEN "+
                      "'sdp.inventory.detailWS.mouseDetails' WHEN "+
                      "AssetHistoryDiff.TABLE_NAME = 'SystemInfo' THEN "+
                      "'sdp.header.newworkstation' WHEN "+
                      "AssetHistoryDiff.TABLE_NAME = 'MultiMediaInfo' THEN "+
                      "'sdp.inventory.wsDetailView.hw.multimediaDetails' "+
                      "WHEN "+
                      "AssetHistoryDiff.TABLE_NAME = 'PhysicalDriveInfo' THEN "+
                      "'sdp.folder.software.PDinfo' WHEN "+
                      "AssetHistoryDiff.TABLE_NAME = 'NetworkDnsInfo' THEN "+
                      "'sdp.inventory.wsDetailView.netdets.dnsdetailstitle' "+
                      "WHEN "+
                      "AssetHistoryDiff.TABLE_NAME = 'MonitorInfo' THEN "+
                      "'sdp.inventory.detailWS.monitorDetails' "+
                      "ELSE AssetHistoryDiff.TABLE_NAME END ) as \" TABLENAME \" , ( CASE WHEN AssetSubHistoryDiff.TABLE_NAME = 'NetworkInfo' THEN "+
                      "CONCAT( RTRIM( CAST( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) AS NCHAR ) ), "+
                      "' - ', max(Resources.RESOURCENAME), ' - sdp.inventory.detailWS.networkTitle(', max(AssetSubHistoryDiff.TABLE_COLUMN_NAME), ') "+
                      "sdp.purchase.history.changedfrom ', COALESCE(max(AssetSubHistoryDiff.PREV_VALUE), '0'), ' "+
                      "sdp.purchase.history.to ', max(AssetSubHistoryDiff.CURRENT_VALUE) ) WHEN "+
                      "AssetSubHistoryDiff.TABLE_NAME = 'PrinterInfo' THEN CONCAT( CONCAT( CAST( HOUR( "+
                      "FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) ) AS CHAR(2) ), ':', "+
                      "CAST( MINUTE( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) ) AS CHAR(2) ) ), "+
                      "' - ', max(Resources.RESOURCENAME), ' - sdp.inventory.breadcrumb.printers(', "+
                      "max(AssetSubHistoryDiff.TABLE_COLUMN_NAME), ') sdp.purchase.history.changedfrom ', "+
                      "COALESCE(max(AssetSubHistoryDiff.PREV_VALUE), '0'), ' "+
                      "sdp.purchase.history.to ', max(AssetSubHistoryDiff.CURRENT_VALUE) ) WHEN "+
                      "AssetSubHistoryDiff.TABLE_NAME = 'OsInfo' THEN CONCAT( RTRIM( "+
                      "CAST( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) AS NCHAR ) ), "+
                      "' - ', max(Resources.RESOURCENAME), ' - sdp.inventory.workstations.listview.os (', "+
                      "max(AssetSubHistoryDiff.TABLE_COLUMN_NAME), ') "+
                      "sdp.purchase.history.changedfrom ', COALESCE(max(AssetSubHistoryDiff.PREV_VALUE), '0'), ' "+
                      "sdp.purchase.history.to ', max(AssetSubHistoryDiff.CURRENT_VALUE) ) WHEN AssetSubHistoryDiff."+
                      "TABLE_NAME = 'ProcessorInfo' THEN CONCAT( RTRIM( "+
                      "CAST( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) AS NCHAR ) ), ' - ', max(Resources.RESOURCENAME), ' - "+
                      "sdp.inventory.detailWS.processorTitle (', max(AssetSubHistoryMapping.SEC_PK_VALUE), ')', "+
                      "max(AssetSubHistoryDiff.TABLE_COLUMN_NAME), ' sdp.purchase.history.changedfrom ', COALESCE(max(AssetSubHistoryDiff.PREV_VALUE), '0'), ' "+
                      "sdp.purchase.history.to ', max(AssetSubHistoryDiff.CURRENT_VALUE) ) WHEN "+
                      "AssetSubHistoryDiff.TABLE_NAME = 'PhysicalDriveInfo' THEN CONCAT( RTRIM( CAST( "+
                      "FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) AS NCHAR ) ), ' - ', max(Resources.RESOURCENAME), ' - "+
                      "sdp.inventory.wsDetailView.hw.phyDriveTitle ', '''', max(AssetSubHistoryDiff.TABLE_COLUMN_NAME), '''(', max(AssetSubHistoryMapping.SEC_PK_VALUE), ') "+
                      "sdp.purchase.history.changedfrom ', ( CAST( CAST(max(AssetSubHistoryDiff.PREV_VALUE) "+
                      "AS BIGINT) /(1024 * 1024) AS CHAR ) ), ' sdp.reports.units.mb "+
                      "sdp.purchase.history.to ', CAST( CAST(max(AssetSubHistoryDiff.CURRENT_VALUE) AS "+
                      "BIGINT) /(1024 * 1024) AS CHAR ), ' sdp.reports.units.mb ' ) "+
                      "WHEN AssetSubHistoryDiff.TABLE_NAME = 'DriveInfo' THEN CONCAT( RTRIM( CAST( "+
                      "FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) AS NCHAR ) ), ' - ', "+
                      "max(Resources.RESOURCENAME), ' - sdp.inventory.wsDetailView.ws.drive ', '''', "+
                      "max(AssetSubHistoryMapping.SEC_PK_VALUE), '''(', max(AssetSubHistoryDiff.TABLE_COLUMN_NAME), ') sdp.purchase.history.changedfrom '"+
                      ", ( CAST( CAST(max(AssetSubHistoryDiff.PREV_VALUE) AS BIGINT) /(1024 * 1024) AS "+
                      "CHAR ) ), ' sdp.reports.units.mb sdp.purchase.history.to ', ( CAST( "+
                      "CAST(max(AssetSubHistoryDiff.CURRENT_VALUE) AS BIGINT) /(1024 * 1024) AS CHAR ) "+
                      "), ' sdp.reports.units.mb ' ) WHEN AssetSubHistoryDiff.TABLE_NAME = 'DriveInfo' THEN CONCAT( RTRIM( CAST( "+
                      "FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) AS NCHAR ) ), ' - ', "+
                      "max(Resources.RESOURCENAME), ' - sdp.inventory.wsDetailView.ws.drive ', '''', "+
                      "max(AssetSubHistoryMapping.SEC_PK_VALUE), '''(', max(AssetHistoryDiff.TABLE_COLUMN_NAME), ') "+
                      "sdp.purchase.history.changedfrom ', CAST(max(AssetSubHistoryDiff.PREV_VALUE) "+
                      "AS CHAR), ' sdp.purchase.history.to ', CAST(max(AssetSubHistoryDiff.CURRENT_VALUE) AS CHAR) ) "+
                      "WHEN AssetSubHistoryDiff.TABLE_NAME = 'HardDiskInfo' THEN CONCAT( "+
                      "RTRIM( CAST( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) AS NCHAR ) ), "+
                      "' - ', max(Resources.RESOURCENAME), ' - sdp.folder.software.harddriveinfo ', '''', "+
                      "max(AssetSubHistoryMapping.SEC_PK_VALUE), '''(', max(AssetHistoryDiff.TABLE_COLUMN_NAME), ') "+
                      "sdp.purchase.history.changedfrom ', ( CAST( CAST(max(AssetSubHistoryDiff.PREV_VALUE) "+
                      "AS BIGINT) /(1024 * 1024) AS CHAR ) ), ' sdp.reports.units.mb "+
                      "sdp.purchase.history.to ', CAST( CAST(max(AssetSubHistoryDiff.CURRENT_VALUE) AS "+
                      "BIGINT) /(1024 * 1024) AS CHAR ), ' sdp.reports.units.mb ' ) "+
                      "WHEN AssetSubHistoryDiff.TABLE_NAME = 'HardDiskInfo' THEN CONCAT( RTRIM( CAST( "+
                      "FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) AS NCHAR ) ), ' - ', max(Resources.RESOURCENAME), ' - "+
                      "(', max(AssetHistoryDiff.TABLE_COLUMN_NAME), ') sdp.purchase.history.changedfrom ', COALESCE(max(AssetSubHistoryDiff.PREV_VALUE), '0'), ' "+
                      "sdp.purchase.history.to ', max(AssetSubHistoryDiff.CURRENT_VALUE) ) WHEN "+
                      "AssetHistoryDiff.TABLE_NAME = 'NetworkInfo' and AssetSubHistory.OPERATION = 'delete' THEN CONCAT( RTRIM( CAST( "+
                      "FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) AS NCHAR ) ), ' - ', "+
                      "max(Resources.RESOURCENAME), ' - "+
                      "sdp.inventory.detailWS.networkTitle(', "+
                      "max(AssetHistoryDiff.TABLE_COLUMN_NAME), "+
                      "')''', max(AssetSubHistoryMapping.SEC_PK_VALUE), '''"+
                      "', ' sdp.inventory.resource.history.removed' ) WHEN "+
                      "AssetHistoryDiff.TABLE_NAME = 'NetworkInfo' and "+
                      "AssetSubHistory.OPERATION = 'add' THEN CONCAT( RTRIM( "+
                      "CAST( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) AS NCHAR ) ), ' - ', "+
                      "max(Resources.RESOURCENAME), ' - "+
                      "sdp.inventory.detailWS.networkTitle', '''', "+
                      "max(AssetSubHistoryMapping.SEC_PK_VALUE), '''', "+
                      "' sdp.itil.propview.added' ) WHEN "+
                      "AssetHistoryDiff.TABLE_NAME = 'PrinterInfo' and "+
                      "AssetSubHistory.OPERATION = 'delete' THEN CONCAT( "+
                      "CONCAT( CAST( HOUR( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) ) AS "+
                      "CHAR(2) ), ':', CAST( MINUTE( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / "+
                      "1000) ) AS CHAR(2) ) ), ' - ', max(Resources.RESOURCENAME), ' - "+
                      "sdp.inventory.breadcrumb.printers(', max(AssetHistoryDiff.TABLE_COLUMN_NAME), ')''', "+
                      "max(AssetSubHistoryMapping.SEC_PK_VALUE), '''', ' sdp.inventory.resource.history.removed' ) "+
                      "WHEN AssetHistoryDiff.TABLE_NAME = 'PrinterInfo' and AssetSubHistory.OPERATION = 'add' "+
                      "THEN CONCAT( CONCAT( CAST( HOUR( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / "+
                      "1000) ) AS CHAR(2) ), ':', CAST( MINUTE( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) "+
                      "/ 1000) ) AS CHAR(2) ) ), ' - ', max(Resources.RESOURCENAME), ' - "+
                      "sdp.inventory.breadcrumb.printers', '''', max(AssetSubHistoryMapping.SEC_PK_VALUE), "+
                      "'''', ' sdp.itil.propview.added' ) WHEN AssetHistoryDiff.TABLE_NAME = 'OsInfo' and "+
                      "AssetSubHistory.OPERATION = 'delete' THEN CONCAT( RTRIM( CAST( "+
                      "FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) AS NCHAR ) ), ' - ', max(Resources.RESOURCENAME), ' - "+
                      "sdp.inventory.workstations.listview.os ', '''', max(AssetSubHistoryMapping.SEC_PK_VALUE), "+
                      "'''', ' sdp.inventory.software.listView.uninstalled' ) WHEN "+
                      "AssetHistoryDiff.TABLE_NAME = 'OsInfo' and AssetSubHistory.OPERATION = 'add' "+
                      "THEN CONCAT( RTRIM( CAST( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) "+
                      "AS NCHAR ) ), ' - ', max(Resources.RESOURCENAME), ' - "+
                      "sdp.inventory.workstations.listview.os ', '''', "+
                      "max(AssetSubHistoryMapping.SEC_PK_VALUE), '''', ' "+
                      "sdp.inventory.software.listView.installed' ) WHEN "+
                      "AssetHistoryDiff.TABLE_NAME = 'ProcessorInfo' and "+
                      "AssetSubHistory.OPERATION = 'delete' THEN "+
                      "CONCAT( RTRIM( CAST( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) AS NCHAR ) ), ' - "+
                      "', max(Resources.RESOURCENAME), ' - "+
                      "sdp.inventory.detailWS.processorTitle ', "+
                      "'''', max(AssetSubHistoryMapping.SEC_PK_VALUE), '''"+
                      "', ' "+
                      "sdp.inventory.resource.history.removed' ) WHEN "+
                      "AssetHistoryDiff.TABLE_NAME = 'ProcessorInfo' and "+
                      "AssetSubHistory.OPERATION = 'add' THEN "+
                      "CONCAT( RTRIM( CAST( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) "+
                      "AS NCHAR ) ), ' - ', max(Resources.RESOURCENAME), ' - "+
                      "sdp.inventory.detailWS.processorTitle ', "+
                      "'''', max(AssetSubHistoryMapping.SEC_PK_VALUE), '''"+
                      "', "+
                      "' sdp.itil.propview.added' ) WHEN "+
                      "AssetHistoryDiff.TABLE_NAME = 'PhysicalDriveInfo' "+
                      "and AssetSubHistory.OPERATION = 'delete' THEN "+
                      "CONCAT( RTRIM( CAST( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) "+
                      "AS NCHAR ) ), ' - ', max(Resources.RESOURCENAME), ' - "+
                      "sdp.inventory.wsDetailView.hw.phyDriveTitle "+
                      "', '''', max(AssetSubHistoryMapping.SEC_PK_VALUE), "+
                      "'''', "+
                      "' sdp.inventory.resource.history.removed' ) WHEN "+
                      "AssetHistoryDiff.TABLE_NAME = 'PhysicalDriveInfo' "+
                      "and AssetSubHistory.OPERATION = 'add' THEN "+
                      "CONCAT( RTRIM( CAST( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) "+
                      "AS NCHAR ) ), ' - ', max(Resources.RESOURCENAME), ' - "+
                      "sdp.inventory.wsDetailView.hw.phyDriveTitle ', "+
                      "'''', max(AssetSubHistoryMapping.SEC_PK_VALUE), "+
                      "'''', "+
                      "' sdp.itil.propview.added' ) WHEN "+
                      "AssetHistoryDiff.TABLE_NAME = 'DriveInfo' and "+
                      "AssetSubHistory.OPERATION = 'delete' THEN "+
                      "CONCAT( RTRIM( CAST( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) "+
                      "AS NCHAR ) ), ' - ', max(Resources.RESOURCENAME), ' - "+
                      "sdp.inventory.wsDetailView.ws.drive "+
                      "', '''', max(AssetSubHistoryMapping.SEC_PK_VALUE), "+
                      "'''', "+
                      "' sdp.inventory.resource.history.removed' ) WHEN "+
                      "AssetHistoryDiff.TABLE_NAME = 'DriveInfo' and "+
                      "AssetSubHistory.OPERATION = 'add' THEN "+
                      "CONCAT( RTRIM( CAST( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) "+
                      "AS NCHAR ) ), ' - ', max(Resources.RESOURCENAME), ' - "+
                      "sdp.inventory.wsDetailView.ws.drive "+
                      "', '''', max(AssetSubHistoryMapping.SEC_PK_VALUE), "+
                      "'''', "+
                      "' sdp.itil.propview.added' ) WHEN "+
                      "AssetHistoryDiff.TABLE_NAME = 'HardDiskInfo' and "+
                      "AssetSubHistory.OPERATION = 'delete' THEN "+
                      "CONCAT( RTRIM( CAST( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) "+
                      "AS NCHAR ) ), ' - ', max(Resources.RESOURCENAME), ' - "+
                      "sdp.folder.software.harddriveinfo "+
                      "', '''', max(AssetSubHistoryMapping.SEC_PK_VALUE), "+
                      "'''', "+
                      "' sdp.inventory.resource.history.removed' ) WHEN "+
                      "AssetHistoryDiff.TABLE_NAME = 'HardDiskInfo' and "+
                      "AssetSubHistory.OPERATION = 'add' THEN "+
                      "CONCAT( RTRIM( CAST( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) "+
                      "AS NCHAR ) ), ' - ', max(Resources.RESOURCENAME), ' - "+
                      "sdp.folder.software.harddriveinfo "+
                      "', '''', max(AssetSubHistoryMapping.SEC_PK_VALUE), "+
                      "'''', "+
                      "' sdp.itil.propview.added' ) WHEN "+
                      "AssetHistoryDiff.TABLE_NAME = 'HardDiskInfo' and "+
                      "AssetSubHistory.OPERATION = 'delete' THEN "+
                      "CONCAT( RTRIM( CAST( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) "+
                      "AS NCHAR ) ), ' - ', max(Resources.RESOURCENAME), ' - "+
                      "(', max(AssetHistoryDiff.TABLE_COLUMN_NAME), ')''', "+
                      "max(AssetSubHistoryMapping.SEC_PK_VALUE), '''', ' sdp.inventory.resource.history.removed' ) WHEN "+
                      "AssetSubHistory.OPERATION = 'add' THEN "+
                      "CONCAT( RTRIM( CAST( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) "+
                      "AS NCHAR ) ), ' - ', max(Resources.RESOURCENAME), ' - "+
                      "(', max(AssetHistoryDiff.TABLE_COLUMN_NAME), ') ''', "+
                      "max(AssetSubHistoryMapping.SEC_PK_VALUE), '''', ' sdp.itil.propview.added' ) WHEN "+
                      "AssetHistoryDiff.TABLE_COLUMN_NAME in ('RESOURCENAME', 'COMPONENTID', 'SERVICETAG') THEN CONCAT( "+
                      "RTRIM( CAST( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) AS NCHAR ) ), ' - ', max(Resources.RESOURCENAME), ' - "+
                      "(', max(AssetHistoryDiff.TABLE_COLUMN_NAME), ') sdp.purchase.history.changedfrom ', "+
                      "COALESCE(max(AssetHistoryDiff.PREV_VALUE), '-'), ' sdp.purchase.history.to ', "+
                      "COALESCE(max(AssetHistoryDiff.CURRENT_VALUE), '-') ) ELSE CONCAT( RTRIM( CAST( "+
                      "FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) AS NCHAR ) ), "+
                      "' - ', max(Resources.RESOURCENAME), ' - (', "+
                      "max(AssetHistoryDiff.TABLE_COLUMN_NAME), ') "+
                      "sdp.purchase.history.changedfrom ', "+
                      "COALESCE(max(AssetSubHistoryDiff.PREV_VALUE), '-'), ' sdp.purchase.history.to ', "+
                      "COALESCE(max(AssetSubHistoryDiff.CURRENT_VALUE), '-') ) END ) as \" Hardware History \" "+
                      "from AssetHistoryGroup LEFT JOIN AssetHistoryDiff ON "+
                      "AssetHistoryGroup.HISTORYID = AssetHistoryDiff.GROUP_ID LEFT JOIN "+
                      "AssetSubHistoryMapping ON AssetHistoryDiff.DIFFID = "+
                      "AssetSubHistoryMapping.ASSETHISTORYDIFFID LEFT JOIN "+
                      "AssetSubHistory ON AssetSubHistoryMapping.ASSETSUBHISTORYID = "+
                      "AssetSubHistory.HISTORYID LEFT JOIN AssetSubHistoryDiff ON "+
                      "AssetSubHistory.HISTORYID = AssetSubHistoryDiff.HISTORYID "+
                      "INNER JOIN SystemInfo ON SystemInfo.WORKSTATIONID = "+
                      "AssetHistoryGroup.RESOURCEID LEFT JOIN Resources ON "+
                      "SystemInfo.WORKSTATIONID = Resources.RESOURCEID LEFT JOIN "+
                      "OperationSource ON OperationSource.SOURCEID = "+
                      "AssetHistoryGroup.SOURCE WHERE "+
                      "(AssetHistoryDiff.HISTORYID IS NOT NULL) AND "+
                      "( AssetHistoryGroup.OPERATION = 'add' OR "+
                      "( AssetHistoryDiff.TABLE_COLUMN_NAME IS NOT NULL AND "+
                      "AssetHistoryDiff.TABLE_COLUMN_NAME in "+
                      "('RESOURCENAME', 'COMPONENTID', 'SERVICETAG') ) OR "+
                      "( AssetSubHistoryDiff.TABLE_COLUMN_NAME IS NOT NULL AND "+
                      "AssetSubHistoryDiff.TABLE_COLUMN_NAME in( "+
                      "'PRINTERNAME', "+
                      "'SERVERNAME', 'PRINTERTYPE', 'ISDEFAULTPRINTER', 'PRINTERMODEL', "+
                      "'PRINTERLOCATION', 'CAPACITY', 'PROCESSORCOUNT', 'CPUNAME', "+
                      "'SPEED', 'CPUMODEL', 'VENDOR', 'OSNAME', 'VERSION', 'BUILDNUMBER', "+
                      "'SERVICEPACK', 'NICNAME', 'IPADDRESS', 'MACADDRESS', 'IPNETMASK', 'NETWORK', "+
                      "'GATEWAY', 'DHCPSERVER', 'SOUNDCARDNAME', "+
                      "'MOUSETYPE', 'MOUSESERIALNUMBER', 'MOUSEMANUFACTURER', 'VIDOECARDNAME', 'VIDEOCARDMEMORY', "+
                      "'VIDOECARDCHIPSET', 'DNSSERVERNAME', 'MONITORTYPE', "+
                      "'MAXRESOLUTION', 'OUID' ) ) OR (AssetSubHistory.HISTORYID IS NOT NULL AND AssetSubHistoryDiff.DIFF_ID IS NULL) ) "+
                      "AND (OperationSource.NAME = 'SCAN')"+
                      " AND "+
                      "(AssetHistoryDiff.COLUMNNAME "+
                      "IS NULL OR (AssetHistoryDiff.COLUMNNAME IS NOT NULL AND AssetHistoryDiff.COLUMNNAME != 'softwares')"+
                      " )");



            // Software history like query 2, but each line carries the full timestamp and resource
            // name, and Scan Date is the unformatted FROM_UNIXTIME value.
            subReportQueryObj.put("5","select ( CASE WHEN AssetHistoryDiff."+
                    "OPERATION = 'add' THEN CONCAT( "+
                    "RTRIM(CAST(FROM_UNIXTIME(AssetHistoryGroup.OPERATIONTIME / 1000) AS NCHAR)), ' - ', Resources.RESOURCENAME, ' - ', "+
                    "AssetSubHistoryMapping.SEC_PK_VALUE, "+
                    "' sdp.inventory.software.listView.installed' ) WHEN AssetHistoryDiff.OPERATION = "+
                    "'delete' THEN CONCAT( RTRIM(CAST(FROM_UNIXTIME(AssetHistoryGroup."+
                    "OPERATIONTIME / 1000) AS NCHAR)), ' - ', Resources.RESOURCENAME, ' - "+
                    "sdp.header.software ', AssetSubHistoryMapping.SEC_PK_VALUE, "+
                    "' sdp.inventory.software.listView.uninstalled' ) WHEN "+
                    "AssetHistoryDiff.OPERATION = 'edit' THEN CONCAT( RTRIM(CAST("+
                    "FROM_UNIXTIME(AssetHistoryGroup.OPERATIONTIME / 1000) AS NCHAR)), "+
                    "' - sdp.header.software ', AssetSubHistoryMapping.SEC_PK_VALUE, "+
                    "' sdp.inventory.scanning.swchanges.upgraded' ) END ) as \"Sw AuditHistory\" , "+
                    "FROM_UNIXTIME(AssetHistoryGroup.OPERATIONTIME / 1000) as \"Scan Date\" from AssetHistoryGroup LEFT JOIN AssetHistoryDiff ON "+
                    "AssetHistoryGroup.HISTORYID = AssetHistoryDiff.GROUP_ID LEFT "+
                    "JOIN AssetSubHistoryMapping ON AssetHistoryDiff.DIFFID = "+
                    "AssetSubHistoryMapping.ASSETHISTORYDIFFID LEFT JOIN AssetSubHistory "+
                    "ON AssetSubHistoryMapping.ASSETSUBHISTORYID = "+
                    "AssetSubHistory.HISTORYID LEFT JOIN AssetSubHistoryDiff ON "+
                    "AssetSubHistory.HISTORYID = AssetSubHistoryDiff.HISTORYID "+
                    "INNER JOIN SystemInfo ON SystemInfo.WORKSTATIONID = "+
                    "AssetHistoryGroup.RESOURCEID LEFT JOIN Resources ON "+
                    "SystemInfo.WORKSTATIONID = Resources.RESOURCEID LEFT JOIN "+
                    "OperationSource ON OperationSource.SOURCEID = "+
                    "AssetHistoryGroup.SOURCE WHERE (AssetHistoryDiff.HISTORYID IS NOT "+
                    "NULL) AND (AssetHistoryDiff.columnname = 'softwares') "+
                    "AND (OperationSource.NAME = "+
                    "'SCAN')");

            // A null criteria loads the whole SubQueryReport table, and the matching is done in
            // memory below.
            DataObject subReportQueryDO = DataAccessUtil.getInstance().get("SubQueryReport", (Criteria) null);
            if(subReportQueryDO.containsTable("SubQueryReport")) {
                Iterator itr = subReportQueryDO.getRows("SubQueryReport");
                while(itr.hasNext()) {
                    Row row = (Row) itr.next();
                    Long subQueryID = (Long) row.get("SUBQUERYID");
                    // The key is the decimal text of SUBQUERYID, so id 3 picks query "3". The row
                    // is updated in the DataObject, and all rows are written by the single update
                    // after the loop.
                    if(subReportQueryObj.has(subQueryID.toString())) {
                        row.set("QUERY", subReportQueryObj.getString(subQueryID.toString()));
                        subReportQueryDO.updateRow(row);
                    }
                }
                DataAccessUtil.getInstance().update(subReportQueryDO);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error while updating audit history query", e);
            e.printStackTrace();
            throw e;
        }
    }






    /* START: 7700 */

    public void removeMoveAssetMapping() throws Exception {
        // Deletes the MoveAssociatedAssetsTo attribute from both SDADFieldMap and
        // ADSADSyncObjAttributes with no helpdesk filter. A failure in the first delete leaves the
        // second undone and propagates.
        logger.log(Level.INFO, "Removing MoveAssociatedAssets mapping from AD tables");

        DeleteQuery deleteQuery = new DeleteQueryImpl("SDADFieldMap");
        deleteQuery.setCriteria(new Criteria(Column.getColumn("SDADFieldMap", "SDFieldName"), "MoveAssociatedAssetsTo", Criteria.EQUAL));
        DataAccess.delete(deleteQuery);

        deleteQuery = new DeleteQueryImpl("ADSADSyncObjAttributes");
        deleteQuery.setCriteria(new Criteria(Column.getColumn("ADSADSyncObjAttributes", "ATTRIB_LDAP_NAME"), "MoveAssociatedAssetsTo", Criteria.EQUAL));
        DataAccess.delete(deleteQuery);

    }

    /**
     * Only when an upgrade record to build 15100 (isSDP) or 7700 exists, copies the workstation
     * product type's earliest DataSync rule of the default helpdesk, with its FieldMapping and
     * FieldRelationships rows, to the 2-in-1 tablet, laptop and desktop product types. A type that
     * already has a rule is skipped. Each copy is inserted with its own add, so a failure partway
     * keeps earlier copies.
     */
    public void createSyncRules() throws Exception {
        Long buildNumber =  isSDP ? 15100L : 7700L;
        Row upgradeRow = getUpgradeRow(buildNumber);
        if (upgradeRow == null) {
            return;
        }
        logger.log(Level.INFO, "Method to create sync rule for 2 in 1 tablet, Laptop and desktop to CMDB");
        Long workstationEntityID = getProductTypeID("asset_workstation");
        Long tabletEntityID = getProductTypeID("asset_2in1tablet");
        Long laptopEntityID = getProductTypeID("asset_laptop");
        Long desktopEntityID = getProductTypeID("asset_desktop");

        // Entity ids not found come back as null and stay in this list.
        ArrayList<Long> entityIds = new ArrayList<>(Arrays.asList(tabletEntityID, laptopEntityID, desktopEntityID));

        Row syncRow = getDataSyncRow(workstationEntityID); //gets the first created sync rule for workstation

        if (syncRow != null) {

            Long workstationRuleID = syncRow.getLong("DATASYNC_ID"); //getting the workstation DATASYNC id

            DataObject fieldMappingDO = getFieldMappingDO(workstationRuleID); //getting all the field mapping rows related to workstation DATASYNC id

            DataObject fieldRelationshipDO = getFieldRelationshipDO(workstationRuleID); //getting all the field relationship rows related to workstation DATASYNC id

            for (Long entityId : entityIds) {
                Row isRuleCreated = getDataSyncRow(entityId);
                if (isRuleCreated == null) { // if rule is not created for the tablet, laptop, desktop

                    DataObject addDO = DataAccessUtil.getInstance().constructDataObject();

                    //1. adding DataSync rules
                    Row row = new Row("DataSync");
                    // The DATASYNC_ID held by the freshly built row is read before setAll copies
                    // the source values, then set back. The copy therefore keeps its own id
                    // instead of reusing the workstation rule's; the two child loops below do the
                    // same with their ids.
                    Object pdkID = row.get("DATASYNC_ID");
                    row.setAll(syncRow.getValues());
                    row.set("DATASYNC_ID", pdkID); //generate new DATASYNCID
                    row.set("SUB_MODULE",entityId); //set the laptop, desktop, tablet entity id in DataSync table.
                    addDO.addRow(row);

                    //2. adding FieldMapping rules
                    Iterator itr = fieldMappingDO.getRows("FieldMapping");

                    while (itr.hasNext()) {
                        Row fmRow = ((Row) itr.next());
                        Row newFMRow = new Row("FieldMapping");
                        pdkID = newFMRow.get("FIELDMAPPINGID");
                        newFMRow.setAll(fmRow.getValues());
                        newFMRow.set("FIELDMAPPINGID", pdkID);
                        // Each copied child row points at the new rule's DATASYNC_ID, so all rows
                        // of one copy reference each other inside addDO before it is inserted.
                        newFMRow.set("DATASYNC_ID", row.get("DATASYNC_ID")); //update DATASYNC id
                        addDO.addRow((newFMRow));
                    }

                    //3. adding FieldRelationshipRules
                    itr = fieldRelationshipDO.getRows("FieldRelationships");

                    while (itr.hasNext()) {
                        Row frRow = ((Row) itr.next());
                        Row newFrRow = new Row("FieldRelationships");
                        pdkID = newFrRow.get("FIELDRELATIONSHIP_ID");
                        newFrRow.setAll(frRow.getValues());
                        newFrRow.set("FIELDRELATIONSHIP_ID", pdkID);
                        newFrRow.set("DATASYNC_ID", row.get("DATASYNC_ID")); //update DATASYNC ID
                        addDO.addRow(newFrRow);
                    }
                    DataAccess.add(addDO);
                }
            }
        }
    }

    /**
     * Returns ENTITY_ID for the API name within the default helpdesk from MDHSettings, or null
     * when no row matches. Unlike getEntityId, the helpdesk comes from settings rather than being
     * fixed at 1, and errors propagate.
     */
    private Long getProductTypeID(String entityAPIName) throws Exception {
        Long entityID = null;
        SelectQuery sql = new SelectQueryImpl(Table.getTable("EntityDefinition"));
        sql.addSelectColumn(Column.getColumn("EntityDefinition", "ENTITY_ID"));
        sql.addSelectColumn(Column.getColumn("EntityDefinition", "API_NAME"));

        Criteria cri = new Criteria(Column.getColumn("EntityDefinition", "API_NAME"), entityAPIName, QueryConstants.EQUAL);
        cri = cri.and(new Criteria(Column.getColumn("EntityDefinition", "HELPDESKID"), MDHSettings.getInstance().getDefaultHelpdeskId(), QueryConstants.EQUAL));
        sql.setCriteria(cri);

        DataObject dObj = DataAccessUtil.getInstance().get(sql);

        if (dObj != null && dObj.containsTable("EntityDefinition")) {
            Row row = dObj.getFirstRow("EntityDefinition");
            entityID = row.getLong("ENTITY_ID");
        }
        return entityID;
    }

    private Row getDataSyncRow(Long subModuleID) throws Exception {
        Row row = null;
        SelectQuery sql = new SelectQueryImpl(Table.getTable("DataSync"));
        sql.addSelectColumn(Column.getColumn("DataSync", "*"));

        Criteria cri = new Criteria(Column.getColumn("DataSync", "HELPDESKID"), MDHSettings.getInstance().getDefaultHelpdeskId(), QueryConstants.EQUAL);
        cri = cri.and(new Criteria(Column.getColumn("DataSync", "SUB_MODULE"), subModuleID, QueryConstants.EQUAL));
        sql.setCriteria(cri);
        // Ascending DATASYNC_ID makes the first row the rule with the lowest id for that product
        // type in the default helpdesk; null is returned when there is none.
        sql.addSortColumn(new SortColumn(Column.getColumn("DataSync", "DATASYNC_ID"), true));

        DataObject dObj = DataAccessUtil.getInstance().get(sql);

        if (dObj != null && dObj.containsTable("DataSync")) {
            row = dObj.getFirstRow("DataSync");
        }
        return row;

    }

    /**
     * Returns all FieldMapping rows of the given rule. An empty result yields no rows when
     * iterated, so the copy gets no field mappings.
     */
    private DataObject getFieldMappingDO(Long syncRuleID) throws Exception {
        SelectQuery sql = new SelectQueryImpl(Table.getTable("FieldMapping"));
        sql.addSelectColumn(Column.getColumn("FieldMapping", "*"));

        sql.setCriteria(new Criteria(Column.getColumn("FieldMapping", "DATASYNC_ID"), syncRuleID, QueryConstants.EQUAL));

        DataObject dObj = DataAccessUtil.getInstance().get(sql);

        return dObj;
    }

    private DataObject getFieldRelationshipDO(Long syncRuleID) throws Exception {

        SelectQuery sql = new SelectQueryImpl(Table.getTable("FieldRelationships"));
        sql.addSelectColumn(Column.getColumn("FieldRelationships", "*"));

        sql.setCriteria(new Criteria(Column.getColumn("FieldRelationships", "DATASYNC_ID"), syncRuleID, QueryConstants.EQUAL));

        return DataAccessUtil.getInstance().get(sql);

    }

    /* END: 7700 */


    /* Start: for 7750 */


    public void moveSystemInfoDomainData() throws Exception{
        // First adds SystemInfo rows for computer-type resources that lack one, then copies
        // DOMAINID from SystemInfoDomain into SystemInfo rows that have none. The insert comes
        // first so the newly added rows also receive their domains. Any failure is logged, printed
        // and rethrown wrapped with the cause.
        try{
            logger.log(Level.INFO, "SystemInfo Issue fix Started");
            // Adding SystemInfo rows for computer product types that lack them
            logger.log(Level.INFO, "Adding SystemInfo entries Started");
            SelectQuery entitySq = new SelectQueryImpl(Table.getTable("ProductTypeHierarchy","ProductTyeHierarchy"));
            // ProductTypeHierarchy, under the alias ProductTyeHierarchy, is joined twice to
            // EntityDefinition, once as ParentEntityDefinition on PARENT_ID and once as
            // ChildEntityDefinition on CHILD_ID, so the criteria below can test both ends of a
            // link.
            entitySq.addJoin(new Join("ProductTypeHierarchy","EntityDefinition", new String[] {"PARENT_ID"},new String[]{"ENTITY_ID"},"ProductTyeHierarchy","ParentEntityDefinition", Join.LEFT_JOIN));
            entitySq.addJoin(new Join("ProductTypeHierarchy","EntityDefinition", new String[] {"CHILD_ID"},new String[]{"ENTITY_ID"},"ProductTyeHierarchy","ChildEntityDefinition", Join.LEFT_JOIN));
            entitySq.addSelectColumn(com.adventnet.ds.query.Column.getColumn("ProductTyeHierarchy","*"));
            Criteria criteria = new Criteria(Column.getColumn("ParentEntityDefinition","API_NAME"),"asset_computer", QueryConstants.EQUAL);
            // A link qualifies when either end is asset_computer. CHILD_ID is collected from both
            // kinds, so besides every child of asset_computer, asset_computer's own id is included
            // when it appears as a child.
            criteria = criteria.or(new Criteria(Column.getColumn("ChildEntityDefinition","API_NAME"),"asset_computer", QueryConstants.EQUAL));
            entitySq.setCriteria(criteria);
            DataObject entityDO = DataAccessUtil.getInstance().get(entitySq);
            Collection<Long> childIDs = new ArrayList<>();
            if(entityDO != null && entityDO.containsTable("ProductTyeHierarchy")){
                Iterator<Row> entityItr = entityDO.getRows("ProductTyeHierarchy");
                while(entityItr.hasNext()){
                    Row entityRow = entityItr.next();
                    Long childID = (Long)entityRow.get("CHILD_ID");
                    childIDs.add(childID);
                }
                SelectQuery sq = new SelectQueryImpl(Table.getTable("Resources"));
                sq.addJoin(new Join("Resources","SystemInfo", new String[] {"RESOURCEID"}, new String[]{"WORKSTATIONID"}, Join.LEFT_JOIN));
                sq.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
                sq.addSelectColumn(Column.getColumn("Resources","RESOURCENAME"));

                Criteria cri = new Criteria(Column.getColumn("SystemInfo","WORKSTATIONID"), null, QueryConstants.EQUAL);
                cri = cri.and(new Criteria(Column.getColumn("Resources","ENTITY_ID"), childIDs.toArray(), QueryConstants.IN));

                sq.setCriteria(cri);
                // The insert copies each selected resource's RESOURCEID and RESOURCENAME into
                // SystemInfo.WORKSTATIONID and WORKSTATIONNAME in one INSERT ... SELECT. Only
                // resources of the collected product types with no SystemInfo row (null
                // WORKSTATIONID after the left join) are inserted.
                InsertQueryImpl iq =  new InsertQueryImpl("SystemInfo", new String[] {"WORKSTATIONID", "WORKSTATIONNAME"},sq);
                DataAccess.add(iq);
            }
            logger.log(Level.INFO, "Adding SystemInfo entries Completed");
            // Move the domains from SystemInfoDomain into SystemInfo
            logger.log(Level.INFO, "Moving data from SystemInfoDomain table Started");

            UpdateQuery uq = new UpdateQueryImpl("SystemInfo");
            uq.addJoin(new Join("SystemInfo","SystemInfoDomain",new String[]{"WORKSTATIONID"},new String[]{"WORKSTATIONID"},Join.INNER_JOIN));
            uq.setUpdateColumn("DOMAINID", Column.getColumn("SystemInfoDomain","DOMAINID"));
            // Only SystemInfo rows with a null DOMAINID and a SystemInfoDomain row (inner join)
            // are changed; domains already set are kept.
            uq.setCriteria(new Criteria(Column.getColumn("SystemInfo","DOMAINID"),null,QueryConstants.EQUAL));

            DataAccess.update(uq);
            logger.log(Level.INFO, "Moving data from SystemInfoDomain table Completed");
            logger.log(Level.INFO, "SystemInfo issue fix Completed");
        }catch(Exception e){
            logger.log(Level.WARNING,"Exception while breakage issue fixes for 7750", e);
            e.printStackTrace();
            throw new Exception("Exception during SystemInfo Domain changes", e);
        }
    }

    /**
     * Reports whether a CMDBMigrationConfig row targets asset_server or asset_workstation with
     * COPY_WHOLE_HIERARCHY true. The criteria group as (server OR workstation) AND copy whole
     * hierarchy. Any exception gives false.
     */
    public boolean copyCIhierarchyIsEnabled(){

        boolean isEnabled = false;

        try {
            Criteria cri = new Criteria(Column.getColumn("CMDBMigrationConfig", "TARGET_PRODUCT_TYPE"), getEntityId("asset_server"), QueryConstants.EQUAL);
            cri = cri.or(new Criteria(Column.getColumn("CMDBMigrationConfig", "TARGET_PRODUCT_TYPE"), getEntityId("asset_workstation"), QueryConstants.EQUAL));
            cri = cri.and(new Criteria(Column.getColumn("CMDBMigrationConfig", "COPY_WHOLE_HIERARCHY"), Boolean.TRUE, QueryConstants.EQUAL));
			isEnabled = ResourcesUtil.getInstance().get("CMDBMigrationConfig", cri).getFirstRow("CMDBMigrationConfig") != null;
        } catch (Exception e) {
            e.printStackTrace();
            logger.log(Level.INFO, "Problem while performing copyCIhierarchyIsEnabled");
        }

        return isEnabled;

    }






    /**
     * Builds OS-based discovery rules for the custom CI product types when
     * copyCIhierarchyIsEnabled allows it, inserting every criterion, formula and rule in one add.
     * After a successful add it sets the GlobalConfig value ALLOW_TO_SYNC_CMDB_HIERARCHY_DR in
     * category SCAN to "false". It runs under the default helpdesk and restores the previous one
     * in finally; errors are printed, logged and rethrown.
     */
    public void implyCIDiscoveryRule() throws Exception {
        Long currentHelpdeskID = MDHThreadLocal.getHelpdesk();
        try {
            MDHThreadLocal.setHelpdeskId(MDHSettings.getInstance().getDefaultHelpdeskId());
            logger.log(Level.INFO, "inside implyCIDiscoveryRule");
            if (!copyCIhierarchyIsEnabled()) {
                logger.log(Level.INFO, "Not allowed to imply CI Discovery Rule");
                return;
            }

            // Workstation rules get priority 350 and server rules 250.
            Long workstationPriority = 350L;
            Long serverPriority = 250L;

            // Each key is the API name prefix of a product type, and each list holds OSNAME
            // substrings that identify it. A product type matches when the OS name contains any of
            // them. HashMap order is arbitrary, which does not matter because every rule is built
            // independently.
            Map<String, List<String>> apiOsMap = new HashMap<>();
            apiOsMap.put("custom_asset_hpux", Arrays.asList(new String[]{"HP-UX"}));
            apiOsMap.put("custom_asset_solaris", Arrays.asList(new String[]{"SunOS"}));
            apiOsMap.put("custom_asset_mac", Arrays.asList(new String[]{"Mac"}));
            apiOsMap.put("custom_asset_aix", Arrays.asList(new String[]{"AIX"}));
            apiOsMap.put("custom_asset_linux", Arrays.asList(new String[]{"Ubuntu", "CentOS", "Red Hat", "Debian", "SUSE", "Fedora", "Linux"}));
            apiOsMap.put("custom_asset_windows", Arrays.asList(new String[]{"Microsoft", "Windows"}));
            DataObject discoveryRuleDO = ResourcesUtil.getInstance().constructDataObject();
            for (Map.Entry<String, List<String>> entry : apiOsMap.entrySet()) {
                List<String> osList = entry.getValue();
                Object previousFormulaId = null;
                Object previousCriteriaId = null;

                // Each OS name becomes one DiscoveryCriteria row with OSNAME CONTAINS the name.
                // The criteria are then chained with OR formulas.
                for (String osName : osList) {
                    Row criteriaRow = new Row("DiscoveryCriteria");
                    criteriaRow.set("PROPERTYFORM", "OperatingSystemInfo");
                    criteriaRow.set("PROPERTYNAME", "OSNAME");
                    criteriaRow.set("PROPERTYRULE", "CONTAINS");
                    criteriaRow.set("PROPERTYVALUE", osName);
                    criteriaRow.set("HELPDESKID", MDHThreadLocal.getHelpdesk());

                    discoveryRuleDO.addRow(criteriaRow);

                    // The id is read from the row just added and used to link formula rows inside
                    // the same DataObject before anything is inserted.
                    Object currentCriteriaId = criteriaRow.get("DISCOVERYCRITERIAID");

                    // Create DiscoveryFormula row if there is more than one OS (start with the 2nd)
                    if (previousCriteriaId != null) {
                        Row formulaRow = new Row("DiscoveryFormula");
                        formulaRow.set("HELPDESKID", MDHThreadLocal.getHelpdesk());
                        formulaRow.set("OPERATOR", "OR");

                        // Chain trace for three names c1, c2, c3: the first name builds no
                        // formula, the second builds f1 = c1 OR c2, and the third builds f2 = c3
                        // OR f1. The rule points at f2. Seven Linux names give six formulas, and
                        // the last one is used.
                        if (previousFormulaId == null) {
                            // First formula: use both discovery criteria ids
                            formulaRow.set("DISCOVERYCRITERIAID1", previousCriteriaId);
                            formulaRow.set("DISCOVERYCRITERIAID2", currentCriteriaId);
                        } else {
                            // Chain formulas
                            formulaRow.set("DISCOVERYFORMULAID2", previousFormulaId); // finished formula
                            formulaRow.set("DISCOVERYCRITERIAID1", currentCriteriaId); // new criterion
                        }

                        discoveryRuleDO.addRow(formulaRow);

                        previousFormulaId = formulaRow.get("DISCOVERYFORMULAID");
                    }

                    previousCriteriaId = currentCriteriaId;
                }

                // If there's only one OS, we still need to add a formula
                if (osList.size() == 1) {
                    // A single-name list builds no formula in the loop, so this formula wraps that
                    // one criterion alone, with no operator and no second operand.
                    Row singleFormula = new Row("DiscoveryFormula");
                    singleFormula.set("HELPDESKID", MDHThreadLocal.getHelpdesk());
                    singleFormula.set("DISCOVERYCRITERIAID1", previousCriteriaId);
                    discoveryRuleDO.addRow(singleFormula);
                    previousFormulaId = singleFormula.get("DISCOVERYFORMULAID");
                }


                // The rule's product type is the key plus "workstation", for example
                // custom_asset_linuxworkstation. When that type does not exist, only the rule row
                // is left out.
                String apiName = entry.getKey() + "workstation";
                Long entityId = getEntityId(apiName);
                if (entityId != null) {
                    Row discoveryRuleRow = new Row("DiscoveryRule");
                    discoveryRuleRow.set("DISCOVERYFORMULAID", previousFormulaId);
                    discoveryRuleRow.set("COMPONENTTYPEID", entityId);
                    discoveryRuleRow.set("HELPDESKID", MDHThreadLocal.getHelpdesk());
                    discoveryRuleRow.set("PRIORITY", workstationPriority);
                    discoveryRuleDO.addRow(discoveryRuleRow);
                } else {
                    logger.log(Level.INFO, "Couldn't imply CI Discovery Rule for this Product Type as it does not exist : {0}", new Object[]{apiName});
                }
            }
            // The Windows server type gets two rules, OSNAME containing Server and Microsoft, and
            // OSNAME containing Server and Windows. Both reuse the same Server criterion row.
            String apiName = "custom_asset_windowsserver";
            Long entityId = getEntityId(apiName);
            if (entityId != null) {
                //OPERATINGSYSTEMINFO -> OSNAME CONTAINS Server AND OPERATINGSYSTEMINFO -> OSNAME CONTAINS Microsoft
                Row criteriaRow1 = new Row("DiscoveryCriteria");
                criteriaRow1.set("PROPERTYFORM", "OperatingSystemInfo");
                criteriaRow1.set("PROPERTYNAME", "OSNAME");
                criteriaRow1.set("PROPERTYRULE", "CONTAINS");
                criteriaRow1.set("PROPERTYVALUE", "Server");
                criteriaRow1.set("HELPDESKID", MDHThreadLocal.getHelpdesk());
                discoveryRuleDO.addRow(criteriaRow1);

                Row criteriaRow2 = new Row("DiscoveryCriteria");
                criteriaRow2.set("PROPERTYFORM", "OperatingSystemInfo");
                criteriaRow2.set("PROPERTYNAME", "OSNAME");
                criteriaRow2.set("PROPERTYRULE", "CONTAINS");
                criteriaRow2.set("PROPERTYVALUE", "Microsoft");
                criteriaRow2.set("HELPDESKID", MDHThreadLocal.getHelpdesk());

                discoveryRuleDO.addRow(criteriaRow2);

                // Each server formula ANDs two criteria, so both substrings must appear in the OS
                // name.
                Row discoveryFormulaRow = new Row("DiscoveryFormula");
                discoveryFormulaRow.set("HELPDESKID", MDHThreadLocal.getHelpdesk());
                discoveryFormulaRow.set("OPERATOR", "AND");
                discoveryFormulaRow.set("DISCOVERYCRITERIAID1", criteriaRow1.get("DISCOVERYCRITERIAID"));
                discoveryFormulaRow.set("DISCOVERYCRITERIAID2", criteriaRow2.get("DISCOVERYCRITERIAID"));
                discoveryRuleDO.addRow(discoveryFormulaRow);

                Row discoveryRuleRow = new Row("DiscoveryRule");
                discoveryRuleRow.set("DISCOVERYFORMULAID", discoveryFormulaRow.get("DISCOVERYFORMULAID"));
                discoveryRuleRow.set("COMPONENTTYPEID", entityId);
                discoveryRuleRow.set("HELPDESKID", MDHThreadLocal.getHelpdesk());
                discoveryRuleRow.set("PRIORITY", serverPriority);
                discoveryRuleDO.addRow(discoveryRuleRow);


                //OPERATINGSYSTEMINFO -> OSNAME CONTAINS Server AND OPERATINGSYSTEMINFO -> OSNAME CONTAINS Windows
                criteriaRow2 = new Row("DiscoveryCriteria");
                criteriaRow2.set("PROPERTYFORM", "OperatingSystemInfo");
                criteriaRow2.set("PROPERTYNAME", "OSNAME");
                criteriaRow2.set("PROPERTYRULE", "CONTAINS");
                criteriaRow2.set("PROPERTYVALUE", "Windows");
                criteriaRow2.set("HELPDESKID", MDHThreadLocal.getHelpdesk());

                discoveryRuleDO.addRow(criteriaRow2);

                // A new formula row for the second pair; criteriaRow1, the Server criterion, is
                // shared by both formulas.
                discoveryFormulaRow = new Row("DiscoveryFormula");
                discoveryFormulaRow.set("HELPDESKID", MDHThreadLocal.getHelpdesk());
                discoveryFormulaRow.set("OPERATOR", "AND");
                discoveryFormulaRow.set("DISCOVERYCRITERIAID1", criteriaRow1.get("DISCOVERYCRITERIAID"));
                discoveryFormulaRow.set("DISCOVERYCRITERIAID2", criteriaRow2.get("DISCOVERYCRITERIAID"));
                discoveryRuleDO.addRow(discoveryFormulaRow);

                discoveryRuleRow = new Row("DiscoveryRule");
                discoveryRuleRow.set("DISCOVERYFORMULAID", discoveryFormulaRow.get("DISCOVERYFORMULAID"));
                discoveryRuleRow.set("COMPONENTTYPEID", entityId);
                discoveryRuleRow.set("HELPDESKID", MDHThreadLocal.getHelpdesk());
                discoveryRuleRow.set("PRIORITY", serverPriority);
                discoveryRuleDO.addRow(discoveryRuleRow);

            } else {
                logger.log(Level.INFO, "Couldn't imply CI Discovery Rule for this Product Type as it does not exist : {0}", new Object[]{apiName});
            }

            // The Solaris server type needs both SunOS and Solaris in the OS name.
            apiName = "custom_asset_solarisserver";
            entityId = getEntityId(apiName);
            if (entityId != null) {
                //OPERATINGSYSTEMINFO -> OSNAME CONTAINS SunOS AND OPERATINGSYSTEMINFO -> OSNAME CONTAINS Solaris
                Row criteriaRow1 = new Row("DiscoveryCriteria");
                criteriaRow1.set("PROPERTYFORM", "OperatingSystemInfo");
                criteriaRow1.set("PROPERTYNAME", "OSNAME");
                criteriaRow1.set("PROPERTYRULE", "CONTAINS");
                criteriaRow1.set("PROPERTYVALUE", "SunOS");
                criteriaRow1.set("HELPDESKID", MDHThreadLocal.getHelpdesk());
                discoveryRuleDO.addRow(criteriaRow1);

                Row criteriaRow2 = new Row("DiscoveryCriteria");
                criteriaRow2.set("PROPERTYFORM", "OperatingSystemInfo");
                criteriaRow2.set("PROPERTYNAME", "OSNAME");
                criteriaRow2.set("PROPERTYRULE", "CONTAINS");
                criteriaRow2.set("PROPERTYVALUE", "Solaris");
                criteriaRow2.set("HELPDESKID", MDHThreadLocal.getHelpdesk());

                discoveryRuleDO.addRow(criteriaRow2);

                Row discoveryFormulaRow = new Row("DiscoveryFormula");
                discoveryFormulaRow.set("HELPDESKID", MDHThreadLocal.getHelpdesk());
                discoveryFormulaRow.set("OPERATOR", "AND");
                discoveryFormulaRow.set("DISCOVERYCRITERIAID1", criteriaRow1.get("DISCOVERYCRITERIAID"));
                discoveryFormulaRow.set("DISCOVERYCRITERIAID2", criteriaRow2.get("DISCOVERYCRITERIAID"));
                discoveryRuleDO.addRow(discoveryFormulaRow);

                Row discoveryRuleRow = new Row("DiscoveryRule");
                discoveryRuleRow.set("DISCOVERYFORMULAID", discoveryFormulaRow.get("DISCOVERYFORMULAID"));
                discoveryRuleRow.set("COMPONENTTYPEID", entityId);
                discoveryRuleRow.set("HELPDESKID", MDHThreadLocal.getHelpdesk());
                discoveryRuleRow.set("PRIORITY", serverPriority);
                discoveryRuleDO.addRow(discoveryRuleRow);
            } else {
                logger.log(Level.INFO, "Couldn't imply CI Discovery Rule for this Product Type as it does not exist : {0}", new Object[]{apiName});
            }
            // All rows built above, for every product type, are inserted together. A failure here
            // means no rule is added and the GlobalConfig flag below is not changed.
            DataAccess.add(discoveryRuleDO);
            logger.log(Level.INFO, "Synced CI Hierarchy to Discovery rule Successfully");
            GlobalConfigUtil.getInstance().updateGlobalConfigValue("ALLOW_TO_SYNC_CMDB_HIERARCHY_DR", "SCAN", "false");
        } catch (Exception e) {
            e.printStackTrace();
            logger.log(Level.INFO, "Problem while performing implyCIDiscoveryRule");
            throw e;
        } finally {
            // Restores the helpdesk id the thread had on entry, including on early return and on
            // exceptions.
            MDHThreadLocal.setHelpdeskId(currentHelpdeskID);
        }
    }

}

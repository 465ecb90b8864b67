/*
 * Switches the server's configured database between PostgreSQL and Microsoft SQL Server, creates
 * the target database and rewrites the connection settings, from a GUI, an interactive console
 * wizard or a seven-argument unattended call. main picks the mode from the arguments, stops while
 * the server is up, and for a bundled PostgreSQL first asks the user to save the current database
 * password. Switching copies database_params.conf to the other type's backup, restores the target
 * type's copy over it, then updateDBParams rewrites URL, user and encrypted password, and the
 * matching customer-config.xml copy regenerates the persistence configuration. createDB reports
 * its outcome as a message whose wording callers search, and for SQL Server also prepares the
 * database and opens the master key. Static state set at class load (OS flag, server home, logger)
 * and the isSCP flag set by initWield are read across these paths.
 */
package com.adventnet.servicedesk.tools;

import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.mfw.ConsoleOut;
import com.adventnet.persistence.ConfigurationParser;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.PersistenceUtil;
import com.adventnet.servicedesk.server.utils.SDClientUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.tools.prevalent.Wield;
import com.calvodex.db.adapter.mssql.SDMssqlDBAdapter;
import com.calvodex.servicedesk.security.VulnerabilityUtil;
import com.calvodex.servicedesk.utils.FIPSUtil;
import com.zoho.conf.Configuration;
import com.zoho.framework.utils.crypto.CryptoUtil;
import com.zoho.framework.utils.crypto.EnDecryptAES256Impl;
import com.zoho.mickey.exception.DataBaseException;
import com.zoho.mickey.tools.ChangePassword;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.Console;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JOptionPane;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ChangeDBServer {
    /**
     * Class-wide logger; the static block below wraps any constructor failure in a
     * RuntimeException, so class loading fails instead of leaving this field unset.
     */
    private static final StandaloneLogger STANDALONELOGGER;

    static {
        try {
            STANDALONELOGGER = new StandaloneLogger("ChangeDBServer_", false, true);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Set once by the static block from the os.name property; chooses between the .bat and .sh
     * script names in messages and decides whether the console wizard offers Windows
     * authentication.
     */
    private static boolean isWindowsOS = false;
    /**
     * Root directory captured at class load; most file paths in the static helpers are built from
     * it, so a later change of the root is not seen through this field.
     */
    private static String serverHome = SDDataManager.getInstance().getRootDir();

    public static boolean getIsWindowsOS() {
        return isWindowsOS;
    }

    private static String separator = File.separator;
    private static String dbUserName = "";
    private static String dbPassword = "";
    /**
     * Database type of the active configuration at class load, computed by getOldDBType: 1 when
     * the URL names PostgreSQL, 2 otherwise.
     */
    private static int oldDBType;

    /**
     * Instance copy of the root directory, used by initWield for the Wield search path and its
     * validation call.
     */
    private String serverPath = SDDataManager.getInstance().getRootDir();
    /**
     * Set by initWield from the product name reported by Wield; when true, messages and the
     * default-credential check in changePostgresDBUserDefaultPassword use the alternate admin
     * user. Stays false if initWield fails or is never called.
     */
    private static boolean isSCP = false;

    private static HashMap confNameVsProps = new HashMap();

    static {
        // Runs after the logger block above because static initializers execute in textual order,
        // so getOldDBType can already log. The OS test is a case-insensitive substring match on
        // the JVM's os.name value.
        String osname = System.getProperty("os.name");
        osname = osname.toLowerCase();
        if (osname.indexOf("windows") != -1) {
            isWindowsOS = true;
        }
        File dbParamsConfFile = new File(serverHome + separator + "conf" + separator + "database_params.conf");
        // getOldDBType ends the JVM with status 0 when the file cannot be read, so an unreadable
        // database_params.conf stops the tool as soon as this class is loaded.
        oldDBType = getOldDBType(dbParamsConfFile);
    }

    /**
     * Configures the Wield instance (locale, bundle, conf search path), runs its validateInvoke
     * call against the server path, then records in isSCP whether the reported product name equals
     * a fixed string. main calls this before any PostgreSQL password message, because that message
     * reads isSCP.
     */
    public void initWield() {
        try {
            Wield wield = Wield.getInstance();
            wield.setLocale("en", "US");
            wield.setBundleName("license");
            wield.setSearchPath(serverPath + File.separator + "conf");
            wield.validateInvoke("License Agreement", serverPath, false, "lib", true);
            isSCP = "AdventNet CalvoDex SupportCenter Plus".equals(wield.getProductName());
        } catch (Exception e) {
            // A failure is only logged; isSCP keeps its previous value and the tool carries on.
            STANDALONELOGGER.recordAndDisplayMessage(Level.SEVERE, "Exception while initializing license", true, true, e, false);
        }
    }

    /**
     * The argument count decides the mode: none, or one argument other than --console, opens the
     * GUI; exactly --console runs the console wizard; seven key=value arguments run unattended and
     * end the JVM with an exit code. Any other count only performs the checks and prompt below and
     * then returns.
     */
    public static void main(String[] args) throws Exception {
        // Marks the logger as GUI only for the runs that will open the GUI; seven-argument and
        // --console runs keep it off.
        if ((args.length == 0) || ((args.length == 1) && (!"--console".equals(args[0].trim())))) {
            STANDALONELOGGER.setGUI(true);
        }

        // Stops with a message when the server is already running, before any configuration file
        // is touched.
        if ((new SDClientUtil()).isServerAlreadyRunning()) {
            STANDALONELOGGER.recordAndDisplayMessage(Level.SEVERE, "Server is running please shutdown and try again", true, true, null, false);
            return;
        }
        // Must precede the password notice below, which picks the admin user name from isSCP.
        new ChangeDBServer().initWield();
        
        // The PostgreSQL password notice is skipped only when exactly seven arguments are given
        // and the seventh is --skipPgPwdMessage; otherwise it is shown whenever the database is
        // bundled.
        if ((args.length != 7) || (!"--skipPgPwdMessage".equals(args[6].trim()))) { 
            if (isBundledPG()) {
                // Seven-argument runs prompt on the console like --console; every other run shows
                // a Swing dialog. Declining ends the JVM with status 1.
                boolean isConsole = (args.length == 7) || ((args.length == 1) && "--console".equals(args[0].trim()));
                showMessageToNotePGPassword(isConsole);
            }
        }
       
        // Zero arguments and a single argument other than --console both end up in the GUI.
        if (args.length == 1) {
            if ("--console".equals(args[0].trim())) {
                new ChangeDBServer().update();
            } else {
                ChangeDBServerGUI.main(args);
            }
        } else if (args.length == 7) {
            // Unattended arguments by position: 0 type, 1 host, 2 port, 3 user, 4 password, 5
            // database name, 6 flag, each as key=value. An empty value such as "user=" splits to
            // one element and becomes ""; only the text between the first and second '=' is kept,
            // so "pwd=a=b" yields "a".
            String[] tmp = args[3].split("=");
            String username = (tmp.length == 1) ? "" : tmp[1].trim();
            tmp = args[4].split("=");
            String pwd = (tmp.length == 1) ? "" : tmp[1].trim();
            // In FIPS mode a PostgreSQL password shorter than 16 characters is refused with exit
            // status 1 before any file is changed. The type test here ignores case, while createDB
            // matches type names exactly.
            if (FIPSUtil.isFIPSModeEnabled() && pwd.length()< 16 && "postgres".equalsIgnoreCase(args[0].split("=")[1].trim())) {
                STANDALONELOGGER.recordAndDisplayMessage(Level.SEVERE,"FIPS Error :: The Password Provided needs to be at least 16 characters, when FIPS Mode Enabled.", false, true, null, true);
                System.exit(1);
            } else {
                 // The configuration is rewritten before the database is created, so a later
                 // createDB failure leaves the new settings in database_params.conf; the final
                 // false means Windows authentication is never used on this path.
                 new ChangeDBServer().updateDBConfigFile(args[0].split("=")[1].trim(), args[1].split("=")[1].trim(), args[2].split("=")[1].trim(), username, pwd, args[5].split("=")[1].trim(), false);
                 STANDALONELOGGER.recordAndDisplayinfo("---- Creating Database------", false);
                 // Does not return normally: createDBFromInstallWizard ends the JVM with a status
                 // derived from the message.
                 createDBFromInstallWizard(args[0].split("=")[1].trim(), args[1].split("=")[1].trim(), args[2].split("=")[1].trim(), username, pwd, args[5].split("=")[1].trim());
            }
        } else if (args.length == 0) {
            ChangeDBServerGUI.main(args);
        }
    }

    /**
     * Maps createDB's message to an exit status for an installer: 0 when it contains "Database
     * created" (including an existing database whose build matches), 1 for a build mismatch or an
     * existing database whose build could not be read, 2 for anything else. An exception from
     * createDB is reduced to its message first.
     */
    public static void createDBFromInstallWizard(String stype, String server, String port, String user, String pword, String dbName) throws Exception {
        String message = null;
        try {
            message = createDB(stype, server, port, user, pword, dbName);
        } catch (Exception ex) {
            message = ex.getMessage();
        }
        if (message.contains("Database created")) {
            System.exit(0);
        } else if (message.contains("Database server not configured because the database server is compatible to build")
                || message.contains(" DB is available")) {
            System.exit(1);
        } else {
            System.exit(2);
        }
    }

    /**
     * Overload without Windows authentication; for SQL Server it passes the master key of the
     * mssql persistence profile in its stored, encrypted form, which the full overload decrypts.
     */
    public static String createDB(String stype, String server, String port, String user, String pword, String dbName) throws Exception {
        return createDB(stype, server, port, user, pword, dbName, "mssql".equals(stype) ? getDefaultMasterKey() : null, false);
    }

    /**
     * Connects, issues CREATE DATABASE and returns a readable outcome instead of throwing for most
     * failures. Callers branch on substrings of the result ("Database created", "Database server
     * not configured", " DB is available", "Microsoft SQL Server versions prior to 2016"), so
     * rewording these texts changes exit codes and wizard behaviour. masterKey must be in
     * CryptoUtil's encrypted form because it is decrypted before use.
     */
    public static String createDB(String stype, String server, String port, String user, String pword, String dbName, String masterKey, boolean isWindowsAuth) throws Exception {
        String message = "";
        String warning = "";
        String dbUrl = null;
        Connection conn = null;
        Statement stmt = null;
        boolean dbConfsuccess = true;
        String dataBase = (dbName);
        String url = "https://docs.example/database-errors-troubleshoot.html";
        STANDALONELOGGER.recordAndDisplayinfo("========================================================\n", false);
        STANDALONELOGGER.recordAndDisplayinfo("Database = " + dataBase, false);
        STANDALONELOGGER.recordAndDisplayinfo("========================================================\n", false);
        // A null database name is rejected before any connection is attempted.
        if (dataBase == null) {
            throw new Exception("Unknown product [ " + dataBase + " ]");
        }
        try {
            // For PostgreSQL the URL names the target database, so the connection succeeds only
            // when it already exists; CREATE DATABASE then fails and the catch block compares
            // build numbers, while a failed connection leaves conn null and the driver's message
            // is returned.
            if ("mssql".equals(stype)) {
                // Connect without a database name, since the database is created below.
                dbUrl = getConnectionURL(stype, server, port, null, isWindowsAuth);
            } else {
                dbUrl = getConnectionURL(stype, server, port, dataBase, isWindowsAuth);
            }
            // User and password are passed even with Windows authentication; the console wizard
            // supplies empty strings in that case.
            conn = DriverManager.getConnection(dbUrl, user, pword);
            // The version gate is skipped for Azure SQL. Major versions below 13 are refused,
            // matching the 2016 cutoff in the message; checkMssqlVersion returns 0 when metadata
            // cannot be read, so that case is refused too.
            if ("mssql".equals(stype) && !ConnectionUtil.checkAzureSQL(conn)) {
                int version = checkMssqlVersion(conn);
                if (version < 13) {
                    if(conn != null && !conn.isClosed()) {
                        conn.close();
                    }
                    return "Microsoft SQL Server versions prior to 2016 is not supported. Please upgrade to a supported version.\nYou can find the supported SQL versions here \n https://docs.example/introduction/service-desk-system-requirements.html%24sql";
                }
            }
            stmt = conn.createStatement();
            // The name is concatenated into the statement as given. When the database already
            // exists this throws with conn still open, which sends control into the build-number
            // comparison in the catch block.
            stmt.executeUpdate("create database " + dataBase);
            message = "Database created ";
        } catch (Exception e) {
            // An open connection means the failure came after connecting, normally because the
            // database exists. The first SQL Server connection points at no database, so it is
            // replaced by one to the named database before GLOBALCONFIG is read.
            message = e.getMessage();
            if ((conn != null) && (!conn.isClosed())) {
                conn.close();
                dbUrl = getConnectionURL(stype, server, port, dataBase, isWindowsAuth); // No I18N
                conn = DriverManager.getConnection(dbUrl, user, pword);
                stmt = conn.createStatement();
                String installedSDPBuildNo = "NA";
                String databaseBuildNo = "NA";
                String productName = SDDataManager.getInstance().getProductName();
                STANDALONELOGGER.recordAndDisplayinfo("productName : " + productName, false);

                ResultSet rs = null;
                try {
                    // ORDER BY PARAMETER puts NEW_BUILD_NO before REMOTESERVER_BUILD and only the
                    // first row is read, so the remote-server build is used only when NEW_BUILD_NO
                    // is absent, and then only for the product name tested below.
                    rs = stmt.executeQuery( //No I18N
                    "SELECT PARAMETER,PARAMVALUE FROM GLOBALCONFIG WHERE CATEGORY IN ('BuildNumber','DISTRIBUTEDASSETSCANINFO') AND PARAMETER IN ('NEW_BUILD_NO','REMOTESERVER_BUILD') ORDER BY PARAMETER"); //No I18N
                    if (rs.next()) {
                        if ("NEW_BUILD_NO".equals(rs.getString("PARAMETER"))) {
                            databaseBuildNo = rs.getString("PARAMVALUE");
                        } else {
                            if ("CalvoDex AssetExplorer".equals(productName)) {
                                String remoteServerBuild = rs.getString("PARAMVALUE");
                                // Takes the second hyphen-separated part: "abc-123" becomes "123";
                                // a value without a hyphen is used whole.
                                remoteServerBuild = (remoteServerBuild != null && remoteServerBuild.contains("-")) ? remoteServerBuild.split("-")[1] : remoteServerBuild;
                                databaseBuildNo = remoteServerBuild;
                            }
                        }
                    }
                    rs.close();
                    // Standalone mode is switched on before the installed build number is read
                    // from SDDataManager.
                    SDDataManager.setStandAlone(true);
                    installedSDPBuildNo = SDDataManager.getInstance().getBuildNumber();
                } catch (Exception ex) {
                    // Any failure here, such as a missing GLOBALCONFIG table, replaces the
                    // message; when no build number was read yet, databaseBuildNo stays "NA", no
                    // comparison follows and createDBFromInstallWizard returns status 1.
                    message = "\nAlready " + dataBase + " DB is available";
                    STANDALONELOGGER.recordAndDisplayMessage(Level.WARNING, "", false, true, ex, false);
                } finally {
                    if (rs != null && !rs.isClosed()) {
                        rs.close();
                    }
                }
                // With no build number found (no rows, or the lookup failed early) the message
                // stays as set above and dbConfsuccess stays true.
                if (databaseBuildNo != null && !"NA".equals(databaseBuildNo)) {
                    STANDALONELOGGER.recordAndDisplayinfo("========================================================\n", false);

                    STANDALONELOGGER.recordAndDisplayinfo("Product version from Installed location : " + installedSDPBuildNo, false);
                    STANDALONELOGGER.recordAndDisplayinfo("Product version from database server : " + databaseBuildNo, false);
                    STANDALONELOGGER.recordAndDisplayinfo("\n========================================================", false);
                    // Equal builds after trimming mean the existing database can be reused, so the
                    // result is reported as created; e.g. "1234" from the database matches " 1234
                    // " installed.
                    if (installedSDPBuildNo != null && databaseBuildNo.trim().equals(installedSDPBuildNo.trim())) {
                        message = "\nDatabase created";
                    } else {
                        // A mismatch clears dbConfsuccess, which skips the SQL Server preparation
                        // below; the text keeps the earlier message and names both builds.
                        message = message + "\n Database server not configured because the database server is compatible to build "
                                + databaseBuildNo + " and\nnow you are installed " + installedSDPBuildNo
                                + " build \nPlease Install the build " + databaseBuildNo + " and then try.";
                        dbConfsuccess = false;
                    }
                }
            } else {
                // No connection was ever opened, so the driver's message is the whole reason
                // returned.
                message = e.getMessage();
            }
        } finally {
            // Statement and connection are closed in separate try blocks so a failure closing one
            // still closes the other; both failures are only logged.
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception e) {
                STANDALONELOGGER.recordAndDisplayMessage(Level.SEVERE, "Exception while closing statement", false, true, e, false);
            }
            try {
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception e) {
                STANDALONELOGGER.recordAndDisplayMessage(Level.SEVERE, "Exception while closing statement", false, true, e, false);
            }
        }

        // Preparation runs on a fresh connection to the named database, for SQL Server only and
        // only when no build mismatch was found.
        if (dbConfsuccess && ("mssql".equals(stype))) {
            try {
                dbUrl = getConnectionURL(stype, server, port, dataBase, isWindowsAuth);
                conn = DriverManager.getConnection(dbUrl, user, pword);
                stmt = conn.createStatement();
                // The master key is decrypted once here and used both in the adapter properties
                // and in the OPEN MASTER KEY statement.
                String newMasterKey = CryptoUtil.decrypt(masterKey);

                Properties dbProps;
                try {
                    // The mssql persistence profile supplies the adapter settings; its
                    // sqlgenerator value is copied to SQLGeneratorName and the master key is
                    // marked to be opened with the decrypted password before the adapter is
                    // initialised.
                    PersistenceInitializer.loadPersistenceConfigurations();
                    dbProps = PersistenceInitializer.getConfigurationProps("mssql");
                    String val = dbProps.getProperty("sqlgenerator");
                    dbProps.setProperty("SQLGeneratorName", val); //No I18N
                    dbProps.setProperty("masterkey.open", "true"); //No I18N
                    dbProps.setProperty("masterkey.password", newMasterKey); //No I18N
                } catch (Exception e) {
                    STANDALONELOGGER.recordAndDisplayMessage(Level.SEVERE, "Error loading persistence configuration", false, true, e, false);
                    throw e;
                }
                SDMssqlDBAdapter db = new SDMssqlDBAdapter();
                db.initialize(dbProps);
                // prepareDatabase runs before the key is opened. Single quotes are doubled to fit
                // the SQL string literal: a password pa'ss is sent as 'pa''ss'.
                db.prepareDatabase(conn);
                db.execute(stmt, "OPEN MASTER KEY DECRYPTION BY PASSWORD = '" + newMasterKey.replace("'", "''") + "';");
                // Appended to the earlier text, e.g. "Database created " becomes "Database created
                // and prepared.".
                message = message + " and prepared.";

                message = message + warning;

            } catch (DataBaseException d) { 
                if (d.getMessage() != null) { 
                    STANDALONELOGGER.recordAndDisplayMessage(Level.SEVERE, "Exception while preparing database", false, true, d, false);
                }
                // Adapter failures carry an error code that errorMessages turns into a label, e.g.
                // 1004 gives OPEN_MASTER_KEY_FAILED; the earlier message stays in front.
                message = message + "\n Database server not configured. " + errorMessages(d.getErrorCode()) + "\n For more info, go to " + url;
            } catch (Exception e) { 
                message = "\n Database server not configured. ";
                // Other failures replace the whole message. A decryptor error from CryptoUtil is
                // reported as a wrong master key password; anything else passes the exception text
                // through.
                if (e.getMessage().contains("The key is not encrypted using the specified decryptor")) { // No I18N
                    message = message + "The entered Master Key password is invalid to access the database.\n For more details visit https://docs.example/ear-faqs.html";
                } else {
                    message = message + e.getMessage(); 
                }
                STANDALONELOGGER.recordAndDisplayMessage(Level.SEVERE, "Exception while preparing database", false, true, e, false);
            } finally {
                if ((conn != null) && (!conn.isClosed())) {
                    stmt.close();
                    conn.close();
                }
            }
        }

        // Skipped whenever the message reports a failed configuration, so the database user's
        // password is touched only after a usable outcome.
        if ("postgres".equals(stype)) {
            // Replaces the default password of a bundled PostgreSQL; returns "" otherwise.
            if (!message.contains("Database server not configured")) {
                message = message + changePostgresDBUserDefaultPassword(user, pword);
            }
        }
        return message;
    }

    public static String getConnectionURL(String stype, String server, String port, String database, boolean isWindowsAuth) throws Exception {
        String dbUrl = null;
        if ("mssql".equals(stype)) {
            if (database == null) {
                dbUrl = "jdbc:sqlserver://" + server + ":" + port + ";Tds=8.0;PrepareSql=3;XaEmulation=false;";
            } else {
                dbUrl = "jdbc:sqlserver://" + server + ":" + port + ";databaseName=" + database + ";Tds=8.0;PrepareSql=3;XaEmulation=false;";
            }
            // Windows authentication and FIPS options are appended after the fixed ones; every
            // part ends with ';' so they join without extra separators.
            if (isWindowsAuth) {
                dbUrl = dbUrl + "integratedSecurity=true;"; //No I18N
            }
            // In FIPS mode the connection requires encryption and validates the server
            // certificate.
            if (FIPSUtil.isFIPSModeEnabled()) {
                dbUrl = dbUrl+"encrypt=true;trustServerCertificate=false;";
            }
            // Class.forName loads and registers the JDBC driver so DriverManager can find it.
            Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver");
        } else if ("postgres".equals(stype)) {
            if (database == null) {
                dbUrl = "jdbc:postgresql://" + server + ":" + port + "/";
            } else {
                dbUrl = "jdbc:postgresql://" + server + ":" + port + "/" + database;
            }
            Class.forName("org.postgresql.Driver");
        }
        return dbUrl;
    }

    /**
     * Tries a single connection and returns "yes" on success, otherwise a text explaining the
     * failure; callers compare only against "yes". SQL Server connects without a database,
     * PostgreSQL to the given one.
     */
    public static String isDBServerRunning(String stype, String server, String port, String db, String user, String pword, boolean isWindowAuth) throws Exception {
        String isRunning = "yes";
        String dbUrl = null;
        if ("mssql".equals(stype)) {
            dbUrl = "jdbc:sqlserver://" + server + ":" + port + ";Tds=8.0;PrepareSql=3;XaEmulation=false;";
            if (isWindowAuth) {
                dbUrl = dbUrl + "integratedSecurity=true;";
            }
            if (FIPSUtil.isFIPSModeEnabled()) {
                dbUrl = dbUrl+"encrypt=true;trustServerCertificate=false;";
            }
            Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver");
        } else if ("postgres".equals(stype)) {
            dbUrl = "jdbc:postgresql://" + server + ":" + port + "/" + db;
            Class.forName("org.postgresql.Driver");
        }
        Connection conn = null;
        try {
            // With Windows authentication the URL alone is used and user and password are not
            // passed.
            conn = (isWindowAuth) ? DriverManager.getConnection(dbUrl) : DriverManager.getConnection(dbUrl, user, pword);
        } catch (Exception e) {
            STANDALONELOGGER.recordAndDisplayMessage(Level.SEVERE, "Exception while connecting to DB", false, true, e, false);
            // Failure texts are classified by substring in this order: refused, access denied,
            // port out of range, unknownhost, else the raw message; the refused test is
            // case-sensitive, the others lowercase the message first.
            if (e.getMessage().indexOf("refused") > 0) {
                if ("mssql".equals(stype)) {
                    isRunning = "Connection refused  exception is thrown by SQL server when it is unable to connect to the server. "
                            + "\nThere may be a number of reasons why this could happen:\n"
                            + "\n1)  The server name is misspelled or the port number is incorrect. "
                            + "\n2)  SQL Server is not configured to use TCP/IP. Either enable TCP/IP from SQL Server's Network Utility app. "
                            + "\n3)  There is a firewall blocking port 1433 on the server. To check whether TCP/IP is enabled and "
                            + "\nthe port is not blocked you can use \"telnet <server_host> 1433\"\n";
                } else if ("postgres".equals(stype)){
                    isRunning = "Please verify the following\n" + "\n1)  Please check the PostgreSQL server is running or not" +
				 "\n2)  The server name is misspelled or the port number is incorrect." +
                     "\n3)  If the PostgreSQL server is remote machine may be the firewall blocking the port number you have entered" +
                     "\n4)  If none of the root causes matches please contact your system administrator";
                }
            } else if (e.getMessage().toLowerCase().indexOf("access denied") > 0) {
                isRunning = "Access denied :-( please check the User name and password";
            } else if (e.getMessage().toLowerCase().indexOf("port out of range") > 0) {
                isRunning = "Out of range :-( Invalid port number";
            } else if (e.getMessage().toLowerCase().indexOf("unknownhost") > 0) {
                isRunning = "Unknown Host " + server + " : Please check the server name you have entered";
            } else {
                // Unmatched failures return the driver's message unchanged.
                isRunning = e.getMessage();
            }
        } finally {
            try {
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception e) {
                STANDALONELOGGER.recordAndDisplayMessage(Level.SEVERE, "Exception while closing connection", false, true, e, false);
            }
        }
        return isRunning;
    }

    /**
     * Console wizard: choose PostgreSQL or SQL Server, enter connection details, and apply them.
     * PostgreSQL rewrites the configuration first and then creates the database; SQL Server
     * creates and prepares the database first and writes the configuration and master key only
     * when that succeeds. Any exception is logged rather than rethrown.
     */
    private void update() throws Exception {
        int iteration = 0;
        try {
            STANDALONELOGGER.recordAndDisplayinfo("************************************************************", false);
            STANDALONELOGGER.recordAndDisplayinfo("\t\t DB Server Setup wizard Error Log", false);
            STANDALONELOGGER.recordAndDisplayinfo("************************************************************", false);
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            Console console = System.console();
            String command;
            boolean isWindowsAuth;
            String host_name;
            String port;
            String user;
            String pwd;
            String dbName;
            String stype;
            String masKey;
            // Every pass either returns or ends with option 2, so the body runs once and the code
            // after the loop handles only SQL Server.
            do {
                iteration++;
                ConsoleOut.println("************************************************************");
                ConsoleOut.println("\t\t DB Server Setup wizard");
                ConsoleOut.println("************************************************************");
                ConsoleOut.println("");
                ConsoleOut.println("\t 1) Setup POSTGRESQL Server");
                ConsoleOut.println("\t 2) Setup MSSQL Server");
                ConsoleOut.println("\t 3) Quit");
                ConsoleOut.print("\t\tGo to [1/2/3] : ");
                // Most answers come from System.console(), while the authentication choice and
                // master key are read from the BufferedReader on System.in.
                command = console.readLine();
                // Anything other than 1 or 2, including 3, ends the wizard without changes.
                if (!("1".equals(command.trim()) || "2".equals(command.trim()))) {
                    ConsoleOut.println("Exit [selecting option 4]");
                    return;
                }
                isWindowsAuth = false;
                if ("2".equals(command.trim())) {
                    if (isWindowsOS) {
                        ConsoleOut.println("\t 1) SQL Server Authentication");
                        ConsoleOut.println("\t 2) Windows Authentication");
                        ConsoleOut.print("\t\t Go to [1/2] : ");
                        // Windows authentication is offered only on Windows; elsewhere SQL Server
                        // uses user and password.
                        isWindowsAuth = "2".equals(in.readLine().trim());
                    }
                }
                ConsoleOut.println("");
                ConsoleOut.print("               Host : ");
                host_name = console.readLine();
                ConsoleOut.print("               Port : ");
                port = console.readLine();
                user = "";
                pwd = "";
                // With Windows authentication user and password stay empty strings.
                if (!isWindowsAuth) {
                    ConsoleOut.print("               User : ");
                    user = console.readLine();
                    ConsoleOut.print("           Password : ");
                    pwd = console.readLine();
                }
                ConsoleOut.print("            DB Name : ");
                dbName = console.readLine();
                stype = "postgres";
                masKey = "";
                if ("2".equals(command.trim())) {
                    ConsoleOut.print("Master Key Password : ");
                    masKey = in.readLine();
                    stype = "mssql";
                }
                // The status is only printed; setup proceeds even when the server is not
                // reachable.
                String running = isDBServerRunning(stype, host_name, port, dbName, user, pwd, isWindowsAuth);
                if (!"yes".equals(running)) {
                    ConsoleOut.println("");
                    ConsoleOut.println("DB Server status : [ Not Available ]");
                } else {
                    ConsoleOut.println("");
                    ConsoleOut.println("DB Server status : [ Available ]");
                }
		        // The FIPS password rule is checked after the status check but before any file is
		        // written.
		        if (FIPSUtil.isFIPSModeEnabled() && "postgres".equalsIgnoreCase(stype) && pwd.length()< 16) {
                    STANDALONELOGGER.recordAndDisplayMessage(Level.SEVERE,"FIPS Error :: The Password Provided needs to be at least 16 characters, when FIPS Mode Enabled.", false, true, null, true);
                    return;
                }
                if ("1".equals(command.trim())) {
                    STANDALONELOGGER.recordAndDisplayinfo("Setting up PostgreSQL Server", false);
                    // Written before createDB, so when creation fails and the wizard returns, the
                    // new PostgreSQL settings remain in database_params.conf.
                    updateDBConfigFile("postgres", host_name, port, user, pwd, dbName, false);
                    STANDALONELOGGER.recordAndDisplayinfo("---- Creating Database------", false);
                    String message = createDB(stype, host_name, port, user, pwd, dbName);
                    String success = "PostgreSQL Sever configuration added successfully.";
                    // Only the "Database server not configured" text counts as failure here; other
                    // texts, such as a driver message, are logged as information and followed by
                    // the success line.
                    if (message.indexOf("Database server not configured") >= 0) {
                        STANDALONELOGGER.recordAndDisplayMessage(Level.SEVERE, "Error : " + message, false, true, null, true);
                        return;
                    } else {
                        STANDALONELOGGER.recordAndDisplayinfo(message, false);
                    }
                    ConsoleOut.println("----------------------------");
                    ConsoleOut.println(success);
                    return;
                }
            } while (!"2".equals(command.trim()));
            // Reached only for option 2.
            STANDALONELOGGER.recordAndDisplayinfo("Setting up MSSQL Server", false);
            STANDALONELOGGER.recordAndDisplayinfo("---- Creating Database------", false);
            try {
                // The typed master key is encrypted with the AES-256 implementation, because
                // createDB expects and decrypts the encrypted form and saveMasterKeyPassword
                // stores it encrypted. If encryption fails the typed text is passed on as is.
                CryptoUtil.setEnDecryptInstance(new EnDecryptAES256Impl());
                masKey = CryptoUtil.encrypt(masKey);
            } catch (Exception e) {
                STANDALONELOGGER.recordAndDisplayMessage(Level.SEVERE, "Exception while encrypting the maskterKey ", false, true, e, false);
            }
            String message = createDB(stype, host_name, port, user, pwd, dbName, masKey, isWindowsAuth);
            String success = "MS SQl Sever configuration added successfully.";
            // Configuration and master key are saved only when the message shows neither a failed
            // configuration nor the version refusal.
            if ((message.indexOf("Database server not configured") < 0) && (message.indexOf("Microsoft SQL Server versions prior to 2016") < 0)) {
                updateDBConfigFile("mssql", host_name, port, user, pwd, dbName, isWindowsAuth);
                // Runs after the configuration file is written and stores the encrypted key in
                // customer-config.xml.
                saveMasterKeyPassword(masKey);
                STANDALONELOGGER.recordAndDisplayinfo(message, false);
                STANDALONELOGGER.recordAndDisplayinfo("----------------------------", false);
                STANDALONELOGGER.recordAndDisplayinfo(success, false);
            } else {
                STANDALONELOGGER.recordAndDisplayMessage(Level.SEVERE, "Error : " + message, false, true, null, true);
                return;
            }
        } catch (Exception e) {
            STANDALONELOGGER.recordAndDisplayMessage(Level.SEVERE, "Exception while updating DB details", false, true, e, true);
        }

    }

    /**
     * Reads connection details from database_params.conf, or from its _pgsql or _mssql copy when
     * isSelectAction is set and serverType is not the active type, and splits the URL into host,
     * port and database. Returns a LinkedHashMap with keys PORT, DATABASE, HOST, USER, PASSWORD
     * (decrypted), masterKey (decrypted, SQL Server only, else ""), AOAG, windowsAuth and url.
     */
    public static HashMap getDBDetails(String serverType, boolean isSelectAction) throws Exception {
        String separator = File.separator;
        String currentDB = getActiveDBName();
        HashMap hash = new LinkedHashMap();
        DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
        docFactory.newDocumentBuilder();
        String serverDir = SDDataManager.getInstance().getRootDir();
        Properties dbProps = new Properties();

        String dbParamConfFilePath = serverDir + File.separator + "conf" + File.separator + "database_params.conf";
        // Example: active postgres, serverType mssql with isSelectAction reads
        // database_params.conf_mssql; serverType postgres maps to the _pgsql suffix.
        if (isSelectAction && !currentDB.equals(serverType)) {
            dbParamConfFilePath += "_";
            if ("postgres".equals(serverType)) {
                dbParamConfFilePath += "pgsql";
            } else {
                dbParamConfFilePath += serverType;
            }
        }

        FileInputStream fileIS = null;
        try {
            fileIS = new FileInputStream(new File(dbParamConfFilePath));
            dbProps.load(fileIS);
        } catch (Exception e) {
            STANDALONELOGGER.recordAndDisplayMessage(Level.SEVERE, "Exception while reading DB details", false, true, e, false);
        } finally {
            if (fileIS != null) {
                fileIS.close();
            }
        }
        String url = dbProps.getProperty("url");
        String userName = dbProps.getProperty("username");
        String password = dbProps.getProperty("password");
		String AOAG = dbProps.getProperty("AOAG");
        CryptoUtil.setEnDecryptInstance(new EnDecryptAES256Impl());
        // The stored password is encrypted; it is decrypted for the caller.
        password = CryptoUtil.decrypt(password);
    
        String serverName = "";
        String port = "";
        String dbName = "";
        String hostPort = "";
        String masterKey = "";
        // Everything after the first "//" is parsed, so the URL must contain one.
        String[] urlSplit = url.split("//");
        String urlParams = urlSplit[1];
    
        if ("mssql".equals(serverType)) {
            // SQL Server only: the master key from the mssql persistence profile is decrypted for
            // the caller; other types keep "".
            masterKey = CryptoUtil.decrypt(getDefaultMasterKey());
        }
    
        if (url.indexOf("postgresql") != -1) {
            hostPort = urlParams.substring(0, urlParams.indexOf("/"));
            if (urlParams.contains("?")) {
                dbName = urlParams.substring(urlParams.indexOf("/") + 1, urlParams.indexOf("?"));
            } else {
                dbName = urlParams.substring(urlParams.indexOf("/") + 1, urlParams.length());
            }
        } else {
            String[] splitStr = urlParams.split(";"); 
    
            hostPort = splitStr[0];
            String params = splitStr[1];
            params = params.substring(params.indexOf("databaseName"));
            if (params.indexOf(";") > 0) {
                params = params.substring(params.indexOf("databaseName"), params.indexOf(";"));
            }
            dbName = params.split("=")[1]; 
        }
    
        // Without a colon the whole value is the host and PORT stays "".
        if (hostPort.contains(":")) {
            String[] splStr = hostPort.split(":"); 
            serverName = splStr[0];
            port = splStr[1];
        } else {
            serverName = hostPort;
        }
    
        hash.put("PORT", port);
        hash.put("DATABASE", dbName);
        hash.put("HOST", serverName);
        hash.put("USER", userName);
        hash.put("PASSWORD", password);
        hash.put("masterKey", masterKey);
		hash.put("AOAG", AOAG);
        // Stored as a Boolean, true when the URL contains integratedSecurity=true.
        hash.put("windowsAuth", urlParams.contains("integratedSecurity=true"));
        hash.put("url",url);
        return hash;

    }

    /**
     * Makes the given type the active database: the active database_params.conf is saved to the
     * other type's copy, the target copy is restored over it, updateDBParams writes the new host,
     * port, name and credentials, and the persistence configuration is regenerated from the
     * matching customer-config.xml copy. The restore must come before updateDBParams, which reads
     * the old host, port and name from the active file to replace them in the URL.
     */
    public void updateDBConfigFile(String server, String host, String port, String user, String pwd, String dbName, boolean isWindowsAuth) throws Exception {
        if ("postgres".equals(server)) {
            File dbParamsFile = new File(serverHome + separator + "conf" + separator + "database_params.conf");
            File dbParamsBackupFilePgsql = new File(serverHome + separator + "conf" + separator + "database_params.conf_pgsql");

            boolean isPrePgSQL = false;
            isPrePgSQL = checkPgSQL(dbParamsFile);
            Properties dbProps = new Properties();
            // Already on PostgreSQL: only the parameters are rewritten in place; no copy is made
            // and the persistence configuration is not regenerated.
            if (isPrePgSQL) {
                try (FileInputStream fis = new FileInputStream(dbParamsFile)) {
                    dbProps.load(fis);
                }
                updateDBParams(server, dbProps, user, pwd, host, port, dbName, isWindowsAuth);
                HashMap map = new HashMap();
                map.put("HOST", host);
                map.put("PORT", port);
                map.put("USER", user);
                map.put("PASSWORD", pwd);
                map.put("DATABASE", dbName);

                return;
            }
            File dbParamsBackupFileMssql = new File(serverHome + separator + "conf" + separator + "database_params.conf_mssql");

            // The SQL Server settings are saved as the _mssql copy before the _pgsql copy replaces
            // the active file; when the _pgsql copy is absent the method throws after that backup
            // was written.
            copyFileTo(dbParamsFile, dbParamsBackupFileMssql);
            if (!dbParamsBackupFilePgsql.exists()) {
                throw new Exception("database_params.conf_pgsql file is not present in conf folder. Please check and try.");
            } else {
                copyFileTo(dbParamsBackupFilePgsql, dbParamsFile);
            }
            try (FileInputStream fis = new FileInputStream(dbParamsFile)) {
                dbProps.load(fis);
            }
            updateDBParams(server, dbProps, user, pwd, host, port, dbName, isWindowsAuth);
            // customer-config.xml file that backup in conf folder.(customer-config.xml_pgsql)
            String xmlFile_pgsql = serverHome + separator + "conf" + separator + "customer-config.xml_pgsql";
            ConfigurationParser cryptInfo = new ConfigurationParser(xmlFile_pgsql);
            HashMap configMap = cryptInfo.getConfigurationValues();
            // Rebuilds the persistence configuration from the values in the PostgreSQL
            // customer-config.xml copy.
            ConfigurationParser.writeExtendedPersistenceConfFile(configMap, null, null, null);
        } else {
            // database_params.conf file that used during server start
            File dbParamsFile = new File(serverHome + separator + "conf" + separator + "database_params.conf");
            boolean isPrePgSQL = false;
            isPrePgSQL = checkPgSQL(dbParamsFile);
            // Only PostgreSQL settings are backed up here; when SQL Server is already active the
            // file is overwritten by the _mssql copy without saving it first.
            if (isPrePgSQL) {
                File dbParamsBackupFilePgsql = new File(serverHome + separator + "conf" + separator + "database_params.conf_pgsql");
                copyFileTo(dbParamsFile, dbParamsBackupFilePgsql);
            }
            File dbParamsBackupFileMssql = new File(serverHome + separator + "conf" + separator + "database_params.conf_mssql");
            Properties dbProps = new Properties();
            if (!dbParamsBackupFileMssql.exists()) {
                throw new Exception("database_params.conf_mssql file is not present in conf folder. Please check and try.");
            } else {
                // The stored SQL Server template becomes the active file and is then rewritten
                // with the new values.
                copyFileTo(dbParamsBackupFileMssql, dbParamsFile);
            }
            try (FileInputStream fis = new FileInputStream(dbParamsFile)) {
                dbProps.load(fis);
            }
            // Reads its old host, port and name from the just-restored active file.
            updateDBParams(server, dbProps, user, pwd, host, port, dbName, isWindowsAuth);

            // customer-config.xml file that backup in conf folder.(customer-config.xml_mssql)
            String xmlFile_mssql = serverHome + separator + "conf" + separator + "customer-config.xml_mssql";
            ConfigurationParser cryptInfo = new ConfigurationParser(xmlFile_mssql);
            HashMap configMap = cryptInfo.getConfigurationValues();
            ConfigurationParser.writeExtendedPersistenceConfFile(configMap, null, null, null);
        }
        HashMap map = new HashMap();
        map.put("HOST", host);
        map.put("PORT", port);
        if (!isWindowsAuth) {
            map.put("USER", user);
            map.put("PASSWORD", pwd);
        } else {
            map.put("CONNECTIONURL", getDBDetails(server, false).get("url"));
        }
        map.put("DATABASE", dbName);

    }

    /**
     * Reports postgres when the active URL contains postgresql; a missing url or password counts
     * as mssql.
     */
    public static String getActiveDBName() throws Exception {

        Properties prop = new Properties();
        String dbParamConfFile = SDDataManager.getInstance().getRootDir() + "conf" + File.separator + "database_params.conf";

        prop.load(new FileInputStream(dbParamConfFile));
        String url = prop.getProperty("url");
        String pwd = prop.getProperty("password");
        if ((url == null) || (pwd == null)) {
            return "mssql";
        }
        if (url.indexOf("postgresql") != -1) {
            return "postgres";
        }
        return "mssql";
    }

    /**
     * Same test as getActiveDBName as a number, 1 for PostgreSQL and 2 otherwise; a read failure
     * is logged and ends the JVM with status 0.
     */
    public static int getOldDBType(File src) {
        Properties prop = new Properties();
        try {
            prop.load(new FileInputStream(src));
        } catch (Exception e) {
            STANDALONELOGGER.recordAndDisplayMessage(Level.SEVERE, "Exception while reading Old DB details", true, true, e, true);
            System.exit(0);
        }
        String url = prop.getProperty("url");
        String pwd = prop.getProperty("password");
        if ((url == null) || (pwd == null)) {
            return 2;
        }
        if (url.indexOf("postgresql") != -1) {
            return 1;
        }
        return 2;
    }

    /**
     * True only when both url and password are present and the url contains postgresql; a read
     * failure is thrown to the caller.
     */
    public static boolean checkPgSQL(File src) throws Exception {

        Properties prop = new Properties();
        try (FileInputStream fis = new FileInputStream(src)) {
            prop.load(fis);
        }
        String url = prop.getProperty("url");
        String pwd = prop.getProperty("password");
        if ((url != null) && (pwd != null)) {
            if (url.indexOf("postgresql") != -1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Rewrites the given properties, loaded from the restored copy, and stores them over
     * database_params.conf. The old host, port and database come from getDBDetails on the active
     * file, which at this point holds that same copy, and are replaced in the URL with the new
     * values; user and encrypted password are written, or removed when null.
     */
    private static void updateDBParams(String dbServer, Properties properties, String uname, String pwd, String sname, String sport,
            String db, boolean isWindowAuth) throws Exception {
        FileOutputStream out = null;
        HashMap<String, String> oldDBDetails = getDBDetails(dbServer, false);
        try {
            if (properties != null) {
                File src = new File(serverHome + separator + "conf" + separator + "database_params.conf");
                String comments = "Updated hostname, port, database, username and password";
                String url = properties.getProperty("url");
                if(url != null){
					String oldHost = oldDBDetails.get("HOST");
                    String oldPort = oldDBDetails.get("PORT");
                    String oldDBName = oldDBDetails.get("DATABASE");
                    if ("mssql".equals(dbServer)) {
                        String domain = getDomainName(uname, false);
                        if (domain != null) {
                            url = url + ";domain=" + domain; // No I18N
                            uname = getDomainName(uname, true);
                        }
                        // Windows authentication adds ;integratedSecurity=true unless some
                        // integratedSecurity setting remains; SQL Server authentication drops
                        // ;integratedSecurity=true. Only these exact forms are matched.
                        if (isWindowAuth) {
                            url = url.replaceAll(";integratedSecurity=false", "");
                            if (!url.contains("integratedSecurity")) {
                                url = url + ";integratedSecurity=true"; // No I18N
                            }
                        } else {
                            url = url.replaceAll(";integratedSecurity=true", "");
                        }
                        // In FIPS mode encrypt=true and trustServerCertificate=false are appended
                        // unless already present.
                        if (FIPSUtil.isFIPSModeEnabled()) {
                           String sslEnableParams = "encrypt=true" ;
                           String trustCertParam = "trustServerCertificate=false" ;
                           if (!url.contains(sslEnableParams)) {
                                url = url+";"+sslEnableParams;
                           }
                           if (!url.contains(trustCertParam)) {
                                url = url+";"+trustCertParam;
                           }
                        }
                    }
                   
                        // Every occurrence of oldHost:oldPort is replaced, e.g. h:1433 becomes
                        // db2:1444.
                        url = url.replace(oldHost + ":" + oldPort, sname + ":" + sport);
                        if ("mssql".equals(dbServer)) {
                            // The old name is matched literally via Pattern.quote and only when
                            // followed by ';' or the end, so databaseName=sd does not also hit
                            // databaseName=sdx; quoteReplacement keeps '$' or '\' in the new name
                            // literal.
                            url = url.replaceFirst("databaseName=" + Pattern.quote(oldDBName) + "(?=;|$)", Matcher.quoteReplacement("databaseName=" + db));
                        } else {
                            url = url.replaceFirst("/" + Pattern.quote(oldDBName) + "(?=\\?|$)", Matcher.quoteReplacement("/" + db));
                        }
                        properties.put("url", url);
                        // The read-only datasource keys take the same URL, driver and exception
                        // sorter as the main connection.
                        properties.put("rodatasource.url", url);
                        properties.put("rodatasource.drivername", properties.getProperty("drivername"));
                        properties.put("rodatasource.exceptionsorterclassname",
                            properties.getProperty("exceptionsorterclassname"));
                }

                if (uname != null) {
               
                    properties.put("username", uname);
                  
                } else {
                    properties.remove("username");
                  
                }
                // The password is stored encrypted with the AES-256 implementation; null removes
                // the key.
                if (pwd != null) {
                    CryptoUtil.setEnDecryptInstance(new EnDecryptAES256Impl());
                    pwd = CryptoUtil.encrypt(pwd);
                    properties.put("password", pwd);
                  
                } else {
                    properties.remove("password");
                    
                }
                // Properties.store rewrites the whole file with the given comment line; earlier
                // comments and key order are not kept.
                out = new FileOutputStream(src);
                properties.store(out, comments);
            }
        } catch (Exception e) {
            throw e;
        } finally {
            if (out != null) {
                out.close();
            }
        }
    }

    public static String getDomainName(String uname, boolean isUser) throws Exception {
        String domain = null;
        if ((uname != null) && (uname.indexOf("\\") != -1)) {
            int index = uname.indexOf("\\");
            domain = uname.substring(0, index);
            uname = uname.substring(index + 1, uname.length());
            if (isUser) {
                domain = uname;
            }
        }
        return domain;
    }

    /**
     * Copies character by character through FileReader and FileWriter, which use the platform
     * default charset, replacing the target's contents.
     */
    private static void copyFileTo(File src, File target) throws IOException {
        FileReader in = new FileReader(src);
        FileWriter out = new FileWriter(target);
        int c;

        while ((c = in.read()) != -1) {
            out.write(c);
        }
        in.close();
        out.close();
    }

    /**
     * Stores the given master key, already encrypted by the caller, in customer-config.xml: every
     * property element whose name attribute contains masterkey.password gets the new value
     * attribute, and the document is written back in place with indentation. Failures are logged
     * and rethrown.
     */
    public void saveMasterKeyPassword(String masKey) throws Exception {
        try {
            String sep = File.separator;
            String serverDir = SDDataManager.getInstance().getRootDir();
            String fileName = serverDir + sep + "conf" + sep + "customer-config.xml";
            DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
            // External general and parameter entities are switched off before the builder is
            // created.
            docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
            docFactory.setIgnoringElementContentWhitespace(true);
           
            // Entities with a public identifier resolve to a bare XML declaration instead of being
            // fetched; for others, returning null leaves resolution to the parser's default.
            docBuilder.setEntityResolver(new EntityResolver() {
                @Override
                public InputSource resolveEntity(String publicId, String systemId) throws SAXException {
                    try {
                        if (publicId == null) {
                            return null;
                        }
                        return new InputSource(new ByteArrayInputStream("<?xml version='1.0' encoding='UTF-8'?>".getBytes()));
                    } catch (Exception e) {
                        return null;
                    }
                }
            });

            Document doc = docBuilder.parse(new FileInputStream(fileName));
            doc.setXmlStandalone(true);
            NodeList nodeList = doc.getElementsByTagName("property");
            for (int i = 0; i < nodeList.getLength(); i++) {
                // Each property element is expected to have name and value attributes; the test
                // uses the name attribute node's string form, so any name containing
                // masterkey.password matches.
                if ((nodeList.item(i) != null) && nodeList.item(i)
                    .getAttributes().getNamedItem("name").toString().contains("masterkey.password")) {
                    nodeList.item(i).getAttributes().getNamedItem("value").setNodeValue(masKey);
                }
            }

            // Writes the modified DOM back over the same file.
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty("indent", "yes");
            StreamResult result = new StreamResult(new File(fileName));
            DOMSource source = new DOMSource(doc);
            transformer.transform(source, result);

        } catch (Exception e) {
            STANDALONELOGGER.recordAndDisplayMessage(Level.SEVERE, " Exception while saving MaskerKey Password to customer-config.xml ", false, true, e, false);
            throw e; 
        }
    }

    /**
     * Returns the masterkey.password value of the mssql persistence profile as stored, which
     * callers decrypt, or "" when the profile is absent. Loading errors are logged and rethrown.
     */
    private static String getDefaultMasterKey() throws Exception {
        String val = "";
        try {
            PersistenceInitializer.loadPersistenceConfigurations();
            Properties props = PersistenceInitializer.getConfigurationProps("mssql");
            if (props != null) {
                val = props.getProperty("masterkey.password");
            }

            return val;
        } catch (Exception e) {
            STANDALONELOGGER.recordAndDisplayMessage(Level.SEVERE, " Exception while parsing customer-config.xml file", false, true, e, false);
            throw e; 
        }
    }

    /**
     * Reads masterkey.password from the configuration element named mssql in the
     * customer-config.xml_mssql copy and returns it decrypted. Names are matched ignoring case and
     * the last matching property wins; parse failures are logged and rethrown.
     */
    public static String loadDefaultMasterKeyfrom_mssql() throws Exception {
        String val = "";
        try {
            File productconfigFile = new File(SDDataManager.getInstance().getRootDir() + "conf" + File.separator + "customer-config.xml_mssql");
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            // VulnerabilityUtil supplies the DocumentBuilder built from this factory.
            DocumentBuilder dBuilder = VulnerabilityUtil.getInstance().applyXXEFix(dbFactory);
            Document doc = dBuilder.parse(productconfigFile);

            NodeList nList = doc.getElementsByTagName("configuration");
            if ((nList != null) && (nList.getLength() > 0)) {
                for (int i = 0; i < nList.getLength(); i++) {
                    Node node = nList.item(i);
                    Element eElement = (Element) node;

                    if (eElement.getAttribute("name").equalsIgnoreCase("mssql")) {
                        NodeList children = eElement.getElementsByTagName("property");
                        for (int j = 0; j < children.getLength(); j++) {
                            Node cnode = children.item(j);
                            Element cElement = (Element) cnode;

                            if (cElement.getAttribute("name").equalsIgnoreCase("masterkey.password")) {
                                val = cElement.getAttribute("value");
                            }

                        }
                    }
                }

            }

        } catch (Exception e) {
            STANDALONELOGGER.recordAndDisplayMessage(Level.SEVERE, "Exception while fetching the values from customer-config.xml_mssql.", false, true, e, false);
            throw e; 
        }
        // Decrypts with the AES-256 implementation set just before; val stays "" when no property
        // matched.
        CryptoUtil.setEnDecryptInstance(new EnDecryptAES256Impl());
        val = CryptoUtil.decrypt(val);
        return val;
    }

    /**
     * Turns a DataBaseException error code from database preparation into a label for the result
     * message; codes not listed give a generic text.
     */
    public static String errorMessages(int errorCode) {
        String error_Message = "";
        switch (errorCode) {
            case 1002:
                error_Message = "MASTER_KEY_NOT_CREATED ";
                break;
            case 1003:
                error_Message = "CREATE_MASTER_KEY_FAILED ";
                break;
            case 1004:
                error_Message = "OPEN_MASTER_KEY_FAILED ";
                break;
            case 1005:
                error_Message = "ASSOCIATE_MASTER_KEY_WITH_SERVICE_MASTER_KEY_FAILED";
                break;
            case 1006:
                error_Message = "CERTIFICATE_NOT_CREATED";
                break;
            case 1007:
                error_Message = "CREATE_CERTIFICATE_FAILED";
                break;
            case 1010:
                error_Message = "CREATE_SYMMETRIC_KEY_FAILED";
                break;
            case 1015:
                error_Message = "ERROR_WHILE_RETRIVING_DATABASE_METADATA";
                break;
            case 1016:
                error_Message = "ERROR_WHILE_CREATING_STATEMENT";
                break;
            default:
                error_Message = "Error while preparing Database ";
                break;
        }
        return error_Message;
    }

    /**
     * Reads the server's major version from connection metadata; returns 0 on SQLException, which
     * createDB treats as unsupported.
     */
    public static int checkMssqlVersion(Connection conn) {
        DatabaseMetaData metaData = null;
        int version = 0;
        try {
            metaData = conn.getMetaData();
            version = metaData.getDatabaseMajorVersion();
        } catch (SQLException sqle) {
            STANDALONELOGGER.recordAndDisplayMessage(Level.SEVERE, "Exception occurs while getting major version of SQL server ", false, true, sqle, false);
            return 0;
        }
        return version;
    }
    
    /**
     * True only when customer-config.xml under the server.home system property has a configuration
     * element named StartDBServer whose value is exactly "true". The first such element decides; a
     * missing element or a parse failure gives false, the latter after logging.
     */
    public static boolean isBundledPG() {
        boolean isBundled = false;
        try {
            String dbConfigFile = System.getProperty("server.home") + File.separator + "conf" + File.separator + "customer-config.xml";
            DocumentBuilder docBuilder = SecurityUtil.getDocumentBuilder();
            Document doc = docBuilder.parse(dbConfigFile);
            NodeList connector = doc.getElementsByTagName("configuration");
            for (int i = 0; i < connector.getLength(); i++) { //No I18N
                Element element = (Element) connector.item(i);
                if (element.getAttribute("name").equals("StartDBServer")) { //No I18N
                    if ("true".equals(element.getAttribute("value"))) { //No I18N
                        isBundled = true;
                    }
                    return isBundled;
                }
            }
        } catch (Exception e) {
            STANDALONELOGGER.recordAndDisplayMessage(Level.SEVERE, "Exception in checking isBundledPG", false, true, e, false);
        }
        return isBundled;
    }

    /**
     * Acts only for a bundled database when the credentials equal the built-in default pair, or
     * the alternate pair when isSCP is set. With superuser_pass in database_params.conf,
     * PersistenceUtil updates the password from the configuration; otherwise the bundled database
     * and persistence layer are started from the conf folder, a random password is set through
     * ChangePassword, and the database is stopped. The returned note names the script that reveals
     * the password; failures are logged.
     */
    private static String changePostgresDBUserDefaultPassword(String username, String password) {
        try {
            if (isBundledPG() && (("sdpadmin".equals(username) && "sdp@123".equals(password)) || (isSCP && "scpadmin".equals(username) && "scp@123".equals(password)))) {
                // The path comes from the app.home configuration value, not from serverHome.
                String serverPath = Configuration.getString("app.home");
                Properties dbProps = new Properties();
                String dbParamConfFilePath = serverPath + File.separator + "conf" + File.separator + "database_params.conf";
                dbProps.load(Files.newInputStream(Paths.get(dbParamConfFilePath)));
                if (dbProps.containsKey("superuser_pass")) { //No I18N
                    PersistenceUtil.updatePasswordInDBConf(username);
                } else {
                    String confPath = serverPath + File.separator + "conf" + File.separator;
                    PersistenceInitializer.initializeDBAndPers(confPath);
                    DBAdapter dbAdapter = RelationalAPI.getInstance().getDBAdapter();
                    // The generated password is not returned; the message points to the script for
                    // reading it.
                    String newPassword = PersistenceUtil.generateRandomPassword();
                    ChangePassword.changePassword(dbAdapter, username, password, newPassword);
                    PersistenceInitializer.stopDB();
                    STANDALONELOGGER.recordAndDisplayinfo("Password for user sdpadmin has been updated successfully.", false);
                }
                String scriptFileName = isWindowsOS ? "decryptPostgresPassword.bat" : "decryptPostgresPassword.sh";
                return "\nThe default password for " + (isSCP ? "scpadmin" : "sdpadmin") + " is auto-generated. You can view the password by invoking the "+scriptFileName+" script.";
            }
        } catch (Exception e) {
            STANDALONELOGGER.recordAndDisplayMessage(Level.SEVERE, "Problem while checking/updating the default password for the sdpadmin user", false, true, e, false); //No I18N
        }
        return "";    
    } 
   
    /**
     * Warns that the current PostgreSQL password cannot be recovered after the change and asks
     * whether to continue. On the console it repeats until y; n in any case, or end of input,
     * exits with status 1. In the dialog only an explicit No exits; Yes or closing the dialog
     * continues.
     */
    private static void showMessageToNotePGPassword(boolean isConsole) {
        String scriptFileName = isWindowsOS ? "decryptPostgresPassword.bat" : "decryptPostgresPassword.sh";
        String message = "PostgreSQL password for user " + (isSCP ? "scpadmin" : "sdpadmin") + " cannot be retrieved after the database configuration is updated. Retrieve the password by invoking "+scriptFileName+" script and store it for future use or contact support team for assistance.\nDo you want to continue?";
        if (isConsole) {
            message += "(y/n)";
            message = "\n\n" +message;
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            try {
                String input;
                do {
                    ConsoleOut.println(message);
                    input = in.readLine();
                    // readLine returns null at end of input, which is treated like n.
                    if (input == null || "n".equalsIgnoreCase(input)) {
                        System.exit(1);
                        break;
                    } 
                } while (!"y".equalsIgnoreCase(input));
            } catch (Exception e) {
                STANDALONELOGGER.recordAndDisplayMessage(Level.SEVERE, "Error reading input", false, true, e, true);
                System.exit(1);
            }
        } else {
            int n = JOptionPane.showConfirmDialog(null, message, "Alert!", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
            if (n==JOptionPane.NO_OPTION) {
                System.exit(1);
            }
        }
        
    }
}

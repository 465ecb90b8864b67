/*
 * Moves a SQL Server setup's database_params.conf from the jTDS driver to the Microsoft JDBC
 * driver during an update, and puts the old file back on revert. install and revert each load the
 * persistence configuration and act only when DBName is mssql. On install, handleDriverUpdate
 * first backs up the file, then rewrites drivername, then converts the jTDS url and opens a test
 * connection with it before writing it. On revert, the copy kept under jtdsdbconf in the backup
 * directory is copied back over conf/database_params.conf.
 */
package com.adventnet.persistence;

import com.adventnet.tools.update.PrePostProcessInterface;
import com.adventnet.tools.update.installer.UpdateManager;
import com.zoho.framework.utils.FileUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Locale;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;

public class SQLServerJDBCDriverMigration implements PrePostProcessInterface
{

    private static final Logger LOGGER = Logger.getLogger(SQLServerJDBCDriverMigration.class.getName());

    @Override
    public String getErrorMsg() {
        return "Error Occured...";
    }

    @Override
    public Object[] getFilesToModify() {
        return null;
    }

    @Override
    public int install(Properties arg0) {
        try {
            // The configuration is loaded first so that the DBName lookup below has values to
            // read.
            PersistenceInitializer.loadPersistenceConfigurations();
            if (PersistenceInitializer.getConfigurationValue("DBName").equals("mssql")) {
                handleDriverUpdate();
            }
            // Returns 1 both when the migration ran and when the database is not mssql. Any
            // Throwable, including a failed test connection, is printed and becomes 9.
            return 1;
        }  catch (Throwable e) {
            e.printStackTrace();
            return 9;
        }
    }

    @Override
    public boolean isFilesToBeBackedUp()
    {
        return true;
    }

    @Override
    public int revert(Properties arg0) {
        try {
            PersistenceInitializer.loadPersistenceConfigurations();
            if (PersistenceInitializer.getConfigurationValue("DBName").equals("mssql")) {
                handleRevertForDriverUpdate();
            }
            return 1;
        }
        catch (Exception e) {
            e.printStackTrace();
            // Unlike install, only Exception is caught here, and the return code comes from
            // UpdateManagerUtil.halt().
            return UpdateManagerUtil.halt();
        }
    }

    /**
     * Handling the driver update
     * If the driverName is net.sourceforge.jtds.jdbc.Driver, Then we will do the following
     * <ul>
     * <li>Copy the database_params.conf file as a backup in the backup directory.
     * We need this during update version revert to move it to the product home
     * <li>Update the database_params.conf with driver name
     *      com.microsoft.sqlserver.jdbc.SQLServerDriver
     * <li>Update the database_params.conf url based on its format
     * </ul>
     */
    protected void handleDriverUpdate() throws Exception {
        Properties dbProps = PersistenceInitializer.getDBProps(PersistenceInitializer.getDBParamsFilePath());
        // A missing drivername property throws NullPointerException here, which install reports as
        // 9.
        if (dbProps.getProperty("drivername").equals("net.sourceforge.jtds.jdbc.Driver")) {
            //we need the original file to revert the changes. so copying it to the backup directory.
            String backUpDir = UpdateManagerUtil.getBackUpDir();
            File backUpdbParamsFile = Paths.get(backUpDir,"jtdsdbconf","database_params.conf").toFile();
            // The copy is taken before any edit so that revert can restore the untouched file. Its
            // source is resolved from the server.home system property, or the current directory if
            // it is unset, not from getDBParamsFilePath.
            FileUtils.copyFile(Paths.get(System.getProperty("server.home", "."),"conf","database_params.conf").toFile(), backUpdbParamsFile);
            LOGGER.info("database_params.conf is copied to "+backUpdbParamsFile.getAbsolutePath()+" for jtds to jdbc driver conversion.");

            // The driver name is written before the url. If the url step fails or throws, the file
            // keeps the new driver name with the old url until revert restores the backup.
            if (updateDriverNameInDBConf()) {
                LOGGER.info("SQL Server driver name is successfully updated in database_params.conf");
            }
            else {
                throw new Exception("database_params.conf is not updated with jdbc sqlserver driver name.");
            }
            // The url passed here was read before the driver-name rewrite, so it is still the jTDS
            // form.
            if (updateConnectionUrlInDBConf(dbProps.getProperty("url"))) {
                LOGGER.info("SQL Server compatible url is successfully updated in database_params.conf");
            }
            else {
                throw new Exception("database_params.conf is not updated with jdbc sqlserver compatible url.");
            }
        }
        else {
            LOGGER.info("database_params.conf does not contain jtds related drivername property.");
        }
    }

    /**
     * Converts the jtds connection url and updates it in database_params.conf.
     * The converted connection is verified before updating the same.
     * @param jtdsConnectionUrl
     * @return true it successfully updates the connection url.
     * @throws Exception
     */
    private boolean updateConnectionUrlInDBConf(String jtdsConnectionUrl) throws Exception {
        String jdbcConnectionUrl = getJdbcDriverCompatibleConnectionUrl(jtdsConnectionUrl);
        LOGGER.info("New connection url: "+jdbcConnectionUrl);

        return updateInDBConf("url", jdbcConnectionUrl);
    }

    protected String getJdbcDriverCompatibleConnectionUrl( String connectionUrl) throws Exception {
        // The tokenizer is built on the url before it is rewritten, so its first token is the part
        // before the first ';'.
        StringTokenizer tokenizer = new StringTokenizer(connectionUrl, ";", false);
        Properties dbProps = PersistenceInitializer.getDBProps(PersistenceInitializer.getDBParamsFilePath());
        String username = dbProps.getProperty("username");
        // The test connections below use the configured username and the password kept in the
        // product stat named oldPassword.
        String password = UpdateManager.getProductStat("oldPassword");

        if (connectionUrl.contains("DatabaseName=") || connectionUrl.contains("databaseName=")) {
            //remove ":jtds" in connection url
            connectionUrl = connectionUrl.replace(":jtds", "");
        }
        else {
            // 1. The database name follows the last "/" of the 1st token. Replace
            // "/<name>" with ";databaseName=<name>"
            // 2. remove ":jtds" in connection url

            String token = tokenizer.nextToken();
            String tokenInUrl = token.substring(token.lastIndexOf("/") + 1);
            LOGGER.info("Going to replace the string: " + tokenInUrl);
            int replaceDBNamePos = connectionUrl.lastIndexOf("/" + tokenInUrl);
            // If "/"+name is not found, the url is left as it is apart from the :jtds removal
            // below.
            if (replaceDBNamePos > -1) {
                String tail = connectionUrl.substring(replaceDBNamePos);
                tail = tail.replaceFirst("/" + tokenInUrl,
                    ";databaseName=" + tokenInUrl);
                connectionUrl = connectionUrl.substring(0, replaceDBNamePos)
                    + tail;

            }
            //remove ":jtds" in connection url
            connectionUrl = connectionUrl.replace(":jtds", "");
        }

        // A jTDS url that carries useNTLMv2=true or domain= is treated as Windows authentication
        // and gets integratedSecurity=true.
        if (isWindowsAuthenticationEnabled(connectionUrl)) {
            LOGGER.info("windows authentication is enabled in the system.");
            if (connectionUrl.endsWith(";")) {
                connectionUrl = connectionUrl + "integratedSecurity=true;";
            } else {
                connectionUrl = connectionUrl + ";integratedSecurity=true;";
            }
            // The jTDS useNTLMv2 flag is stripped once integratedSecurity has been added.
            connectionUrl = connectionUrl.replace(";useNTLMv2=true", "");
            if (!connectionUrl.contains("authenticationScheme=NTLM")) {
                // The NTLM scheme is tried only when the username or the password is non-empty.
                if (!(StringUtils.isEmpty(username) && StringUtils.isEmpty(password))) {
                    LOGGER.info("Going to check using NTLM authentication");
                    if (connectionUrl.endsWith(";")) {
                        connectionUrl = connectionUrl
                            + "authenticationScheme=NTLM;";
                    } else {
                        connectionUrl = connectionUrl
                            + ";authenticationScheme=NTLM;";
                    }

                    LOGGER.info("connection url using ntlm:: "
                        + connectionUrl);
                    LOGGER.info("user name:: " + username);
                    Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver");
                    // This trial connection only decides whether authenticationScheme=NTLM stays.
                    // On any failure the scheme is removed, and the final test below decides
                    // success.
                    try( Connection conn = DriverManager.getConnection(
                        connectionUrl, username, password) ) {
                        LOGGER.info("Connection attempt is successful using NTML Authentication.");
                    }
                    catch (Exception ex) {
                        LOGGER.log(Level.INFO, "Windows authentication using NTLM Authentication is failed. Hence using default authentication. {0}", ex);
                        //NTLM authentication failed, so fall back to the default authentication.
                        connectionUrl = connectionUrl.replace(";authenticationScheme=NTLM","");
                    }
                }
            }
        }

        /**
         * encrypt=false, ssl=off, ssl=request are the options to disable the SSL
         * connection. encrypt=true, ssl=require,ssl=authenticate are the options to enable the SSL connection
         */

        if (connectionUrl.matches("(?i).*\\bssl=off\\b.*|.*\\bssl=request\\b.*")) {
            // Example: ...;ssl=request becomes ...;encrypt=false, and ...;SSL=Require becomes
            // ...;encrypt=true.
            connectionUrl = connectionUrl.replaceAll("(?i)(\\bssl=off\\b)|(\\bssl=request\\b)", "encrypt=false");
        } else if (connectionUrl.matches("(?i).*\\bssl=require\\b.*|.*\\bssl=authenticate\\b.*")) {
            connectionUrl = connectionUrl.replaceAll("(?i)(\\bssl=require\\b)|(\\bssl=authenticate\\b)", "encrypt=true");
        } else {
            // With no ssl option, encrypt=false is appended, so ...;databaseName=mydb becomes
            // ...;databaseName=mydb;encrypt=false;.
            connectionUrl = connectionUrl.trim();
            connectionUrl = connectionUrl + ((connectionUrl.endsWith(";")) ? "" : ";") + "encrypt=false" + ";";
        }

        LOGGER.info("url to be tested:: "+connectionUrl);
        Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver");
        // This final connection has no catch. A failure propagates out, so the converted url is
        // never written to the file.
        if (StringUtils.isEmpty(username) && StringUtils.isEmpty(password)) {
            try(Connection conn = DriverManager.getConnection(connectionUrl)) {
                LOGGER.info("Connection attempt is successful without username and password.");
            }
        }
        else {
            try(Connection conn = DriverManager.getConnection(connectionUrl, username, password)) {
                LOGGER.info("Connection attempt is successful with username and password.");
            }
        }
        // The stored password stat is removed only after the converted url has connected.
        UpdateManager.removeProductStat("oldPassword");
        return connectionUrl;
    }

    protected boolean isWindowsAuthenticationEnabled(String connectionUrl) {
        String urlInLowerCase = connectionUrl.toLowerCase(Locale.ENGLISH);
        // The check ignores case, so UseNTLMv2=TRUE or Domain= also count.
        if (urlInLowerCase.contains("usentlmv2=true") || urlInLowerCase.contains("domain=")) {
            return true;
        }
        return false;
    }


    /**
     * <br/>
     * Sets JDBC Driver in database_params.conf
     */
    private boolean updateDriverNameInDBConf() throws IOException {
        return updateInDBConf("drivername", "com.microsoft.sqlserver.jdbc.SQLServerDriver");
    }

    private boolean updateInDBConf(String propertyName, String propertyValue) throws IOException {
        String fileNameWithAbsolutePath= PersistenceInitializer.getDBParamsFilePath();
        File dbparamsPath = new File(fileNameWithAbsolutePath);
        StringBuffer buffer = new StringBuffer();
        BufferedReader br = null;
        BufferedWriter bw = null;
        boolean addedNewValue = false;
        try {
            br = new BufferedReader(new FileReader(dbparamsPath));
            String line = br.readLine();
            while (line != null)
            {
                line = line.trim();
                // Commented-out lines also match, such as #url=... or ##drivername value, because
                // leading '#' characters are allowed before the name.
                if (line.matches("(#*)(" + propertyName + ")(=| ).*")) {

                    // Only the first matching line is replaced with name=value. Every later
                    // matching line, commented or not, is dropped.
                    if (!addedNewValue) {
                        // Backslashes are doubled so that properties-style reading yields the
                        // original value, for example a\b is written as a\\b.
                        buffer.append(propertyName + "=" +
                            propertyValue.replace("\\", "\\\\") + "\n");
                        addedNewValue = true;
                    }
                    //discard the lines which specify propertyName
                }
                else
                {
                    buffer.append(line + "\n");
                }
                line = br.readLine();
            }
            // The writer is opened only after the whole file has been read, so a read failure
            // leaves the file untouched.
            bw = new BufferedWriter(new FileWriter(dbparamsPath));
            bw.write(buffer.toString());
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            // Any read or write error is printed and reported as false instead of being thrown.
            addedNewValue = false;
        }
        finally {
            if (br != null)
            {
                br.close();
            }
            if (bw != null)
            {
                bw.close();
            }
        }
        // Also false when no line named the property. In that case the file is rewritten with
        // trimmed lines but without the property.
        return addedNewValue;
    }

    /**
     * Revert back the {@code database_params.conf} in case of jtds to jdbc driver migration
     * @throws Exception
     */
    protected void handleRevertForDriverUpdate() throws Exception {
        String backUpDir = UpdateManagerUtil.getBackUpDir();
        File backUpdbParamsFile = Paths.get(backUpDir,"jtdsdbconf","database_params.conf").toFile();
        // The backup exists only if handleDriverUpdate reached its copy step, so otherwise revert
        // leaves the file alone.
        if (backUpdbParamsFile.exists())
        {
            LOGGER.info("Going to revert the database_params.conf: handleRevertForJtdsToJdbcConversion");
            FileUtils.copyFile(backUpdbParamsFile, Paths.get(System.getProperty("server.home", "."), "conf", "database_params.conf").toFile());
            LOGGER.info("Reverted database_params.conf successfully.");
        }
    }
}

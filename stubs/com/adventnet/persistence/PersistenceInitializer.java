// Stand-in for the persistence framework's PersistenceInitializer: only the members this code calls.
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.zoho.conf.Configuration;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.util.HashMap;
import java.util.Properties;

/** Loads the persistence conf (conf/customer-config.xml) and starts or stops database access. */
public class PersistenceInitializer {
    private static HashMap configurations = new HashMap();

    public static void loadPersistenceConfigurations() throws Exception {
        File conf = new File(Configuration.getString("server.home"), "conf" + File.separator + "customer-config.xml");
        configurations = conf.isFile() ? new ConfigurationParser(conf.getPath()).getConfigurationValues() : new HashMap();
    }

    /**
     * The value of a configuration of the persistence conf. DBName, when the conf does not set it,
     * is the kind of database that conf/database_params.conf connects to (postgres or mssql).
     */
    public static String getConfigurationValue(String name) {
        Properties props = getConfigurationProps(name);
        if (props != null && props.getProperty("value") != null) {
            return props.getProperty("value");
        }
        if ("DBName".equals(name)) {
            String url = getDefaultDBProps().getProperty("url", "");
            return url.contains(":sqlserver:") ? "mssql" : "postgres";
        }
        return null;
    }

    public static String getDBParamsFilePath() {
        return new File(Configuration.getString("server.home"), "conf" + File.separator + "database_params.conf").getPath();
    }

    /** The settings of a database_params file; empty when it cannot be read. */
    public static Properties getDBProps(String path) {
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(path)) {
            props.load(in);
        } catch (IOException e) {
            return props;
        }
        return props;
    }

    public static Properties getDefaultDBProps() {
        return getDBProps(getDBParamsFilePath());
    }

    /** Starts database access afresh with the conf folder of the server home. */
    public static void initializeRelationalAPI(String confDir) {
        RelationalAPI.reset();
        RelationalAPI.getInstance();
    }

    public static Properties getConfigurationProps(String name) {
        return (Properties) configurations.get(name);
    }

    /** The persistence replacement's settings, conf/persistence.conf of the server home (empty when it is missing). */
    public static Properties getPersistenceConf() {
        Properties props = new Properties();
        File conf = new File(Configuration.getString("server.home"), "conf" + File.separator + "persistence.conf");
        if (conf.isFile()) {
            try (InputStream in = new FileInputStream(conf)) {
                props.load(in);
            } catch (Exception e) {
                throw new IllegalStateException("Cannot read " + conf, e);
            }
        }
        return props;
    }

    /** Connects to the database configured in the conf folder, to check that it can be reached. */
    public static void initializeDBAndPers(String confPath) throws Exception {
        loadPersistenceConfigurations();
        RelationalAPI.reset();
        try (Connection conn = RelationalAPI.getInstance().getConnection()) {
            conn.isValid(5);
        }
    }

    public static void stopDB() {
        RelationalAPI.reset();
    }

    /** Starts database access with the conf folder's settings, as a tool does outside the server. */
    public static void initializeDB(String confPath) throws Exception {
        initializeDBAndPers(confPath);
    }

    /** Starts the framework over the database; this stand-in has nothing more to start than initializeDB did. */
    public static void initializeMickey(boolean startServices) {
    }
}

// Stand-in for the persistence framework's PersistenceInitializer: only the members this code calls.
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.zoho.conf.Configuration;

import java.io.File;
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

    public static Properties getConfigurationProps(String name) {
        return (Properties) configurations.get(name);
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

    /** The value of a configuration of the persistence conf, or null. */
    public static String getConfigurationValue(String name) throws Exception {
        loadPersistenceConfigurations();
        Properties props = getConfigurationProps(name);
        return (props == null) ? null : props.getProperty("value");
    }

    /** Starts database access with the conf folder's settings, as a tool does outside the server. */
    public static void initializeDB(String confPath) throws Exception {
        initializeDBAndPers(confPath);
    }

    /** Starts the framework over the database; this stand-in has nothing more to start than initializeDB did. */
    public static void initializeMickey(boolean startServices) {
    }
}

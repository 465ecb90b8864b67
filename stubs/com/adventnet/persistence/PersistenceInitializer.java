// Stand-in for the persistence framework's PersistenceInitializer: only the members this code calls.
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.zoho.conf.Configuration;

import java.io.File;
import java.io.FileInputStream;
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
}

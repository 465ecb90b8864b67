// Stand-in for the update manager's UpdateDatabaseParams: only the members this code calls.
package com.calvodex.servicedesk.updatemgr.util;

import com.zoho.conf.Configuration;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/** Edits conf/database_params.conf: a parameter is set only while that database type is the configured one. */
public class UpdateDatabaseParams {
    private static UpdateDatabaseParams instance = null;
    private Properties params;

    public static synchronized UpdateDatabaseParams getInstance() {
        if (instance == null) {
            instance = new UpdateDatabaseParams();
        }
        return instance;
    }

    private File file() {
        return new File(Configuration.getString("server.home"), "conf" + File.separator + "database_params.conf");
    }

    public void initialize() throws Exception {
        params = new Properties();
        try (InputStream in = new FileInputStream(file())) {
            params.load(in);
        }
    }

    public void setDatabaseParam(String key, String value, String dbType) {
        String url = params.getProperty("url", "");
        boolean isMssql = url.startsWith("jdbc:sqlserver");
        if (("mssql".equals(dbType) && isMssql) || ("postgres".equals(dbType) && url.startsWith("jdbc:postgresql"))) {
            params.setProperty(key, value);
        }
    }

    public void writeToFile() throws Exception {
        try (OutputStream out = new FileOutputStream(file())) {
            params.store(out, null);
        }
    }
}

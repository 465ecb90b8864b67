// Stand-in for the help desk platform's ConnectionUtil: only the members this code calls.
package com.adventnet.servicedesk.tools;

import com.zoho.conf.Configuration;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;

public class ConnectionUtil {
    /** Whether the SQL Server behind the connection is Azure SQL Database (engine edition 5). */
    public static boolean checkAzureSQL(Connection conn) throws Exception {
        try (Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery("SELECT SERVERPROPERTY('EngineEdition')")) {
            return rs.next() && rs.getInt(1) == 5;
        }
    }

    /** "postgres" or "mssql", from the url in conf/database_params.conf. */
    public static String getActiveDBServer() {
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(new File(Configuration.getString("server.home"), "conf" + File.separator + "database_params.conf"))) {
            props.load(in);
        } catch (Exception e) {
            return null;
        }
        String url = props.getProperty("url", "");
        return url.startsWith("jdbc:sqlserver") ? "mssql" : url.startsWith("jdbc:postgresql") ? "postgres" : null;
    }
}

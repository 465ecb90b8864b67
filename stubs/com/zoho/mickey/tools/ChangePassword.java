// Stand-in for the framework's ChangePassword tool: only the members this code calls.
package com.zoho.mickey.tools;

import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.db.api.RelationalAPI;
import com.zoho.conf.Configuration;
import com.zoho.framework.utils.crypto.CryptoUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Properties;

public class ChangePassword {
    /**
     * Sets the database user's password (PostgreSQL ALTER USER) and, when conf/database_params.conf
     * of the server home connects as that user, stores the new password there, encrypted.
     */
    public static void changePassword(DBAdapter adapter, String user, String oldPassword, String newPassword) throws Exception {
        try (Connection conn = adapter.getConnection(); Statement stmt = conn.createStatement()) {
            stmt.execute("ALTER USER " + RelationalAPI.checkName(user) + " WITH PASSWORD '" + newPassword.replace("'", "''") + "'");
        }
        File conf = new File(Configuration.getString("server.home"), "conf" + File.separator + "database_params.conf");
        Properties props = new Properties();
        if (conf.isFile()) {
            try (InputStream in = new FileInputStream(conf)) {
                props.load(in);
            }
        }
        if (user.equals(props.getProperty("username"))) {
            props.setProperty("password", CryptoUtil.encrypt(newPassword));
            try (OutputStream out = new FileOutputStream(conf)) {
                props.store(out, null);
            }
        }
    }
}

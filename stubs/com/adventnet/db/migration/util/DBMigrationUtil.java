// Stand-in for the framework's DBMigrationUtil (the DB migration tool's context): only the members this code calls.
package com.adventnet.db.migration.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.servicedesk.tools.ConnectionUtil;

import java.sql.Connection;

/**
 * The migration tool itself is not part of this program. This stand-in reports the configured
 * database as both source and destination, and connects to it.
 */
public class DBMigrationUtil {
    public enum DBType { POSTGRES, MSSQL }

    public static DBType getSrcDBType() {
        return "mssql".equals(ConnectionUtil.getActiveDBServer()) ? DBType.MSSQL : DBType.POSTGRES;
    }

    public static DBType getDestDBType() {
        return getSrcDBType();
    }

    public static Connection getDestConnection() throws Exception {
        return RelationalAPI.getInstance().getConnection();
    }
}

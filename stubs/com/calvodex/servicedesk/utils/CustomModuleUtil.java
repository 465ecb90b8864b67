// Stand-in for the help desk platform's CustomModuleUtil: only the members this code calls.
package com.calvodex.servicedesk.utils;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.Statement;

public class CustomModuleUtil {
    /** Adds an index on the column (named table_column_idx), unless there is one already. */
    public static void addIndexColumn(String tableName, String columnName) throws Exception {
        String index = RelationalAPI.checkName(tableName + "_" + columnName + "_idx");
        try (Connection conn = RelationalAPI.getInstance().getConnection(); Statement stmt = conn.createStatement()) {
            stmt.executeUpdate("CREATE INDEX IF NOT EXISTS " + index + " ON " + RelationalAPI.checkName(tableName) + " (" + RelationalAPI.checkName(columnName) + ")");
        }
    }
}

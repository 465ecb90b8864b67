// Stand-in for the persistence framework's SchemaBrowserUtil: only the members this code calls.
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The definition of a table as the meta tables in the database record it: its unique keys from
 * ConstraintDefinition and UniqueKeyDefinition, columns in POSITION order.
 */
public class SchemaBrowserUtil {

    public static TableDefinition getTableDefinition(String tableName) throws Exception {
        Map<String, List<String>> keys = new LinkedHashMap<>();
        try (Connection conn = RelationalAPI.getInstance().getConnection();
             PreparedStatement ps = conn.prepareStatement("SELECT cd.CONSTRAINT_NAME, col.COLUMN_NAME FROM ConstraintDefinition cd"
                     + " JOIN TableDetails td ON td.TABLE_ID = cd.TABLE_ID JOIN UniqueKeyDefinition uk ON uk.UNIQUE_CONS_ID = cd.CONSTRAINT_ID"
                     + " JOIN ColumnDetails col ON col.COLUMN_ID = uk.COLUMN_ID WHERE LOWER(td.TABLE_NAME) = LOWER(?) ORDER BY cd.CONSTRAINT_ID, uk.POSITION")) {
            ps.setString(1, tableName);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    keys.computeIfAbsent(rs.getString(1), k -> new ArrayList<>()).add(rs.getString(2).toUpperCase(Locale.ROOT));
                }
            }
        }
        TableDefinition td = new TableDefinition(tableName, new ArrayList<>());
        List<UniqueKeyDefinition> ukds = new ArrayList<>();
        keys.forEach((name, columns) -> ukds.add(new UniqueKeyDefinition(name, columns)));
        td.setUniqueKeys(ukds);
        return td;
    }
}

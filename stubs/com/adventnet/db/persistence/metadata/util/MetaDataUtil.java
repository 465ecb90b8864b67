// Stand-in for the framework's MetaDataUtil: only the members this code calls.
package com.adventnet.db.persistence.metadata.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Table definitions read from the database's own catalogue. */
public class MetaDataUtil {

    /** The definition of the table, or null when the database has no such table. */
    public static TableDefinition getTableDefinitionByName(String tableName) throws Exception {
        try (Connection conn = RelationalAPI.getInstance().getConnection()) {
            DatabaseMetaData md = conn.getMetaData();
            String name = tableName.toLowerCase(Locale.ROOT);
            try (ResultSet rs = md.getTables(null, null, name, new String[]{"TABLE"})) {
                if (!rs.next()) {
                    return null;
                }
            }
            Map<String, List<String[]>> keys = new LinkedHashMap<>();
            try (ResultSet rs = md.getImportedKeys(null, null, name)) {
                while (rs.next()) {
                    keys.computeIfAbsent(rs.getString("FK_NAME"), k -> new ArrayList<>())
                        .add(new String[]{rs.getString("PKTABLE_NAME"), rs.getString("FKCOLUMN_NAME"), rs.getString("PKCOLUMN_NAME")});
                }
            }
            List<ForeignKeyDefinition> fks = new ArrayList<>();
            for (List<String[]> columns : keys.values()) {
                String[] slave = new String[columns.size()];
                String[] master = new String[columns.size()];
                for (int i = 0; i < columns.size(); i++) {
                    slave[i] = columns.get(i)[1].toUpperCase(Locale.ROOT);
                    master[i] = columns.get(i)[2].toUpperCase(Locale.ROOT);
                }
                fks.add(new ForeignKeyDefinition(tableName, columns.get(0)[0], slave, master));
            }
            return new TableDefinition(tableName, fks);
        }
    }
}

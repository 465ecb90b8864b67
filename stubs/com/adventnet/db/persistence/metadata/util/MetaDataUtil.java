// Stand-in for the framework's MetaDataUtil: only the members this code calls.
package com.adventnet.db.persistence.metadata.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Table definitions read from the database's own catalogue; table names as the schema file writes them. */
public class MetaDataUtil {
    private static Map<String, String> definedNames = null;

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
            for (Map.Entry<String, List<String[]>> key : keys.entrySet()) {
                List<String[]> columns = key.getValue();
                String[] slave = new String[columns.size()];
                String[] master = new String[columns.size()];
                for (int i = 0; i < columns.size(); i++) {
                    slave[i] = columns.get(i)[1].toUpperCase(Locale.ROOT);
                    master[i] = columns.get(i)[2].toUpperCase(Locale.ROOT);
                }
                fks.add(new ForeignKeyDefinition(key.getKey(), tableName, columns.get(0)[0], slave, master));
            }
            List<ColumnDefinition> columns = new ArrayList<>();
            try (ResultSet rs = md.getColumns(null, null, name, null)) {
                while (rs.next()) {
                    String type = rs.getString("TYPE_NAME");
                    int size = type.toLowerCase(Locale.ROOT).contains("char") ? rs.getInt("COLUMN_SIZE") : -1;
                    columns.add(new ColumnDefinition(rs.getString("COLUMN_NAME").toUpperCase(Locale.ROOT), type, size,
                            rs.getInt("NULLABLE") != DatabaseMetaData.columnNoNulls));
                }
            }
            List<String> primaryKey = new ArrayList<>(RelationalAPI.getInstance().getPrimaryKey(conn, tableName));
            return new TableDefinition(getDefinedTableName(tableName), null, columns, primaryKey, fks);
        }
    }

    /** The table's name as the schema defines it (its case), or the name given for a table it does not define. */
    public static String getDefinedTableName(String tableName) {
        if (tableName == null) {
            return null;
        }
        return definedNames().getOrDefault(tableName.toLowerCase(Locale.ROOT), tableName);
    }

    /** The column's name as the product names columns: upper case. */
    public static String getDefinedColumnName(String tableName, String columnName) {
        return (columnName == null) ? null : columnName.toUpperCase(Locale.ROOT);
    }

    /** Records the name of a table created after the schema file. */
    public static synchronized void addDefinedTableName(String tableName) {
        definedNames().put(tableName.toLowerCase(Locale.ROOT), tableName);
    }

    /** The tables of the schema file (schema.sql on the class path), by lower-case name. */
    private static synchronized Map<String, String> definedNames() {
        if (definedNames == null) {
            definedNames = new HashMap<>();
            try (InputStream in = MetaDataUtil.class.getResourceAsStream("/schema.sql")) {
                if (in != null) {
                    Matcher m = Pattern.compile("CREATE TABLE IF NOT EXISTS (\\w+)").matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                    while (m.find()) {
                        definedNames.put(m.group(1).toLowerCase(Locale.ROOT), m.group(1));
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return definedNames;
    }
}

// Stand-in for the framework's MetaDataUtil: only the members this code calls.
package com.adventnet.db.persistence.metadata.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.IndexDefinition;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Table definitions: the product's tables and their order from the meta table TableDetails
 * (TABLE_ID, TABLE_NAME, IS_TEMPLATE), their structure (columns, keys, indexes) from the
 * database's own catalogue. Column names are upper case; table names as TableDetails spells them
 * (getDefinedTableName: as the schema file spells them).
 */
public class MetaDataUtil {
    private static Map<String, String> definedNames = null;
    private static final String CONSTRAINTS = "SELECT c.conname, c.contype, t.relname, a.attname, rt.relname, ra.attname, c.confdeltype"
            + " FROM pg_constraint c JOIN pg_class t ON t.oid = c.conrelid JOIN pg_namespace n ON n.oid = t.relnamespace"
            + " JOIN LATERAL unnest(c.conkey) WITH ORDINALITY AS k(attnum, ord) ON true"
            + " JOIN pg_attribute a ON a.attrelid = c.conrelid AND a.attnum = k.attnum"
            + " LEFT JOIN pg_class rt ON rt.oid = c.confrelid LEFT JOIN pg_attribute ra ON ra.attrelid = c.confrelid AND ra.attnum = c.confkey[k.ord]"
            + " WHERE n.nspname = current_schema() AND c.contype IN ('p', 'u', 'f') AND ";
    private static final String INDEXES = "SELECT ic.relname, a.attname FROM pg_index i JOIN pg_class t ON t.oid = i.indrelid"
            + " JOIN pg_namespace n ON n.oid = t.relnamespace JOIN pg_class ic ON ic.oid = i.indexrelid"
            + " JOIN LATERAL unnest(i.indkey) WITH ORDINALITY AS k(attnum, ord) ON true JOIN pg_attribute a ON a.attrelid = t.oid AND a.attnum = k.attnum"
            + " WHERE n.nspname = current_schema() AND t.relname = ?"
            + " AND NOT EXISTS (SELECT 1 FROM pg_constraint c WHERE c.conindid = i.indexrelid) ORDER BY ic.relname, k.ord";

    /** The definition of the table, or null when the database has no such table; a template instance gives its template's. */
    public static TableDefinition getTableDefinitionByName(String tableName) throws MetaDataException {
        try (Connection conn = RelationalAPI.getInstance().getConnection()) {
            Map<String, Boolean> meta = tables(conn);
            String name = metaName(meta, tableName);
            if (!meta.containsKey(name)) {
                for (Map.Entry<String, Boolean> entry : meta.entrySet()) {
                    if (entry.getValue() && tableName.toLowerCase(Locale.ROOT).startsWith(entry.getKey().toLowerCase(Locale.ROOT) + "_")) {
                        return read(conn, meta, entry.getKey());
                    }
                }
            }
            return read(conn, meta, name);
        } catch (SQLException e) {
            throw new MetaDataException("Cannot read the definition of " + tableName, e);
        }
    }

    /** The definition of the table as the database holds it, whatever the meta tables say. */
    public static TableDefinition read(Connection conn, Map<String, Boolean> meta, String tableName) throws SQLException {
        String dbName = tableName.toLowerCase(Locale.ROOT);
        List<ColumnDefinition> columns = new ArrayList<>();
        try (PreparedStatement ps = conn.prepareStatement("SELECT column_name, data_type, character_maximum_length, is_nullable, column_default"
                + " FROM information_schema.columns WHERE table_schema = current_schema() AND table_name = ? ORDER BY ordinal_position")) {
            ps.setString(1, dbName);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    columns.add(new ColumnDefinition(rs.getString(1).toUpperCase(Locale.ROOT), dataType(rs.getString(2)),
                            rs.getObject(3) == null ? -1 : rs.getInt(3), "YES".equals(rs.getString(4)), defaultValue(rs.getString(5))));
                }
            }
        }
        if (columns.isEmpty()) {
            return null;
        }
        List<String> pk = new ArrayList<>();
        Map<String, List<String>> uks = new LinkedHashMap<>();
        List<ForeignKeyDefinition> fks = new ArrayList<>();
        for (Object[] c : constraints(conn, meta, "t.relname = ?", dbName)) {
            if ("p".equals(c[1])) {
                pk.addAll((List<String>) c[3]);
            } else if ("u".equals(c[1])) {
                uks.put((String) c[0], (List<String>) c[3]);
            } else {
                fks.add((ForeignKeyDefinition) c[4]);
            }
        }
        TableDefinition td = new TableDefinition(tableName, fks);
        td.setColumnList(columns);
        td.setPrimaryKey(new PrimaryKeyDefinition(pk));
        List<UniqueKeyDefinition> ukds = new ArrayList<>();
        uks.forEach((name, cols) -> ukds.add(new UniqueKeyDefinition(name, cols)));
        td.setUniqueKeys(ukds);
        Map<String, List<String>> indexes = new LinkedHashMap<>();
        try (PreparedStatement ps = conn.prepareStatement(INDEXES)) {
            ps.setString(1, dbName);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    indexes.computeIfAbsent(rs.getString(1), k -> new ArrayList<>()).add(rs.getString(2).toUpperCase(Locale.ROOT));
                }
            }
        }
        List<IndexDefinition> idxs = new ArrayList<>();
        indexes.forEach((name, cols) -> idxs.add(new IndexDefinition(name, cols)));
        td.setIndexes(idxs);
        td.setTemplate(Boolean.TRUE.equals(meta.get(tableName)));
        return td;
    }

    /** The foreign keys that refer to the table, from any table (itself included). */
    public static List<ForeignKeyDefinition> getReferringForeignKeyDefinitions(String tableName) throws MetaDataException {
        try (Connection conn = RelationalAPI.getInstance().getConnection()) {
            List<ForeignKeyDefinition> fks = new ArrayList<>();
            for (Object[] c : constraints(conn, tables(conn), "c.contype = 'f' AND rt.relname = ?", tableName.toLowerCase(Locale.ROOT))) {
                fks.add((ForeignKeyDefinition) c[4]);
            }
            return fks;
        } catch (SQLException e) {
            throw new MetaDataException("Cannot read the foreign keys to " + tableName, e);
        }
    }

    /** The foreign keys that refer to the given column of the table. */
    public static List<ForeignKeyDefinition> getReferringForeignKeyDefinitions(String tableName, String columnName) throws MetaDataException {
        List<ForeignKeyDefinition> fks = new ArrayList<>();
        for (ForeignKeyDefinition fk : getReferringForeignKeyDefinitions(tableName)) {
            if (fk.getFkRefColumns().contains(columnName.toUpperCase(Locale.ROOT))) {
                fks.add(fk);
            }
        }
        return fks;
    }

    /** The product's tables in the order the meta-data defines them. */
    public static List<String> getTableNamesInDefinedOrder() throws MetaDataException {
        try (Connection conn = RelationalAPI.getInstance().getConnection()) {
            return new ArrayList<>(tables(conn).keySet());
        } catch (SQLException e) {
            throw new MetaDataException("Cannot read TableDetails", e);
        }
    }

    /** The definitions of the product's tables that exist in the database. */
    public static List<TableDefinition> getTableDefinitions() throws MetaDataException {
        try (Connection conn = RelationalAPI.getInstance().getConnection()) {
            Map<String, Boolean> meta = tables(conn);
            List<TableDefinition> tds = new ArrayList<>();
            for (String name : meta.keySet()) {
                TableDefinition td = read(conn, meta, name);
                if (td != null) {
                    tds.add(td);
                }
            }
            return tds;
        } catch (SQLException e) {
            throw new MetaDataException("Cannot read the table definitions", e);
        }
    }

    /** The name TableDetails gives a table of the database, or the database's name when it is not listed. */
    public static String metaName(Map<String, Boolean> meta, String name) {
        for (String known : meta.keySet()) {
            if (known.equalsIgnoreCase(name)) {
                return known;
            }
        }
        return name;
    }

    /** TableDetails: table name to whether it is a template, in TABLE_ID order. */
    public static Map<String, Boolean> tables(Connection conn) throws SQLException {
        Map<String, Boolean> tables = new LinkedHashMap<>();
        try (PreparedStatement ps = conn.prepareStatement("SELECT TABLE_NAME, IS_TEMPLATE FROM TableDetails ORDER BY TABLE_ID");
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                tables.put(rs.getString(1), rs.getBoolean(2));
            }
        }
        return tables;
    }

    /** The constraints the condition selects: {name, type, table, columns, foreign key or null}. */
    private static List<Object[]> constraints(Connection conn, Map<String, Boolean> meta, String condition, String value) throws SQLException {
        Map<String, Object[]> found = new LinkedHashMap<>();
        Map<String, List<String[]>> refs = new LinkedHashMap<>();
        try (PreparedStatement ps = conn.prepareStatement(CONSTRAINTS + condition + " ORDER BY t.relname, c.conname, k.ord")) {
            ps.setString(1, value);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String key = rs.getString(3) + "." + rs.getString(1);
                    Object[] c = found.computeIfAbsent(key, k -> new Object[]{rs0(rs, 1), rs0(rs, 2), rs0(rs, 3), new ArrayList<String>(), null, rs0(rs, 7)});
                    ((List<String>) c[3]).add(rs.getString(4).toUpperCase(Locale.ROOT));
                    if (rs.getString(5) != null) {
                        refs.computeIfAbsent(key, k -> new ArrayList<>()).add(new String[]{rs.getString(5), rs.getString(6).toUpperCase(Locale.ROOT)});
                    }
                }
            }
        }
        for (Map.Entry<String, Object[]> entry : found.entrySet()) {
            Object[] c = entry.getValue();
            if ("f".equals(c[1])) {
                List<String[]> ref = refs.get(entry.getKey());
                String[] master = new String[ref.size()];
                for (int i = 0; i < master.length; i++) {
                    master[i] = ref.get(i)[1];
                }
                ForeignKeyDefinition fk = new ForeignKeyDefinition(metaName(meta, (String) c[2]), metaName(meta, ref.get(0)[0]),
                        ((List<String>) c[3]).toArray(new String[0]), master);
                fk.setName((String) c[0]);
                fk.setConstraints("cnd".indexOf((String) c[5]) + 1);
                c[4] = fk;
            }
        }
        return new ArrayList<>(found.values());
    }

    private static String rs0(ResultSet rs, int i) {
        try {
            return rs.getString(i);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String dataType(String sqlType) {
        switch (sqlType) {
            case "character varying":
            case "character":
            case "text":
                return "CHAR";
            case "integer":
                return "INTEGER";
            case "bigint":
                return "BIGINT";
            case "boolean":
                return "BOOLEAN";
            default:
                return sqlType.toUpperCase(Locale.ROOT);
        }
    }

    /** The default of a column as a value: the text of a literal ('x'::type), none for a generated value. */
    private static Object defaultValue(String expression) {
        if (expression == null || expression.startsWith("nextval(")) {
            return null;
        }
        if (expression.startsWith("'")) {
            return expression.substring(1, expression.lastIndexOf('\'')).replace("''", "'");
        }
        return expression;
    }

    /** The table's name as the schema file defines it (its case), or the name given for a table it does not define. */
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

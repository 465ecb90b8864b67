// Stand-in for the persistence framework's schema and conf-XML migration: only the members this code calls.
package com.adventnet.persistence.migration;

import com.adventnet.db.adapter.SQLGenerator;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.ds.query.AlterTableQueryImpl;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.persistence.ActionInfo;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.xml.Xml2DoConverter;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Applies what a patch changes in the product's data dictionaries and conf XMLs.
 *
 * A data dictionary: data-dictionary (name = module) holding table elements (name), each with
 * columns/column (name; data-type, max-size, nullable, and uniquevalue-generation/generator-name
 * for a generated key), primary-key (primary-key-column) and foreign-keys/foreign-key (name,
 * reference-table-name; fk-columns/fk-column with fk-local-column and fk-reference-column). Tables
 * only in the new ones are created, tables only in the old ones dropped, and each added, dropped
 * or changed column and foreign key of the others is one AlterTableQuery, each change passed to the
 * listener before and after.
 *
 * A conf XML holds rows (Xml2DoConverter). Each one of the new folder that the database has not
 * loaded yet (no ConfFile row with its path) is added with all its rows and registered (ConfFile,
 * ConfFileToModule); each one with an old copy gets the rows that differ, matched on the table's
 * primary key; each old one no longer there has its rows deleted. Data dictionaries and
 * conf-files.xml are not conf XMLs of rows.
 */
public class MigrationUtil {
    private static final Logger LOGGER = Logger.getLogger(MigrationUtil.class.getName());
    private static final SQLGenerator TYPES = new SQLGenerator();

    // ---- data dictionaries ----

    public static void applyDDLChanges(URL[] oldDDs, URL[] newDDs, DefaultDDChangeListener listener) throws Exception {
        Map<String, TableDefinition> oldTables = readDDs(oldDDs);
        Map<String, TableDefinition> newTables = readDDs(newDDs);
        for (TableDefinition td : newTables.values()) {
            if (!oldTables.containsKey(td.getTableName().toLowerCase())) {
                if (listener.preInvokeForCreateTable(td)) {
                    try {
                        DataAccess.createTable(td);
                    } catch (Exception e) {
                        listener.handleExceptionForCreateTable(td, e);
                        continue;
                    }
                    listener.postInvokeForCreateTable(td);
                }
            }
        }
        for (TableDefinition td : newTables.values()) {
            TableDefinition old = oldTables.get(td.getTableName().toLowerCase());
            if (old != null) {
                for (AlterTableQueryImpl atq : differences(old, td)) {
                    if (listener.preInvokeForAlterTable(atq)) {
                        try {
                            DataAccess.alterTable(atq);
                        } catch (Exception e) {
                            listener.handleExceptionForAlterTable(atq, e);
                            continue;
                        }
                        listener.postInvokeForAlterTable(atq);
                    }
                }
            }
        }
        for (TableDefinition td : oldTables.values()) {
            if (!newTables.containsKey(td.getTableName().toLowerCase()) && listener.preInvokeForDropTable(td)) {
                try {
                    DataAccess.dropTable(td.getTableName());
                } catch (Exception e) {
                    listener.handleExceptionForDropTable(td, e);
                    continue;
                }
                listener.postInvokeForDropTable(td);
            }
        }
    }

    /** One AlterTableQuery for each column and foreign key that was added, dropped or changed. */
    private static List<AlterTableQueryImpl> differences(TableDefinition old, TableDefinition td) {
        List<AlterTableQueryImpl> changes = new ArrayList<>();
        for (Object c : td.getColumnList()) {
            ColumnDefinition column = (ColumnDefinition) c;
            ColumnDefinition was = old.getColumnDefinitionByName(column.getColumnName());
            AlterTableQueryImpl atq = new AlterTableQueryImpl(td.getTableName());
            if (was == null) {
                atq.addColumn(column);
                changes.add(atq);
            } else if (!TYPES.getDBDataType(was).equals(TYPES.getDBDataType(column)) || was.isNullable() != column.isNullable()) {
                atq.modifyColumn(column.getColumnName(), column);
                changes.add(atq);
            }
        }
        for (Object c : old.getColumnList()) {
            ColumnDefinition column = (ColumnDefinition) c;
            if (td.getColumnDefinitionByName(column.getColumnName()) == null) {
                AlterTableQueryImpl atq = new AlterTableQueryImpl(td.getTableName());
                atq.removeColumn(column.getColumnName());
                changes.add(atq);
            }
        }
        List<String> oldKeys = foreignKeyNames(old);
        List<String> newKeys = foreignKeyNames(td);
        for (Object fk : td.getForeignKeyList()) {
            if (!oldKeys.contains(((ForeignKeyDefinition) fk).getName())) {
                AlterTableQueryImpl atq = new AlterTableQueryImpl(td.getTableName());
                atq.addForeignKey((ForeignKeyDefinition) fk);
                changes.add(atq);
            }
        }
        for (Object fk : old.getForeignKeyList()) {
            if (!newKeys.contains(((ForeignKeyDefinition) fk).getName())) {
                AlterTableQueryImpl atq = new AlterTableQueryImpl(td.getTableName());
                atq.removeForeignKey(((ForeignKeyDefinition) fk).getName());
                changes.add(atq);
            }
        }
        return changes;
    }

    private static List<String> foreignKeyNames(TableDefinition td) {
        List<String> names = new ArrayList<>();
        for (Object fk : td.getForeignKeyList()) {
            names.add(((ForeignKeyDefinition) fk).getName());
        }
        return names;
    }

    /** The tables of the data dictionaries, by lower-case name, in order. */
    private static Map<String, TableDefinition> readDDs(URL[] dds) throws Exception {
        Map<String, TableDefinition> tables = new LinkedHashMap<>();
        for (URL dd : dds) {
            Document doc;
            try (InputStream in = dd.openStream()) {
                doc = SecurityUtil.getDocumentBuilder().parse(in);
            }
            String module = doc.getDocumentElement().getAttribute("name");
            NodeList tableList = doc.getElementsByTagName("table");
            for (int i = 0; i < tableList.getLength(); i++) {
                Element table = (Element) tableList.item(i);
                String name = table.getAttribute("name");
                List<ColumnDefinition> columns = new ArrayList<>();
                for (Element column : children(table, "column")) {
                    boolean generated = !children(column, "generator-name").isEmpty();
                    String size = text(column, "max-size");
                    columns.add(new ColumnDefinition(column.getAttribute("name"), generated ? "BIGSERIAL" : text(column, "data-type"),
                            (size == null) ? -1 : Integer.parseInt(size), !"false".equals(text(column, "nullable")), null));
                }
                List<String> primaryKey = new ArrayList<>();
                for (Element pkColumn : children(table, "primary-key-column")) {
                    primaryKey.add(pkColumn.getTextContent().trim());
                }
                List<ForeignKeyDefinition> foreignKeys = new ArrayList<>();
                for (Element fk : children(table, "foreign-key")) {
                    List<Element> local = children(fk, "fk-local-column");
                    List<Element> referred = children(fk, "fk-reference-column");
                    String[] slave = new String[local.size()];
                    String[] master = new String[local.size()];
                    for (int j = 0; j < local.size(); j++) {
                        slave[j] = local.get(j).getTextContent().trim();
                        master[j] = referred.get(j).getTextContent().trim();
                    }
                    ForeignKeyDefinition fkd = new ForeignKeyDefinition(name, fk.getAttribute("reference-table-name"), slave, master);
                    fkd.setName(fk.getAttribute("name"));
                    foreignKeys.add(fkd);
                }
                TableDefinition td = new TableDefinition(name, foreignKeys);
                td.setModuleName(module);
                td.setColumnList(columns);
                td.setPrimaryKey(new PrimaryKeyDefinition(primaryKey));
                tables.put(name.toLowerCase(), td);
            }
        }
        return tables;
    }

    private static List<Element> children(Element parent, String tag) {
        List<Element> elements = new ArrayList<>();
        NodeList nodes = parent.getElementsByTagName(tag);
        for (int i = 0; i < nodes.getLength(); i++) {
            elements.add((Element) nodes.item(i));
        }
        return elements;
    }

    private static String text(Element parent, String tag) {
        List<Element> elements = children(parent, tag);
        return elements.isEmpty() ? null : elements.get(0).getTextContent().trim();
    }

    // ---- conf XMLs ----

    public static void applyDOChanges(String module, String oldDir, String newDir, DOXMLChangeListener listener) throws Exception {
        File[] newFiles = new File(newDir).listFiles((dir, name) -> name.endsWith(".xml"));
        File[] oldFiles = new File(oldDir).listFiles((dir, name) -> name.endsWith(".xml"));
        List<String> names = new ArrayList<>();
        for (File[] files : new File[][]{newFiles, oldFiles}) {
            for (File file : (files == null) ? new File[0] : files) {
                if (!names.contains(file.getName()) && !"conf-files.xml".equals(file.getName()) && !isDataDictionary(file)) {
                    names.add(file.getName());
                }
            }
        }
        for (String name : names) {
            File newFile = new File(newDir, name);
            File oldFile = new File(oldDir, name);
            String fileName = relativePath(newFile);
            if (listener.skipXML(fileName)) {
                continue;
            }
            Row registered = DataAccess.get("ConfFile", new Criteria(Column.getColumn("ConfFile", "URL"), fileName, Criteria.EQUAL)).getRow("ConfFile");
            WritableDataObject diff = new WritableDataObject();
            if (!oldFile.isFile() && registered != null) {
                continue;
            }
            if (!oldFile.isFile()) {
                register(diff, module, fileName);
            }
            DataObject oldRows = oldFile.isFile() ? Xml2DoConverter.transform(oldFile.getPath()) : new WritableDataObject();
            DataObject newRows = newFile.isFile() ? Xml2DoConverter.transform(newFile.getPath()) : new WritableDataObject();
            compare(oldRows, newRows, diff);
            if (!newFile.isFile() && registered != null) {
                diff.addRow(registered, ActionInfo.DELETE);
            }
            if (diff.getOperations().isEmpty()) {
                continue;
            }
            XmlChangeNotifyObject notifyObject = new XmlChangeNotifyObject(diff);
            if (listener.preInvoke(fileName, notifyObject)) {
                apply(notifyObject.getXMLDiffDO());
                listener.postInvoke(fileName, notifyObject.getXMLDiffDO());
            }
        }
    }

    private static boolean isDataDictionary(File file) {
        try {
            return "data-dictionary".equals(SecurityUtil.getDocumentBuilder().parse(file).getDocumentElement().getTagName());
        } catch (Exception e) {
            return false;
        }
    }

    /** The file's path from the product's home, with forward slashes (conf/Module/...). */
    private static String relativePath(File file) {
        String home = new File(System.getProperty("server.dir", System.getProperty("user.dir"))).getAbsoluteFile().toPath().normalize().toString();
        String path = file.getAbsoluteFile().toPath().normalize().toString();
        return (path.startsWith(home) ? path.substring(home.length() + 1) : path).replace(File.separatorChar, '/');
    }

    /** The rows that register a new conf XML: ConfFile (its key made now) and ConfFileToModule. */
    private static void register(WritableDataObject diff, String module, String fileName) throws Exception {
        Row confFile = new Row("ConfFile");
        String[] key = RelationalAPI.getInstance().nextGeneratedValue("ConfFile");
        confFile.set(key[0], Long.valueOf(key[1]));
        confFile.set("URL", fileName);
        diff.addRow(confFile, ActionInfo.INSERT);
        Row moduleRow = DataAccess.get("Module", new Criteria(Column.getColumn("Module", "MODULENAME"), module, Criteria.EQUAL)).getRow("Module");
        if (moduleRow != null) {
            Row confFileToModule = new Row("ConfFileToModule");
            confFileToModule.set("FILEID", confFile.get("FILEID"));
            confFileToModule.set("MODULE_ID", moduleRow.get("MODULE_ID"));
            diff.addRow(confFileToModule, ActionInfo.INSERT);
        }
    }

    /** Puts into diff the rows added (insert), changed (update) and gone (delete). */
    private static void compare(DataObject oldRows, DataObject newRows, WritableDataObject diff) throws Exception {
        List<String> tables = new ArrayList<>();
        for (Object t : newRows.getTableNames()) {
            tables.add((String) t);
        }
        for (Object t : oldRows.getTableNames()) {
            if (!tables.contains(t)) {
                tables.add((String) t);
            }
        }
        for (String table : tables) {
            List<String> key = keyOf(table);
            List<Row> old = rows(oldRows, table);
            for (Row row : rows(newRows, table)) {
                Row was = find(old, row, key);
                if (was == null) {
                    diff.addRow(row, ActionInfo.INSERT);
                } else {
                    old.remove(was);
                    if (!was.getValues().equals(row.getValues())) {
                        diff.addRow(row, ActionInfo.UPDATE);
                    }
                }
            }
            for (Row gone : old) {
                diff.addRow(gone, ActionInfo.DELETE);
            }
        }
    }

    private static List<Row> rows(DataObject dataObject, String table) throws Exception {
        List<Row> rows = new ArrayList<>();
        Iterator it = dataObject.getRows(table);
        while (it.hasNext()) {
            rows.add((Row) it.next());
        }
        return rows;
    }

    /** The row of the list with the same key values; with no key (or a row without it), the same values. */
    private static Row find(List<Row> rows, Row row, List<String> key) {
        for (String column : key) {
            if (row.get(column) == null) {
                key = new ArrayList<>();
            }
        }
        for (Row candidate : rows) {
            boolean same = true;
            for (String column : key.isEmpty() ? new ArrayList<String>(row.getValues().keySet()) : key) {
                same = same && Objects.equals(String.valueOf(candidate.get(column)), String.valueOf(row.get(column)));
            }
            if (same && (!key.isEmpty() || candidate.getValues().equals(row.getValues()))) {
                return candidate;
            }
        }
        return null;
    }

    /** The primary key of the table in the database, or none. */
    private static List<String> keyOf(String table) {
        try (Connection conn = RelationalAPI.getInstance().getConnection()) {
            return RelationalAPI.getInstance().getPrimaryKey(conn, table);
        } catch (Exception e) {
            return new ArrayList<>();
        }
    }

    /** Writes the pending changes of the diff to the database. */
    private static void apply(DataObject diff) throws Exception {
        for (Object o : diff.getOperations()) {
            ActionInfo action = (ActionInfo) o;
            Row row = action.getValue();
            List<String> key = keyOf(row.getTableName());
            if (key.isEmpty() || !row.getValues().keySet().containsAll(key)) {
                key = new ArrayList<>(row.getValues().keySet());
            }
            Criteria match = null;
            for (String column : key) {
                Criteria c = new Criteria(Column.getColumn(row.getTableName(), column), row.get(column), Criteria.EQUAL);
                match = (match == null) ? c : match.and(c);
            }
            if (action.getOperation() == ActionInfo.INSERT) {
                WritableDataObject insert = new WritableDataObject();
                Row copy = new Row(row.getTableName());
                copy.setAll(row.getValues());
                insert.addRow(copy);
                DataAccess.add(insert);
            } else if (action.getOperation() == ActionInfo.UPDATE) {
                UpdateQueryImpl update = new UpdateQueryImpl(row.getTableName());
                for (Map.Entry<String, Object> value : row.getValues().entrySet()) {
                    if (!key.contains(value.getKey())) {
                        update.setUpdateColumn(value.getKey(), value.getValue());
                    }
                }
                update.setCriteria(match);
                if (!update.getUpdateColumns().isEmpty()) {
                    DataAccess.update(update);
                }
            } else {
                DataAccess.delete(match);
            }
        }
        LOGGER.log(Level.INFO, "Applied {0}", diff);
    }
}

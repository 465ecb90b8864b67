// Stand-in for the framework's TableDefinition: only the members this code calls.
package com.adventnet.db.persistence.metadata;

import java.util.ArrayList;
import java.util.List;

/** A table: its name, the module that defines it, its columns, primary key and foreign keys. */
public class TableDefinition {
    private final String tableName;
    private final List foreignKeyList;
    private String moduleName;
    private List<ColumnDefinition> columns = new ArrayList<>();
    private PrimaryKeyDefinition primaryKey = new PrimaryKeyDefinition(new ArrayList<>());

    public TableDefinition(String tableName, List foreignKeyList) {
        this.tableName = tableName;
        this.foreignKeyList = foreignKeyList;
    }

    public TableDefinition(String tableName, String moduleName, List<ColumnDefinition> columns, List<String> primaryKeyColumns, List foreignKeyList) {
        this(tableName, foreignKeyList);
        this.moduleName = moduleName;
        this.columns = columns;
        this.primaryKey = new PrimaryKeyDefinition(primaryKeyColumns);
    }

    public String getTableName() {
        return tableName;
    }

    public String getModuleName() {
        return moduleName;
    }

    /** The foreign keys of this table to its parent tables. */
    public List getForeignKeyList() {
        return foreignKeyList;
    }

    public List getColumnList() {
        return columns;
    }

    public ColumnDefinition getColumnDefinitionByName(String columnName) {
        for (ColumnDefinition column : columns) {
            if (column.getColumnName().equalsIgnoreCase(columnName)) {
                return column;
            }
        }
        return null;
    }

    public PrimaryKeyDefinition getPrimaryKey() {
        return primaryKey;
    }

    public String toString() {
        return tableName + columns;
    }
}

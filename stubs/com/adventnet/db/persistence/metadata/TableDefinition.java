// Stand-in for the framework's TableDefinition: only the members this code calls.
package com.adventnet.db.persistence.metadata;

import java.util.ArrayList;
import java.util.List;

public class TableDefinition {
    private final String tableName;
    private final List foreignKeyList;
    private List<ColumnDefinition> columnList = new ArrayList<>();
    private PrimaryKeyDefinition primaryKey = new PrimaryKeyDefinition(new ArrayList<>());
    private List<UniqueKeyDefinition> uniqueKeys = new ArrayList<>();
    private List<IndexDefinition> indexes = new ArrayList<>();
    private boolean template;
    private String moduleName;

    public TableDefinition(String tableName, List foreignKeyList) {
        this.tableName = tableName;
        this.foreignKeyList = foreignKeyList;
    }

    public String getTableName() {
        return tableName;
    }

    /** The module whose data dictionary defines the table. */
    public String getModuleName() {
        return moduleName;
    }

    public void setModuleName(String moduleName) {
        this.moduleName = moduleName;
    }

    /** The foreign keys of this table to its parent tables. */
    public List getForeignKeyList() {
        return foreignKeyList;
    }

    public List<ColumnDefinition> getColumnList() {
        return columnList;
    }

    public void setColumnList(List<ColumnDefinition> columnList) {
        this.columnList = columnList;
    }

    public ColumnDefinition getColumnDefinitionByName(String columnName) {
        for (ColumnDefinition cd : columnList) {
            if (cd.getColumnName().equalsIgnoreCase(columnName)) {
                return cd;
            }
        }
        return null;
    }

    public PrimaryKeyDefinition getPrimaryKey() {
        return primaryKey;
    }

    public void setPrimaryKey(PrimaryKeyDefinition primaryKey) {
        this.primaryKey = primaryKey;
    }

    public List<UniqueKeyDefinition> getUniqueKeys() {
        return uniqueKeys;
    }

    public void setUniqueKeys(List<UniqueKeyDefinition> uniqueKeys) {
        this.uniqueKeys = uniqueKeys;
    }

    public UniqueKeyDefinition getUniqueKeyDefinitionByName(String name) {
        for (UniqueKeyDefinition ukd : uniqueKeys) {
            if (ukd.getName().equalsIgnoreCase(name)) {
                return ukd;
            }
        }
        return null;
    }

    public List<IndexDefinition> getIndexes() {
        return indexes;
    }

    public void setIndexes(List<IndexDefinition> indexes) {
        this.indexes = indexes;
    }

    /** Every table the meta-data describes was created in the database. */
    public boolean creatable() {
        return true;
    }

    public boolean isTemplate() {
        return template;
    }

    public void setTemplate(boolean template) {
        this.template = template;
    }

    public String toString() {
        return tableName + columnList;
    }
}

// Stand-in for the framework's TableDefinition: only the members this code calls.
package com.adventnet.db.persistence.metadata;

import java.util.List;

public class TableDefinition {
    private final String tableName;
    private final List foreignKeyList;

    public TableDefinition(String tableName, List foreignKeyList) {
        this.tableName = tableName;
        this.foreignKeyList = foreignKeyList;
    }

    public String getTableName() {
        return tableName;
    }

    /** The foreign keys of this table to its parent tables. */
    public List getForeignKeyList() {
        return foreignKeyList;
    }
}

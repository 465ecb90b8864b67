// Stand-in for the persistence framework's AlterOperation: only the members this code calls.
package com.adventnet.ds.query;

/**
 * One change of an AlterTableQuery, by number: 1 add a column (ColumnDefinition), 2 drop a column
 * (its name), 3 change a column (ColumnDefinition), 4 add a unique key, 5 drop a unique key,
 * 6 add a foreign key (ForeignKeyDefinition), 7 drop a foreign key (its name), 8 add an index,
 * 9 drop an index.
 */
public class AlterOperation {
    private static final String[] KINDS = {AlterTableQuery.ADD_COLUMN, AlterTableQuery.REMOVE_COLUMN, AlterTableQuery.MODIFY_COLUMN,
        AlterTableQuery.ADD_UNIQUE_KEY, AlterTableQuery.REMOVE_UNIQUE_KEY, AlterTableQuery.ADD_FOREIGN_KEY, AlterTableQuery.REMOVE_FOREIGN_KEY,
        AlterTableQuery.ADD_INDEX, AlterTableQuery.DROP_INDEX};

    private final int operationType;
    private final Object alterObject;

    public AlterOperation(String kind, Object alterObject) {
        this.operationType = java.util.Arrays.asList(KINDS).indexOf(kind) + 1;
        this.alterObject = alterObject;
    }

    public int getOperationType() {
        return operationType;
    }

    public Object getAlterObject() {
        return alterObject;
    }

    public String toString() {
        return operationType + ":" + alterObject;
    }
}

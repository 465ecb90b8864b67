// Stand-in for the persistence framework's AlterTableQueryImpl: only the members this code calls.
package com.adventnet.ds.query;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;

import java.util.ArrayList;
import java.util.List;

public class AlterTableQueryImpl implements AlterTableQuery {
    private final String tableName;
    private final List<AlterOperation> operations = new ArrayList<>();

    public AlterTableQueryImpl(String tableName) {
        this.tableName = tableName;
    }

    public String getTableName() {
        return tableName;
    }

    public List getAlterOperations() {
        return operations;
    }

    public void addColumn(ColumnDefinition columnDefinition) {
        operations.add(new AlterOperation(tableName, AlterOperation.ADD_COLUMN, columnDefinition));
    }

    public void removeColumn(String columnName) {
        operations.add(new AlterOperation(tableName, AlterOperation.DELETE_COLUMN, columnName));
    }

    public void modifyColumn(String columnName, ColumnDefinition columnDefinition) {
        operations.add(new AlterOperation(tableName, AlterOperation.MODIFY_COLUMN, columnDefinition));
    }

    public void addForeignKey(ForeignKeyDefinition foreignKey) {
        operations.add(new AlterOperation(tableName, AlterOperation.ADD_FOREIGN_KEY, foreignKey));
    }

    public void removeForeignKey(String constraintName) {
        operations.add(new AlterOperation(tableName, AlterOperation.DELETE_FOREIGN_KEY, constraintName));
    }

    public String toString() {
        return "ALTER " + tableName + " " + operations;
    }
}

// Stand-in for the persistence framework's AlterTableQueryImpl: only the members this code calls.
package com.adventnet.ds.query;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.IndexDefinition;
import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;

import java.util.ArrayList;
import java.util.List;

/**
 * Records each schema change as a {kind, name, definition} array in call order, without checking
 * or running anything; getAlterOperations turns each into an AlterOperation carrying the
 * definition, or the name when the definition is null, as for removals.
 */
public class AlterTableQueryImpl implements AlterTableQuery {
    private final String tableName;
    private final List<Object[]> operations = new ArrayList<>();
    private boolean executable = true;

    public AlterTableQueryImpl(String tableName) {
        this.tableName = tableName;
    }

    public void modifyColumn(String columnName, ColumnDefinition cd) {
        operations.add(new Object[]{MODIFY_COLUMN, columnName, cd});
    }

    public void addColumn(ColumnDefinition cd) {
        operations.add(new Object[]{ADD_COLUMN, cd.getColumnName(), cd});
    }

    public void removeColumn(String columnName) {
        operations.add(new Object[]{REMOVE_COLUMN, columnName, null});
    }

    public void modifyDynamicColumn(String columnName, ColumnDefinition cd) {
        modifyColumn(columnName, cd);
    }

    public void removeUniqueKey(String name) {
        operations.add(new Object[]{REMOVE_UNIQUE_KEY, name, null});
    }

    public void addUniqueKey(UniqueKeyDefinition ukd) {
        operations.add(new Object[]{ADD_UNIQUE_KEY, ukd.getName(), ukd});
    }

    public void removeForeignKey(String name) {
        operations.add(new Object[]{REMOVE_FOREIGN_KEY, name, null});
    }

    public void addForeignKey(ForeignKeyDefinition fkd) {
        operations.add(new Object[]{ADD_FOREIGN_KEY, fkd.getName(), fkd});
    }

    public void addIndex(IndexDefinition idx) {
        operations.add(new Object[]{ADD_INDEX, idx.getName(), idx});
    }

    public void dropIndex(String name) {
        operations.add(new Object[]{DROP_INDEX, name, null});
    }

    public void setIsExecutable(boolean executable) {
        this.executable = executable;
    }

    public boolean isExecutable() {
        return executable;
    }

    public String getTableName() {
        return tableName;
    }

    public List<Object[]> getOperations() {
        return operations;
    }

    public List getAlterOperations() {
        List<AlterOperation> alterOperations = new ArrayList<>();
        for (Object[] op : operations) {
            alterOperations.add(new AlterOperation((String) op[0], (op[2] != null) ? op[2] : op[1]));
        }
        return alterOperations;
    }

    public String toString() {
        List<String> ops = new ArrayList<>();
        for (Object[] op : operations) {
            ops.add(op[0] + " " + op[1]);
        }
        return "ALTER " + tableName + " " + ops;
    }
}

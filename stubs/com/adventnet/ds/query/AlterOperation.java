// Stand-in for the persistence framework's AlterOperation: only the members this code calls.
package com.adventnet.ds.query;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;

/**
 * One schema change of a table: 1 add a column (ColumnDefinition), 2 drop a column (its name),
 * 3 change a column (ColumnDefinition), 6 add a foreign key (ForeignKeyDefinition), 7 drop a
 * foreign key (its name).
 */
public class AlterOperation {
    public static final int ADD_COLUMN = 1;
    public static final int DELETE_COLUMN = 2;
    public static final int MODIFY_COLUMN = 3;
    public static final int ADD_FOREIGN_KEY = 6;
    public static final int DELETE_FOREIGN_KEY = 7;

    private final String tableName;
    private final int operationType;
    private final Object alterObject;

    public AlterOperation(String tableName, int operationType, Object alterObject) {
        this.tableName = tableName;
        this.operationType = operationType;
        this.alterObject = alterObject;
    }

    public int getOperationType() {
        return operationType;
    }

    public Object getAlterObject() {
        return alterObject;
    }

    /** The change as one PostgreSQL statement. */
    public String toSQL() {
        String table = "ALTER TABLE " + RelationalAPI.checkName(tableName);
        switch (operationType) {
            case ADD_COLUMN:
                ColumnDefinition added = (ColumnDefinition) alterObject;
                return table + " ADD COLUMN " + RelationalAPI.checkName(added.getColumnName()) + " " + added.getSQLType();
            case DELETE_COLUMN:
                return table + " DROP COLUMN " + RelationalAPI.checkName((String) alterObject);
            case MODIFY_COLUMN:
                ColumnDefinition changed = (ColumnDefinition) alterObject;
                String column = RelationalAPI.checkName(changed.getColumnName());
                return table + " ALTER COLUMN " + column + " TYPE " + changed.getSQLType() + ", ALTER COLUMN " + column
                        + (changed.isNullable() ? " DROP NOT NULL" : " SET NOT NULL");
            case ADD_FOREIGN_KEY:
                ForeignKeyDefinition fk = (ForeignKeyDefinition) alterObject;
                return table + " ADD CONSTRAINT " + RelationalAPI.checkName(fk.getName()) + " FOREIGN KEY (" + String.join(", ", fk.getSlaveColumns())
                        + ") REFERENCES " + RelationalAPI.checkName(fk.getMasterTableName()) + " (" + String.join(", ", fk.getMasterColumns()) + ")";
            case DELETE_FOREIGN_KEY:
                return table + " DROP CONSTRAINT " + RelationalAPI.checkName((String) alterObject);
            default:
                throw new IllegalArgumentException("Unsupported alter operation " + operationType);
        }
    }

    public String toString() {
        return operationType + ":" + alterObject;
    }
}

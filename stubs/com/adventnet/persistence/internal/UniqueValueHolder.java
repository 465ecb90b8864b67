// Stand-in for the persistence framework's UniqueValueHolder: only the members this code calls.
package com.adventnet.persistence.internal;

/**
 * The generated key of a row not yet written. A new row added to a DataObject gets one in each
 * generated key column left empty; the same holder goes into the columns that refer to that row,
 * and the persistence replacement puts the generated value in when it writes the row.
 */
public class UniqueValueHolder {
    private final String tableName;
    private final String columnName;
    private Object value;

    public UniqueValueHolder(String tableName, String columnName) {
        this.tableName = tableName;
        this.columnName = columnName;
    }

    public String getTableName() {
        return tableName;
    }

    public String getColumnName() {
        return columnName;
    }

    /** The generated value, or null until the row is written. */
    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public String toString() {
        return (value == null) ? tableName + "." + columnName + ":new" : value.toString();
    }

    /** Marks whether the value is generated; not generated forgets the value, so that the next write generates a new one. */
    public void setGenerated(boolean generated) {
        if (!generated) {
            value = null;
        }
    }
}

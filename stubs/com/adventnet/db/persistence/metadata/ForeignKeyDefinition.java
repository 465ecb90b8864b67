// Stand-in for the framework's ForeignKeyDefinition: only the members this code calls.
package com.adventnet.db.persistence.metadata;

/** A foreign key: the slave (child) table's columns refer to the master (parent) table's columns. */
public class ForeignKeyDefinition {
    private final String slaveTableName;
    private final String masterTableName;
    private final String[] slaveColumns;
    private final String[] masterColumns;

    public ForeignKeyDefinition(String slaveTableName, String masterTableName, String[] slaveColumns, String[] masterColumns) {
        this.slaveTableName = slaveTableName;
        this.masterTableName = masterTableName;
        this.slaveColumns = slaveColumns;
        this.masterColumns = masterColumns;
    }

    public String getSlaveTableName() {
        return slaveTableName;
    }

    public String getMasterTableName() {
        return masterTableName;
    }

    public String[] getSlaveColumns() {
        return slaveColumns;
    }

    public String[] getMasterColumns() {
        return masterColumns;
    }
}

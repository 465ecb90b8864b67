// Stand-in for the framework's ForeignKeyDefinition: only the members this code calls.
package com.adventnet.db.persistence.metadata;

import java.util.Arrays;
import java.util.List;

/** A foreign key: the slave (child) table's columns refer to the master (parent) table's columns. */
public class ForeignKeyDefinition {
    private final String slaveTableName;
    private final String masterTableName;
    private final String[] slaveColumns;
    private final String[] masterColumns;
    private String name;

    public ForeignKeyDefinition(String slaveTableName, String masterTableName, String[] slaveColumns, String[] masterColumns) {
        this.slaveTableName = slaveTableName;
        this.masterTableName = masterTableName;
        this.slaveColumns = slaveColumns;
        this.masterColumns = masterColumns;
    }

    /** The foreign key with its constraint's name. */
    public ForeignKeyDefinition(String name, String slaveTableName, String masterTableName, String[] slaveColumns, String[] masterColumns) {
        this(slaveTableName, masterTableName, slaveColumns, masterColumns);
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** The slave table's columns, as a list. */
    public List childColumnNames() {
        return Arrays.asList(slaveColumns);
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

    public String toString() {
        return name + " " + slaveTableName + Arrays.toString(slaveColumns) + " -> " + masterTableName + Arrays.toString(masterColumns);
    }
}

// Stand-in for the framework's ForeignKeyDefinition: only the members this code calls.
package com.adventnet.db.persistence.metadata;

import java.util.Arrays;
import java.util.List;

/**
 * A foreign key: the slave (child) table's columns refer to the master (parent) table's columns.
 * Its constraints value is the delete rule: 0 none, 1 cascade, 2 set null, 3 set default.
 */
public class ForeignKeyDefinition {
    private final String slaveTableName;
    private final String masterTableName;
    private final String[] slaveColumns;
    private final String[] masterColumns;
    private String name;
    private int constraints;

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

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getConstraints() {
        return constraints;
    }

    public void setConstraints(int constraints) {
        this.constraints = constraints;
    }

    public String childTableName() {
        return slaveTableName;
    }

    public List<String> childColumnNames() {
        return Arrays.asList(slaveColumns);
    }

    /** The columns of the master table this key refers to. */
    public List<String> getFkRefColumns() {
        return Arrays.asList(masterColumns);
    }

    public String toString() {
        return name + " " + slaveTableName + Arrays.toString(slaveColumns) + " -> " + masterTableName + Arrays.toString(masterColumns);
    }
}

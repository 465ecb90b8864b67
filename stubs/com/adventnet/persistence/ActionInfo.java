// Stand-in for the persistence framework's ActionInfo: only the members this code calls.
package com.adventnet.persistence;

/** A pending change of a DataObject: the row and what is to be done with it (1 insert, 2 update, 3 delete). */
public class ActionInfo {
    public static final int INSERT = 1;
    public static final int UPDATE = 2;
    public static final int DELETE = 3;

    private final int operation;
    private final Row value;

    public ActionInfo(int operation, Row value) {
        this.operation = operation;
        this.value = value;
    }

    public int getOperation() {
        return operation;
    }

    public Row getValue() {
        return value;
    }

    public String toString() {
        return (operation == INSERT ? "insert " : operation == UPDATE ? "update " : "delete ") + value;
    }
}

// Stand-in for the persistence framework's OperationInfo: only the members this code calls.
package com.adventnet.persistence;

import java.util.List;

/** A written DataObject (its pending changes still on it) and the tables it changed, as observers are told of it. */
public class OperationInfo {
    private final DataObject dataObject;
    private final List<String> origTableNames;

    public OperationInfo(DataObject dataObject, List<String> origTableNames) {
        this.dataObject = dataObject;
        this.origTableNames = origTableNames;
    }

    public DataObject getDataObject() {
        return dataObject;
    }

    public List<String> getOrigTableNames() {
        return origTableNames;
    }
}

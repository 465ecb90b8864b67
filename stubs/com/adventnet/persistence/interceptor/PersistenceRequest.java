// Stand-in for the persistence framework's PersistenceRequest: only the members this code calls.
package com.adventnet.persistence.interceptor;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;

import java.util.List;

/** A write handed along the interceptor chain: its operation type and DataObject. */
public class PersistenceRequest {
    public static final int CREATE = 600;
    public static final int MODIFY = 601;
    private final int operationType;
    protected final DataObject dataObject;

    protected PersistenceRequest(int operationType, DataObject dataObject) {
        this.operationType = operationType;
        this.dataObject = dataObject;
    }

    public int getOperationType() {
        return operationType;
    }

    /** The names of the tables the write touches. */
    public List getTableList() throws DataAccessException {
        return dataObject.getTableNames();
    }
}

// Stand-in for the persistence framework's ModifyPersistenceRequest: only the members this code calls.
package com.adventnet.persistence.interceptor;

import com.adventnet.persistence.DataObject;

/** An update (operation 601) of the rows of a DataObject. */
public class ModifyPersistenceRequest extends PersistenceRequest {
    public ModifyPersistenceRequest(DataObject dataObject) {
        super(MODIFY, dataObject);
    }

    public DataObject getDataObject() {
        return dataObject;
    }
}

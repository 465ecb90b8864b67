// Stand-in for the persistence framework's CreatePersistenceRequest: only the members this code calls.
package com.adventnet.persistence.interceptor;

import com.adventnet.persistence.DataObject;

/** An add (operation 600) of the rows of a DataObject. */
public class CreatePersistenceRequest extends PersistenceRequest {
    public CreatePersistenceRequest(DataObject dataObject) {
        super(CREATE, dataObject);
    }

    public DataObject getDataObject() {
        return dataObject;
    }
}

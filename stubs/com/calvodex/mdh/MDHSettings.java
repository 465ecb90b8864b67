// Stand-in for the help desk platform's MDHSettings (multiple help desks): only the members this code calls.
package com.calvodex.mdh;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;

/** This install runs one help desk, so the data of all help desks is the data of that one. */
public class MDHSettings {
    private static MDHSettings instance = null;

    public static synchronized MDHSettings getInstance() {
        if (instance == null) {
            instance = new MDHSettings();
        }
        return instance;
    }

    public DataObject getAllHelpdeskData(SelectQuery query) throws Exception {
        return DataAccess.get(query);
    }
}

// Stand-in for the help desk platform's HdCMDBUtil: only the members this code calls.
package com.calvodex.servicedesk.utils;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/** Configuration items (CI rows). */
public class HdCMDBUtil {
    private static HdCMDBUtil instance = null;

    public static synchronized HdCMDBUtil getInstance() {
        if (instance == null) {
            instance = new HdCMDBUtil();
        }
        return instance;
    }

    /** CI id to name of the CIs the user sees (every site: the sign-in stand-in keeps no site rights). */
    public Map getAllCIsInUserSite() throws Exception {
        Map cis = new LinkedHashMap();
        DataObject dataObject = DataAccess.get("CI", (com.adventnet.ds.query.Criteria) null);
        Iterator it = dataObject.getRows("CI");
        while (it.hasNext()) {
            Row row = (Row) it.next();
            cis.put(row.get("CIID"), row.get("CINAME"));
        }
        return cis;
    }
}

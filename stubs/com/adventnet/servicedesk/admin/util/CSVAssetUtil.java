// Stand-in for the help desk platform's CSVAssetUtil: only the members this code calls.
package com.adventnet.servicedesk.admin.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

/** Domains of imported assets and users: the DomainInfo rows by name. */
public class CSVAssetUtil {
    private static CSVAssetUtil instance = null;

    public static synchronized CSVAssetUtil getInstance() {
        if (instance == null) {
            instance = new CSVAssetUtil();
        }
        return instance;
    }

    /** The DOMAINID of the domain (name compared ignoring case); a missing one is added when create is true, else null. */
    public Long getDomainId(String domainName, Boolean create) throws Exception {
        Row row = DataAccess.get("DomainInfo", new Criteria(Column.getColumn("DomainInfo", "DOMAINNAME"), domainName, Criteria.EQUAL, false)).getRow("DomainInfo");
        if (row == null && Boolean.TRUE.equals(create)) {
            row = new Row("DomainInfo");
            row.set("DOMAINNAME", domainName);
            row.set("ISPUBLIC", true);
            DataObject dataObject = DataAccess.constructDataObject();
            dataObject.addRow(row);
            DataAccess.add(dataObject);
        }
        return (row == null) ? null : row.getLong("DOMAINID");
    }
}

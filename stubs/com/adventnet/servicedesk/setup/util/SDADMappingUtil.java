// Stand-in for the help desk platform's SDADMappingUtil: only the members this code calls.
package com.adventnet.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;

import java.util.Properties;

/** Which directory attribute fills which user field: the SDADFieldMap rows of a domain (SDFIELDNAME to ADFIELDNAME). */
public class SDADMappingUtil {
    private static SDADMappingUtil instance = null;

    public static synchronized SDADMappingUtil getInstance() {
        if (instance == null) {
            instance = new SDADMappingUtil();
        }
        return instance;
    }

    /** The attribute the mapping gives the field, "" when the field is not mapped. */
    public String getADFieldName(String sdFieldName, Properties mapping) {
        return (mapping == null) ? "" : mapping.getProperty(sdFieldName, "");
    }

    public boolean isNullOrEmpty(String value) {
        return value == null || value.trim().isEmpty();
    }

    /** The SDADFieldMap rows of the domain (by name). */
    public DataObject getMappingDOForDomain(String domainName) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("SDADFieldMap"));
        query.addSelectColumn(Column.getColumn("SDADFieldMap", "*"));
        query.addJoin(new Join("SDADFieldMap", "DomainInfo", new String[]{"DOMAINID"}, new String[]{"DOMAINID"}, Join.INNER_JOIN));
        query.setCriteria(new Criteria(Column.getColumn("DomainInfo", "DOMAINNAME"), domainName, Criteria.EQUAL, false));
        return DataAccess.get(query);
    }
}

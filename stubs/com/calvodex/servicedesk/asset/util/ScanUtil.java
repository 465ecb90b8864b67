// Stand-in for the help desk platform's ScanUtil: only the members this code calls.
package com.calvodex.servicedesk.asset.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;

/** Scan settings: the domains (DomainInfo with their credentials, PasswordInfo) and the CI discovery rule. */
public class ScanUtil {
    private static ScanUtil instance = null;

    public static synchronized ScanUtil getInstance() {
        if (instance == null) {
            instance = new ScanUtil();
        }
        return instance;
    }

    public DataObject getAllDomainDetails() throws Exception {
        return DataAccess.get("DomainInfo", (Criteria) null);
    }

    /** The domain (by name) with its PasswordInfo row. */
    public DataObject getDomainInfo(String domainName) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("DomainInfo"));
        query.addSelectColumn(Column.getColumn("DomainInfo", "*"));
        query.addSelectColumn(Column.getColumn("PasswordInfo", "*"));
        query.addJoin(new Join("DomainInfo", "PasswordInfo", new String[]{"DOMAINID"}, new String[]{"DOMAINID"}, Join.LEFT_JOIN));
        query.setCriteria(new Criteria(Column.getColumn("DomainInfo", "DOMAINNAME"), domainName, Criteria.EQUAL, false));
        return DataAccess.get(query);
    }

    /** Scans discover CIs from now on: GlobalConfig CMDB/CI_DISCOVERY_RULE "true". */
    public void implyCIDiscoveryRule() throws Exception {
        GlobalConfigUtil.getInstance().updateGlobalConfigValue("CI_DISCOVERY_RULE", "CMDB", "true");
    }
}

// Stand-in for the help desk platform's AjaxUtil: only the members this code calls.
package com.adventnet.servicedesk.servlet.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The login page's domain lookup: the AD domains (DomainInfo) that hold a login of the name
 * (AaaLogin NAME, compared ignoring case; none: every domain), "|"-separated, "-" shown as "Not
 * in Domain"; with accounts, only the domains of those accounts (DomainAccountMapping).
 */
public class AjaxUtil {
    private static AjaxUtil instance = null;

    public static synchronized AjaxUtil getInstance() {
        if (instance == null) {
            instance = new AjaxUtil();
        }
        return instance;
    }

    public String searchLocalAuthDomain(String loginName) throws Exception {
        return searchLocalAuthDomain(loginName, null);
    }

    public String searchLocalAuthDomain(String loginName, Object[] accountIds) throws Exception {
        Set<String> domains = new LinkedHashSet<>();
        if (loginName != null) {
            Iterator logins = DataAccess.get("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "NAME"), loginName, Criteria.EQUAL, false)).getRows("AaaLogin");
            while (logins.hasNext()) {
                String domain = (String) ((Row) logins.next()).get("DOMAINNAME");
                if (domain != null && (accountIds == null || "-".equals(domain) || inAccounts(domain, accountIds))) {
                    domains.add("-".equals(domain) ? "Not in Domain" : domain);
                }
            }
        } else {
            Iterator rows = DataAccess.get("DomainInfo", (Criteria) null).getRows("DomainInfo");
            while (rows.hasNext()) {
                domains.add((String) ((Row) rows.next()).get("DOMAINNAME"));
            }
        }
        return String.join("|", domains);
    }

    private static boolean inAccounts(String domain, Object[] accountIds) throws Exception {
        Long[] ids = new Long[accountIds.length];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = Long.valueOf(String.valueOf(accountIds[i]));
        }
        SelectQuery query = new SelectQueryImpl(Table.getTable("DomainInfo"));
        query.addJoin(new Join("DomainInfo", "DomainAccountMapping", new String[]{"DOMAINID"}, new String[]{"DOMAINID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("DomainInfo", "*"));
        query.setCriteria(new Criteria(Column.getColumn("DomainInfo", "DOMAINNAME"), domain, Criteria.EQUAL, false)
                .and(new Criteria(Column.getColumn("DomainAccountMapping", "ACCOUNTID"), ids, Criteria.IN)));
        return !DataAccess.get(query).isEmpty();
    }
}

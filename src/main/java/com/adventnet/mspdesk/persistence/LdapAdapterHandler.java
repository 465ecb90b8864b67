/*
 * Keeps AllDomainInfo in step with the LDAPAdapter rows being saved. On insert, each LDAPAdapter
 * row gets an AllDomainInfo row keyed by LDAP_ID with AD_ID null. It also gets an
 * LDAPAccountMapping row for the current thread's account, and both rows are added to the caller's
 * DataObject. Any other operation is treated as an edit. The matching rows in a freshly loaded
 * AllDomainInfo copy take the new domain name, and that copy is written through ResourcesUtil.
 */
package com.adventnet.mspdesk.persistence;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.ResourcesUtil;

import java.util.Iterator;

public class LdapAdapterHandler implements MultiValueCustomHandler {

    @Override
    public void handleDataObject(DataObject dObj, DataRow dataTable, String tblName, String operation) throws Exception {
        // The whole AllDomainInfo table is loaded on each call, but only the edit branch reads it.
        SelectQuery sql = new SelectQueryImpl(Table.getTable("AllDomainInfo"));
        sql.addSelectColumn(Column.getColumn("AllDomainInfo", "*"));
        DataObject allDomainInfoDo = DataAccessUtil.getInstance().get(sql);
        boolean flag = false; //will be true in case of edit event of LdapAdapter

        if (dObj.containsTable("LDAPAdapter")) {
            Iterator itr = dObj.getRows("LDAPAdapter");
            if (operation.equals("insert")) {
                // The account id is read once and used for every LDAPAccountMapping row in this
                // save.
                Long accountId = MSPThreadLocal.getAccountId();
                while (itr.hasNext()) {

                    Row row = (Row) itr.next();
                    Row toInsert = new Row("AllDomainInfo");
                    toInsert.set("LDAP_ID", row.get("LDAP_ID"));
                    toInsert.set("DOMAIN_NAME", row.get("DOMAINNAME"));
                    toInsert.set("AD_ID", null);
                    dObj.addRow(toInsert);
                    Row ldapAccountMappingRow = new Row("LDAPAccountMapping");
                    ldapAccountMappingRow.set("ACCOUNTID", accountId);
                    ldapAccountMappingRow.set("LDAPID", row.get("LDAP_ID"));
                    dObj.addRow(ldapAccountMappingRow);
                }
            } else {
                while (itr.hasNext()) {
                    Row row = (Row) itr.next();
                    flag = true;
                    long ldapId = row.getLong("LDAP_ID");
                    String domainName = row.getString("DOMAINNAME");
                    // The match is on LDAP_ID. AllDomainInfo rows created for DomainInfo domains
                    // have LDAP_ID null, so they are never changed here.
                    Row domainInfoRow = allDomainInfoDo.getRow("AllDomainInfo", new Criteria(Column.getColumn("AllDomainInfo", "LDAP_ID"), ldapId, Criteria.EQUAL));
                    domainInfoRow.set("DOMAIN_NAME", domainName);
                    allDomainInfoDo.updateRow(domainInfoRow);

                }
            }
        }

        // The write happens only after at least one row was edited. Inserted rows need no write
        // here because they are saved through dObj.
        if (flag) {
            ResourcesUtil.getInstance().update(allDomainInfoDo);

        }

    }
}

// Stand-in for the help desk platform's OUHandler: only the members this code calls.
package com.adventnet.servicedesk.asset;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.adsync.ADSyncHandler;
import com.calvodex.ads.fw.adsync.ADSyncUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Keeps the organizational units of a domain in ADOrganizationalUnits: enableSync turns on the
 * directory sync of the object class; as the sync's handler (ADSyncHandler) it stores what the
 * sync brings: a new OU is added, a known one (by OBJECT_GUID) renamed or moved. A failure is kept
 * for the thread (FAILURE).
 */
public class OUHandler {
    private static final ThreadLocal<Map> OU_SYNC_RESULT = new ThreadLocal<>();

    static {
        ADSyncHandler.addListener("organizationalUnit", (domain, objects) -> {
            try {
                storeOUs(domain, objects);
            } catch (Exception e) {
                Map<String, String> result = new HashMap<>();
                result.put("FAILURE", e.getMessage());
                OU_SYNC_RESULT.set(result);
            }
        });
    }

    public void enableSync(Properties domainProps, String objectClass) throws Exception {
        List<String> attributes = new ArrayList<>();
        attributes.add("distinguishedName");
        attributes.add("name");
        attributes.add("objectGUID");
        ADSyncUtil.enableDisableSync((Long) domainProps.get("DOMAIN_ID"), objectClass, null, "(objectClass=" + objectClass + ")", attributes, true);
    }

    private static void storeOUs(Properties domain, List<Properties> objects) throws Exception {
        Long domainId = (Long) DataAccess.get("DomainInfo", new Criteria(Column.getColumn("DomainInfo", "DOMAINNAME"), domain.getProperty("DOMAIN_NAME"), Criteria.EQUAL, false))
                .getFirstValue("DomainInfo", "DOMAINID");
        for (Properties ou : objects) {
            String guid = (String) ((List) ou.get("objectGUID")).get(0);
            DataObject dataObject = DataAccess.get("ADOrganizationalUnits", new Criteria(Column.getColumn("ADOrganizationalUnits", "OBJECT_GUID"), guid, Criteria.EQUAL));
            Row row = dataObject.getRow("ADOrganizationalUnits");
            if (row == null) {
                row = new Row("ADOrganizationalUnits");
                row.set("OBJECT_GUID", guid);
                row.set("DOMAINID", domainId);
                row.set("ISUSERSIMPORTED", false);
                row.set("IS_DELETED", 0);
                dataObject.addRow(row);
            }
            row.set("OUNAME", ((List) ou.get("name")).get(0));
            row.set("DISTINGUISHED_NAME", ((List) ou.get("distinguishedName")).get(0));
            dataObject.updateRow(row);
            DataAccess.update(dataObject);
        }
    }

    /** Marks (or unmarks) the OUs of the domain for the import of users or computers (objectType user/computer). */
    public void markOUs(Long domainId, String[] ouIds, String objectType, boolean mark) throws Exception {
        Object[] ids = new Object[ouIds.length];
        for (int i = 0; i < ouIds.length; i++) {
            ids[i] = Long.valueOf(ouIds[i].trim());
        }
        com.adventnet.ds.query.UpdateQuery query = new com.adventnet.ds.query.UpdateQueryImpl("ADOrganizationalUnits");
        query.setCriteria(new Criteria(Column.getColumn("ADOrganizationalUnits", "DOMAINID"), domainId, Criteria.EQUAL)
                .and(new Criteria(Column.getColumn("ADOrganizationalUnits", "OUID"), ids, Criteria.IN)));
        query.setUpdateColumn("computer".equalsIgnoreCase(objectType) ? "ISCOMPUTERSIMPORTED" : "ISUSERSIMPORTED", mark);
        DataAccess.update(query);
    }

    public static Map getOusyncresult() {
        return OU_SYNC_RESULT.get();
    }

    public static void removeOusyncresult() {
        OU_SYNC_RESULT.remove();
    }
}

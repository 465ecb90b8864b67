// Stand-in for the directory framework's ADSyncUtil: only the members this code calls.
package com.calvodex.ads.fw.adsync;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.domain.ADSDomainHandler;
import com.calvodex.ads.fw.jni.ADSNativeHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.json.JSONArray;

/**
 * The framework's sync settings: per domain and sync key (an object class such as user or
 * organizationalUnit, or a named search such as user_fromgroup) the base DNs, search string and
 * attributes to sync, and whether the sync is on (ADSSyncObjectSettings rows); the DNs of the
 * objects the last sync brought (LAST_SYNC_RESULT).
 */
public class ADSyncUtil {
    private static final Map<String, String> DEFAULT_SEARCH = new HashMap<>();

    static {
        DEFAULT_SEARCH.put("user", "(&(objectClass=user)(objectCategory=person))");
        DEFAULT_SEARCH.put("group", "(objectClass=group)");
        DEFAULT_SEARCH.put("organizationalUnit", "(objectClass=organizationalUnit)");
    }

    /** The object of the DN in the domain with the attributes, or null. */
    public static Properties getObjectWithDN(String domainName, String distinguishedName, ArrayList attributes) throws Exception {
        Properties domain = ADSDomainHandler.getDomainCredentialValues(domainName);
        ArrayList found = ADSNativeHandler.getObjectsWithOutListener(domain, distinguishedName, attributes, "(distinguishedName=" + distinguishedName + ")");
        return found.isEmpty() ? null : (Properties) found.get(0);
    }

    /** The sync of each of the keys is set up and on. */
    public static boolean isSyncConfigured(Long domainId, String[] syncKeys) throws Exception {
        for (String key : syncKeys) {
            Row row = settings(domainId, key).getRow("ADSSyncObjectSettings");
            if (row == null || !Boolean.TRUE.equals(row.getBoolean("IS_ENABLED"))) {
                return false;
            }
        }
        return true;
    }

    /** The framework's defaults for an object class: its SEARCH_STRING. */
    public static Properties getObjectSettings(Object domain, String objectClass, Object options) {
        Properties settings = new Properties();
        settings.setProperty("SEARCH_STRING", DEFAULT_SEARCH.getOrDefault(objectClass, "(objectClass=" + objectClass + ")"));
        return settings;
    }

    /** Sets up the sync of the key: base DNs (null: the whole domain), search string and attributes; on or off. */
    public static void enableDisableSync(Long domainId, String syncKey, ArrayList baseDNs, String searchString, List attributes, boolean enable) throws Exception {
        write(domainId, syncKey, (baseDNs == null) ? null : new JSONArray(baseDNs).toString(), searchString, (attributes == null) ? null : new JSONArray(attributes).toString(), enable);
    }

    public static Long getDomainId(String domainName) throws Exception {
        return (Long) ADSDomainHandler.getDomainCredentialValues(domainName).get("DOMAIN_ID");
    }

    /** Sets up and turns on each named search: {SEARCH_STRING, ATTRIBUTES, EXCLUDE_SUBTREE_SEARCH}. */
    public static void enableSyncBasedOnSearchString(Long domainId, HashMap searches) throws Exception {
        for (Object key : searches.keySet()) {
            Map search = (Map) searches.get(key);
            write(domainId, (String) key, null, (String) search.get("SEARCH_STRING"), new JSONArray((List) search.get("ATTRIBUTES")).toString(), true);
        }
    }

    /** Turns off each named search of the map's keys. */
    public static void disableSyncBasedOnSearchString(Long domainId, HashMap searches) throws Exception {
        for (Object key : searches.keySet()) {
            disableSync(domainId, (String) key, null);
        }
    }

    /** Forgets what the last sync of the key brought, so that the next one brings all its objects anew. */
    public static void deleteADSyncResult(Long domainId, String syncKey, String namingContext) throws Exception {
        DataObject dataObject = settings(domainId, syncKey);
        Row row = dataObject.getRow("ADSSyncObjectSettings");
        if (row != null) {
            row.set("LAST_SYNC_RESULT", null);
            dataObject.updateRow(row);
            DataAccess.update(dataObject);
        }
    }

    public static void disableSync(Long domainId, String syncKey, Object options) throws Exception {
        DataObject dataObject = settings(domainId, syncKey);
        Row row = dataObject.getRow("ADSSyncObjectSettings");
        if (row != null) {
            row.set("IS_ENABLED", false);
            dataObject.updateRow(row);
            DataAccess.update(dataObject);
        }
    }

    static DataObject settings(Long domainId, String syncKey) throws Exception {
        return DataAccess.get("ADSSyncObjectSettings", new Criteria(Column.getColumn("ADSSyncObjectSettings", "DOMAIN_ID"), domainId, Criteria.EQUAL)
                .and(new Criteria(Column.getColumn("ADSSyncObjectSettings", "SYNC_KEY"), syncKey, Criteria.EQUAL)));
    }

    private static void write(Long domainId, String syncKey, String baseDNs, String searchString, String attributes, boolean enable) throws Exception {
        DataObject dataObject = settings(domainId, syncKey);
        Row row = dataObject.getRow("ADSSyncObjectSettings");
        if (row == null) {
            row = new Row("ADSSyncObjectSettings");
            row.set("DOMAIN_ID", domainId);
            row.set("SYNC_KEY", syncKey);
            dataObject.addRow(row);
        }
        row.set("BASE_DN_LIST", baseDNs);
        row.set("SEARCH_STRING", searchString);
        row.set("ATTRIBUTES", attributes);
        row.set("IS_ENABLED", enable);
        dataObject.updateRow(row);
        DataAccess.update(dataObject);
    }
}

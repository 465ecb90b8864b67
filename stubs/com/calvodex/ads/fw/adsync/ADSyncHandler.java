// Stand-in for the directory framework's ADSyncHandler: only the members this code calls.
package com.calvodex.ads.fw.adsync;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.jni.ADSNativeHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

import org.json.JSONArray;

/**
 * Runs the syncs of a domain: for each sync key that is on, the objects under its base DNs (the
 * whole domain without any) that match its search string are read with its attributes and handed
 * to the handler listening on the key; their DNs are kept as the sync's last result.
 */
public class ADSyncHandler {
    private static final Map<String, BiConsumer<Properties, List<Properties>>> LISTENERS = new ConcurrentHashMap<>();

    static {
        // The product's sync handlers register themselves when loaded.
        try {
            Class.forName("com.adventnet.servicedesk.asset.OUHandler");
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The handler (a product part such as the OU handler) that receives the synced objects of the key. */
    public static void addListener(String syncKey, BiConsumer<Properties, List<Properties>> listener) {
        LISTENERS.put(syncKey, listener);
    }

    public static void synchronizeData(Properties domain, String[] syncKeys, boolean isFullSync, boolean async) throws Exception {
        for (String key : syncKeys) {
            DataObject settings = ADSyncUtil.settings((Long) domain.get("DOMAIN_ID"), key);
            Row row = settings.getRow("ADSSyncObjectSettings");
            if (row == null || !Boolean.TRUE.equals(row.getBoolean("IS_ENABLED"))) {
                continue;
            }
            ArrayList attributes = new ArrayList<>(new JSONArray(row.getString("ATTRIBUTES")).toList());
            attributes.add("distinguishedName");
            List<Object> bases = (row.get("BASE_DN_LIST") == null) ? null : new JSONArray(row.getString("BASE_DN_LIST")).toList();
            List<Properties> objects = new ArrayList<>();
            for (Object base : (bases == null) ? java.util.Collections.singletonList((Object) domain.get("DEFAULT_NAMING_CONTEXT")) : bases) {
                objects.addAll(ADSNativeHandler.getObjectsWithOutListener(domain, (String) base, attributes, row.getString("SEARCH_STRING")));
            }
            JSONArray result = new JSONArray();
            for (Properties object : objects) {
                result.put(((List) object.get("distinguishedName")).get(0));
            }
            row.set("LAST_SYNC_RESULT", result.toString());
            settings.updateRow(row);
            DataAccess.update(settings);
            if (LISTENERS.containsKey(key)) {
                LISTENERS.get(key).accept(domain, objects);
            }
        }
    }
}

// Stand-in for the help desk platform's V3 API EntityBeanUtil: only the members this code calls.
package com.calvodex.sdpod.v3api.utils;

import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/** Beans that only refer to an entity, and the differences between two beans. */
public class EntityBeanUtil {

    /** A bean of the entity holding only its id. */
    public static EntityBeanObject getTempObject(String entityName, Long id) {
        EntityBeanObject bean = EntityBeanObject.getNewBeanObject(Entity.getByName(entityName));
        bean.setId(id);
        return bean;
    }

    /** The fields of the new bean whose value differs from the old one (a reference by its id). */
    public static Map<String, FieldDiff> getDiff(EntityBeanObject oldBean, EntityBeanObject newBean) {
        Map<String, FieldDiff> diff = new LinkedHashMap<>();
        for (String key : newBean.keySet()) {
            Object newValue = newBean.get(key);
            Object oldValue = (oldBean == null) ? null : oldBean.opt(key);
            if (!valueOf(newValue).equals(valueOf(oldValue))) {
                diff.put(key, new FieldDiff(key, oldValue, newValue));
            }
        }
        return diff;
    }

    private static String valueOf(Object value) {
        if (value == null || value == JSONObject.NULL) {
            return "null";
        }
        if (value instanceof JSONObject && ((JSONObject) value).has("id")) {
            return "ref:" + ((JSONObject) value).get("id");
        }
        return value.toString();
    }
}

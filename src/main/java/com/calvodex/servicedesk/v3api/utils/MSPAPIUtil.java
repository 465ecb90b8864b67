package com.calvodex.servicedesk.v3api.utils;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;

import org.json.JSONObject;

/** Reference ids and values inside V3 beans. */
public class MSPAPIUtil {

	/** The id of the bean's reference field ({id}), or null. */
	public static Long getReferEntityID(EntityBeanObject bean, String attributeName) {
		JSONObject ref = bean.optJSONObject(attributeName);
		return (ref == null || !ref.has("id") || ref.isNull("id")) ? null : Long.valueOf(ref.get("id").toString());
	}

	/** Sets the reference field to the entity of the id (JSON null for none). */
	public static void setReferEntityID(EntityBeanObject bean, String attributeName, String entity, Long id) {
		bean.put(attributeName, (id == null) ? JSONObject.NULL : EntityBeanUtil.getTempObject(entity, id));
	}

	/** A value inside an object field of the bean, or null. */
	public static Object getSectionValue(EntityBeanObject bean, String sectionName, String attrName) {
		JSONObject section = bean.optJSONObject(sectionName);
		return (section == null || !section.has(attrName) || section.isNull(attrName)) ? null : section.get(attrName);
	}
}

package com.adventnet.mspdesk.validator.util;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;

import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Helpers of the MSP's V3 validation rules. A rule's allowed values are the strings of
 * validator.target_values: an id, or a placeholder $(field) that stands for the id the bean gives
 * that field.
 */
public class MSPV3ValidationFWUtil {
	private static final Logger LOGGER = Logger.getLogger(MSPV3ValidationFWUtil.class.getName());
	private static final Pattern PLACEHOLDER = Pattern.compile("^\\$\\((\\w+)\\)$");
	private static MSPV3ValidationFWUtil instance = null;

	public static synchronized MSPV3ValidationFWUtil getInstance() {
		if (instance == null) {
			instance = new MSPV3ValidationFWUtil();
		}
		return instance;
	}

	/** The rule's allowed target values as given (none when it lists none). */
	public JSONArray getTargetColumnValues(JSONObject validationJSON) {
		JSONObject validator = validationJSON.optJSONObject("validator");
		JSONArray values = (validator == null) ? null : validator.optJSONArray("target_values");
		return (values == null) ? new JSONArray() : values;
	}

	/** The id a target value stands for: the value itself, or the id the bean gives the placeholder's field (null when it gives none). */
	public Long getTargetValueWithPlaceholder(String targetValue, EntityBeanObject currentBean) {
		Matcher placeholder = PLACEHOLDER.matcher(targetValue.trim());
		if (!placeholder.matches()) {
			return Long.valueOf(targetValue.trim());
		}
		String id = getFieldValueIfExists(currentBean, placeholder.group(1));
		return (id == null) ? null : Long.valueOf(id);
	}

	/** The id the bean gives a field ({id} or the value itself), or null. */
	public String getFieldValueIfExists(EntityBeanObject currentBean, String fieldName) {
		Object value = currentBean.opt(fieldName);
		if (value instanceof JSONObject) {
			value = ((JSONObject) value).opt("id");
		}
		return (value == null || JSONObject.NULL.equals(value)) ? null : value.toString();
	}
}

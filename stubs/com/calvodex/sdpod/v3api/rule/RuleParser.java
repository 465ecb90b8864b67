// Stand-in for the help desk platform's V3 API RuleParser: only the members this code calls.
package com.calvodex.sdpod.v3api.rule;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.rulevalidator.EntityRuleValidator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Turns search_criteria ([{field, condition, value[, logical_operator]}]) into a Rule: each
 * entry becomes a criteria on the field's column (condition "is", "is not", "contains", "in",
 * "not in"), joined by its logical_operator ("and" unless "or").
 */
public class RuleParser {

    public static Rule getRule(JSONArray searchCriteria, EntityRuleValidator validator) throws SDPAPIException {
        Criteria criteria = null;
        for (int i = 0; i < searchCriteria.length(); i++) {
            JSONObject entry = searchCriteria.getJSONObject(i);
            Field field = validator.getField(entry.getString("field"));
            if (field == null || field.getTableName() == null) {
                throw new SDPAPIException(4001, "Unknown search field " + entry.getString("field"));
            }
            int comparator = comparator(entry.optString("condition", "is"));
            Object value = columnValue(field, value(entry.opt("value")));
            Criteria next = new Criteria(Column.getColumn(field.getTableName(), field.getColumnName()), (comparator == Criteria.LIKE) ? "*" + value + "*" : value, comparator);
            criteria = (criteria == null) ? next : "or".equalsIgnoreCase(entry.optString("logical_operator")) ? criteria.or(next) : criteria.and(next);
        }
        return new Rule(criteria);
    }

    private static int comparator(String condition) throws SDPAPIException {
        switch (condition.toLowerCase()) {
            case "is":
                return Criteria.EQUAL;
            case "is not":
                return Criteria.NOT_EQUAL;
            case "contains":
                return Criteria.LIKE;
            case "in":
                return Criteria.IN;
            case "not in":
                return Criteria.NOT_IN;
            default:
                throw new SDPAPIException(4001, "Unknown search condition " + condition);
        }
    }

    /** The value as its column holds it: the id (a number) of a reference, given as the id, its text or {id}; each of an array. */
    public static Object columnValue(Field field, Object value) {
        if (field.getRefEntity() == null || value == null) {
            return value;
        }
        if (value.getClass().isArray()) {
            Object[] values = (Object[]) value;
            Long[] ids = new Long[values.length];
            for (int i = 0; i < values.length; i++) {
                ids[i] = (Long) columnValue(field, values[i]);
            }
            return ids;
        }
        Object id = (value instanceof JSONObject) ? ((JSONObject) value).opt("id") : (value instanceof java.util.Map) ? ((java.util.Map) value).get("id") : value;
        return (id == null) ? null : Long.valueOf(id.toString());
    }

    private static Object value(Object value) {
        if (value instanceof JSONArray) {
            return ((JSONArray) value).toList().toArray();
        }
        return (value == null || value == JSONObject.NULL) ? null : value;
    }
}

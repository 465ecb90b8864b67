// Stand-in for the help desk platform's V3 API RuleParser: only the members this code calls.
package com.calvodex.sdpod.v3api.rule;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.rulevalidator.EntityRuleValidator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Turns search_criteria ([{field, condition, value (or values)[, logical_operator][, children]}])
 * into a Rule: each entry becomes a criteria on the field's column ("id" the entity's id;
 * condition "is", "eq" or "=", "is not" or "!=" (over a list: in, not in), "contains", "starts with",
 * "in", "not in"; text ignoring case), joined by its logical_operator ("and" unless "or"), its
 * children joined to it the same way.
 */
public class RuleParser {

    /** The rule of the criteria array, evaluated on an entity's JSON (see Rule.eval). */
    public static Rule getRule(JSONArray criteria) {
        return new Rule(criteria);
    }

    public static Rule getRule(JSONArray searchCriteria, EntityRuleValidator validator) throws SDPAPIException {
        Criteria criteria = null;
        for (int i = 0; i < searchCriteria.length(); i++) {
            JSONObject entry = searchCriteria.getJSONObject(i);
            criteria = join(criteria, entryCriteria(entry, validator), entry);
        }
        return new Rule(criteria);
    }

    /** One entry: its field ("id" for the entity's id), condition, value (or "values"), and its children joined to it. */
    private static Criteria entryCriteria(JSONObject entry, EntityRuleValidator validator) throws SDPAPIException {
        String name = entry.getString("field");
        Field field = "id".equals(name) ? idField(validator.getEntity()) : validator.getField(name);
        if (field == null || field.getTableName() == null) {
            throw new SDPAPIException(4001, "Unknown search field " + name);
        }
        int comparator = comparator(entry.optString("condition", "is"));
        Object value = columnValue(field, value(entry.has("value") ? entry.opt("value") : entry.opt("values")));
        if (value != null && value.getClass().isArray()) {
            comparator = (comparator == Criteria.EQUAL) ? Criteria.IN : (comparator == Criteria.NOT_EQUAL) ? Criteria.NOT_IN : comparator;
        }
        Criteria criteria = new Criteria(Column.getColumn(field.getTableName(), field.getColumnName()), (comparator == Criteria.LIKE) ? "*" + value + "*" : value,
                comparator, !(value instanceof String));
        JSONArray children = entry.optJSONArray("children");
        for (int i = 0; children != null && i < children.length(); i++) {
            criteria = join(criteria, entryCriteria(children.getJSONObject(i), validator), children.getJSONObject(i));
        }
        return criteria;
    }

    /** The entity's id as a field (its main table's id column, text-given ids read as numbers). */
    private static Field idField(Entity entity) {
        return new Field("id", entity.getTableName(), entity.getIdColumn(), entity.getName(), null);
    }

    private static Criteria join(Criteria left, Criteria right, JSONObject rightEntry) {
        if (left == null) {
            return right;
        }
        return "or".equalsIgnoreCase(rightEntry.optString("logical_operator")) ? left.or(right) : left.and(right);
    }

    private static int comparator(String condition) throws SDPAPIException {
        switch (condition.toLowerCase()) {
            case "is":
            case "eq":
            case "=":
                return Criteria.EQUAL;
            case "is not":
            case "!=":
                return Criteria.NOT_EQUAL;
            case "contains":
                return Criteria.LIKE;
            case "starts with":
                return Criteria.STARTS_WITH;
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

// Stand-in for the help desk platform's V3 API Rule: only the members this code calls.
package com.calvodex.sdpod.v3api.rule;

import com.adventnet.ds.query.Criteria;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A parsed search_criteria: the criteria it stands for (null when it has no condition).
 *
 * Or criteria on an entity's JSON (Rule(JSONArray), for eval): each {field, condition (is, is not,
 * contains, starts with), values (or value), logical_operator joining it to the one before (AND,
 * OR)}, evaluated in order. A field's value is compared by its id when it is an object and by each
 * element when it is an array (an element: its id, or its displayName); text ignoring case.
 */
public class Rule {
    private final Criteria criteria;

    public Rule(Criteria criteria) {
        this.criteria = criteria;
        this.jsonCriteria = null;
    }

    public Criteria getCriteria() {
        return criteria;
    }

    private final JSONArray jsonCriteria;

    Rule(JSONArray criteria) {
        this.jsonCriteria = criteria;
        this.criteria = null;
    }

    public boolean eval(EntityDOHolder holder) {
        Boolean result = null;
        for (int i = 0; i < jsonCriteria.length(); i++) {
            JSONObject criterion = jsonCriteria.getJSONObject(i);
            boolean matched = matches(holder.getJSON().opt(criterion.getString("field")), criterion);
            result = (result == null) ? matched : "or".equalsIgnoreCase(criterion.optString("logical_operator", "AND")) ? result || matched : result && matched;
        }
        return result == null || result;
    }

    private static boolean matches(Object actual, JSONObject criterion) {
        List<String> values = new ArrayList<>();
        Object wanted = criterion.has("values") ? criterion.get("values") : criterion.opt("value");
        if (wanted instanceof JSONArray) {
            for (Object v : (JSONArray) wanted) {
                values.add(text(v));
            }
        } else if (wanted != null) {
            values.add(text(wanted));
        }
        List<String> actuals = new ArrayList<>();
        if (actual instanceof JSONArray) {
            for (Object a : (JSONArray) actual) {
                actuals.add(text(a));
                if (a instanceof JSONObject && ((JSONObject) a).has("displayName")) {
                    actuals.add(((JSONObject) a).getString("displayName"));
                }
            }
        } else if (actual != null && actual != JSONObject.NULL) {
            actuals.add(text(actual));
        }
        String condition = criterion.optString("condition", "is").toLowerCase();
        boolean any = false;
        for (String a : actuals) {
            for (String v : values) {
                if (a == null || v == null) {
                    continue;
                }
                any = any || ("contains".equals(condition) ? a.toLowerCase().contains(v.toLowerCase())
                        : "starts with".equals(condition) ? a.toLowerCase().startsWith(v.toLowerCase()) : a.equalsIgnoreCase(v));
            }
        }
        return "is not".equals(condition) ? !any : any;
    }

    private static String text(Object value) {
        if (value instanceof JSONObject) {
            return ((JSONObject) value).has("id") ? ((JSONObject) value).get("id").toString() : null;
        }
        return (value == null || value == JSONObject.NULL) ? null : value.toString();
    }
}

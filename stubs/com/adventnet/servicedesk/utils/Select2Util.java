// Stand-in for the help desk platform's Select2Util: only the members this code calls.
package com.adventnet.servicedesk.utils;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The JSON a Select2 dropdown reads: {"results": [{"id", "text"}], "pagination": {"more"}}; in
 * option groups, an entry whose value is a map is a group {"text", "children": [...]}.
 */
public class Select2Util {
    private static Select2Util instance = null;

    public static synchronized Select2Util getInstance() {
        if (instance == null) {
            instance = new Select2Util();
        }
        return instance;
    }

    public String constructJSONData(Map data, boolean more) {
        return new JSONObject().put("results", items(data)).put("pagination", new JSONObject().put("more", more)).toString();
    }

    /** As above; ids stay as given (a custom filter's ids such as "$(my_site)" are text). */
    public String constructJSONData(Map data, boolean more, boolean isCustomFilter) {
        return constructJSONData(data, more);
    }

    public String constructJSONDataForOptionGroup(Map data) {
        JSONArray results = new JSONArray();
        for (Object key : data.keySet()) {
            Object value = data.get(key);
            if (value instanceof Map) {
                results.put(new JSONObject().put("text", key.toString()).put("children", items((Map) value)));
            } else {
                results.put(new JSONObject().put("id", key.toString()).put("text", String.valueOf(value)));
            }
        }
        return new JSONObject().put("results", results).toString();
    }

    private static JSONArray items(Map data) {
        JSONArray results = new JSONArray();
        for (Object key : data.keySet()) {
            results.put(new JSONObject().put("id", key.toString()).put("text", String.valueOf(data.get(key))));
        }
        return results;
    }
}

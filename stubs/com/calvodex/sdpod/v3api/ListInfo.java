// Stand-in for the help desk platform's V3 API ListInfo: only the members this code calls.
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.rule.Rule;

import org.json.JSONObject;

/**
 * The list_info of a list call: row_count (default 100) and start_index (from 1), sort_field, filter_by,
 * search_criteria; a handler may replace the search with a Rule of its own.
 */
public class ListInfo {
    private final JSONObject listInfo;
    private Rule searchRule;

    public ListInfo(JSONObject listInfo) {
        this.listInfo = (listInfo == null) ? new JSONObject() : listInfo;
    }

    public JSONObject getListInfo() {
        return listInfo;
    }

    public int getRowCount() {
        return listInfo.optInt("row_count", 100);
    }

    public int getStartIndex() {
        return Math.max(1, listInfo.optInt("start_index", 1));
    }

    /** The field to sort by (sort_field), or null. */
    public String getSortField() {
        return listInfo.optString("sort_field", null);
    }

    public String getFilterName() {
        JSONObject filter = listInfo.optJSONObject("filter_by");
        return (filter == null) ? null : filter.optString("name", null);
    }

    public void setSearchRule(Rule searchRule) {
        this.searchRule = searchRule;
    }

    public Rule getSearchRule() {
        return searchRule;
    }

    /** The fields the caller asked for beyond the default ones (fields_required), or null. */
    public java.util.Collection<String> getRequiredFields() {
        org.json.JSONArray fields = listInfo.optJSONArray("fields_required");
        if (fields == null) {
            return null;
        }
        java.util.List<String> names = new java.util.ArrayList<>();
        for (int i = 0; i < fields.length(); i++) {
            names.add(fields.getString(i));
        }
        return names;
    }
}

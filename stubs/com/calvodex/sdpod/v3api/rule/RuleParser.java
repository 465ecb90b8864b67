// Stand-in for the help desk platform's V3 API RuleParser: only the members this code calls.
package com.calvodex.sdpod.v3api.rule;

import org.json.JSONArray;

public class RuleParser {
    /** The rule of the criteria array (see Rule). */
    public static Rule getRule(JSONArray criteria) {
        return new Rule(criteria);
    }
}

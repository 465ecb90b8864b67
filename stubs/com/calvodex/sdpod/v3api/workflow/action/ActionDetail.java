// Stand-in for the help desk platform's workflow ActionDetail: only the members this code calls.
package com.calvodex.sdpod.v3api.workflow.action;

import org.json.JSONObject;

/** The settings of a workflow "update field" action: the fields and their new values, and whether a value already set is overridden. */
public class ActionDetail {
    public final JSONObject fields;
    public final boolean isOverride;

    public ActionDetail(JSONObject fields, boolean isOverride) {
        this.fields = fields;
        this.isOverride = isOverride;
    }
}

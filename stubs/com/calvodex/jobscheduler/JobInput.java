// Stand-in for the help desk platform's job scheduler JobInput: only the members this code calls.
package com.calvodex.jobscheduler;

import org.json.JSONObject;

/** The input of a job: its JSON. */
public class JobInput {
    private final JSONObject input;

    public JobInput(JSONObject input) {
        this.input = input;
    }

    public JSONObject getInput() {
        return input;
    }
}

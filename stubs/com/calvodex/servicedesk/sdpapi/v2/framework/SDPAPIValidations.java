// Stand-in for the help desk platform's v2 API input validation: only the members this code calls.
package com.calvodex.servicedesk.sdpapi.v2.framework;

import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;

import org.json.JSONArray;
import org.json.JSONObject;

/** Checks a v2 call: GET, or update/add with an input object of the module; a failed check puts the failure in the form's output. */
public class SDPAPIValidations {
    private static SDPAPIValidations instance = null;

    public static synchronized SDPAPIValidations getInstance() {
        if (instance == null) {
            instance = new SDPAPIValidations();
        }
        return instance;
    }

    public boolean invokeAPIInputValidation(SDPAPIForm form) {
        String operation = form.getOperationName();
        String message = null;
        if (form.getModuleExecutor() == null) {
            message = "Unknown module " + form.getEntity();
        } else if (!"GET".equalsIgnoreCase(operation) && !"update".equalsIgnoreCase(operation) && !"add".equalsIgnoreCase(operation)) {
            message = "Unknown operation " + operation;
        } else if (!"GET".equalsIgnoreCase(operation) && (form.getAPIInputData() == null || form.getAPIInputData().optJSONObject(form.getEntity()) == null)) {
            message = "No input for " + form.getEntity();
        }
        if (message == null) {
            return true;
        }
        form.setOutputJson(new JSONObject().put("response_status", new JSONObject().put("status_code", 4000).put("status", "failed")
                .put("messages", new JSONArray().put(new JSONObject().put("message", message)))));
        return false;
    }
}

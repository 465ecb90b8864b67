// Stand-in for the help desk platform's form of the request-template API: only the members this code calls.
package com.calvodex.servicedesk.template.request_templates;

/** The form of a request-template call: its user and, once done, its response message. */
public class RequestTemplateForm {
    private final Long userId;
    private String responseKey;
    private String responseStatus;

    public RequestTemplateForm(Long userId) {
        this.userId = userId;
    }

    public Long getUserId() {
        return userId;
    }

    /** The message key and status of the response (such as "api.updated.success", "success"). */
    public void setResponseObj(String messageKey, String status, java.util.ArrayList params, Object data) {
        this.responseKey = messageKey;
        this.responseStatus = status;
    }

    public String getResponseKey() {
        return responseKey;
    }

    public String getResponseStatus() {
        return responseStatus;
    }
}

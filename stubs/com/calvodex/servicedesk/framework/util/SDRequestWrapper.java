// Stand-in for the help desk platform's SDRequestWrapper: only the members this code calls.
package com.calvodex.servicedesk.framework.util;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/** The parameters of a request: those of an HTTP request, or of a map (a value's text). */
public class SDRequestWrapper {
    private final HttpServletRequest request;
    private final Map<?, ?> parameters;

    public SDRequestWrapper(HttpServletRequest request) {
        this.request = request;
        this.parameters = null;
    }

    public SDRequestWrapper(Map<?, ?> parameters) {
        this.request = null;
        this.parameters = parameters;
    }

    public String getParameter(String name) {
        if (request != null) {
            return request.getParameter(name);
        }
        Object value = parameters.get(name);
        return (value == null) ? null : value.toString();
    }
}

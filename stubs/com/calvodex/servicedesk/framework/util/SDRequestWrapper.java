// Stand-in for the help desk platform's SDRequestWrapper: only the members this code calls.
package com.calvodex.servicedesk.framework.util;

import java.lang.reflect.Proxy;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * The request as the platform keeps it on the thread (MSPThreadLocal "17"): its parameters and
 * attributes; or a request made from values (its parameters are a map's values as text, and it
 * has nothing else).
 */
public class SDRequestWrapper extends HttpServletRequestWrapper {
    private final Map<?, ?> parameters;

    public SDRequestWrapper(HttpServletRequest request) {
        super(request);
        this.parameters = null;
    }

    public SDRequestWrapper(Map<?, ?> parameters) {
        super((HttpServletRequest) Proxy.newProxyInstance(SDRequestWrapper.class.getClassLoader(), new Class<?>[]{HttpServletRequest.class}, (proxy, method, args) -> null));
        this.parameters = parameters;
    }

    public String getParameter(String name) {
        if (parameters == null) {
            return super.getParameter(name);
        }
        Object value = parameters.get(name);
        return (value == null) ? null : value.toString();
    }

    /** The values the request was made from: that map itself, or a map of the request's parameters. */
    public Object getBaseObj() {
        if (parameters != null) {
            return parameters;
        }
        HashMap<String, String> values = new HashMap<String, String>();
        for (Enumeration<String> names = getParameterNames(); names.hasMoreElements();) {
            String name = names.nextElement();
            values.put(name, getParameter(name));
        }
        return values;
    }
}

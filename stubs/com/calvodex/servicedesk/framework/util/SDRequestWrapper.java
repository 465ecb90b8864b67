// Stand-in for the help desk platform's SDRequestWrapper: only the members this code calls.
package com.calvodex.servicedesk.framework.util;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/** The request as the platform keeps it on the thread (MSPThreadLocal "17"): its parameters and attributes. */
public class SDRequestWrapper extends HttpServletRequestWrapper {
    public SDRequestWrapper(HttpServletRequest request) {
        super(request);
    }
}

/*
 * Wraps an API request so that parameters can come from a supplied map instead of the request.
 * data and INPUT_DATA stand in for each other when the format is json. An OPERATION_NAME not
 * listed in MSPAPIUtil.supportedSDPOperations is answered with the request's HTTP method.
 */
package com.calvodex.mspdesk.mspapi.servlet;

import com.calvodex.mspdesk.mspapi.util.MSPAPIUtil;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

class MSPAPIRequestWrapper extends HttpServletRequestWrapper {
    MSPAPIRequestWrapper(MSPAPIServlet servlet, HttpServletRequest request, HashMap map) {
        super(request);
        this.servlet = servlet;
        parametersMap = map;
    }

    @Override
    public String getParameter(String paramName) {
        String returnStr = super.getParameter(paramName);
        // This check always reads the request's own OPERATION_NAME, even when a map is set; a
        // supported value is then read again from the map below.
        if("OPERATION_NAME".equals(paramName) && !MSPAPIUtil.supportedSDPOperations.contains(returnStr)) {
            return getMethod();
        }
        // When a map is set, every parameter comes from it and the request's own values are
        // ignored.
        if(this.parametersMap != null) {
            if("data".equals(paramName) || "INPUT_DATA".equals(paramName) ){
                // For json, data wins and INPUT_DATA is the fallback, so with only INPUT_DATA set,
                // asking for data returns the INPUT_DATA value.
                if("json".equals(this.parametersMap.get("format"))) {
                    returnStr = (String) this.parametersMap.get("data");
                    if(returnStr == null) {
                        return (String) this.parametersMap.get("INPUT_DATA");
                    }
                    return returnStr;
                }
                else {
                    return (String) this.parametersMap.get(paramName);
                }
            }
            else {
                return (String) this.parametersMap.get(paramName);
            }
        }
        else {
            // Without a map, the same data and INPUT_DATA fallback applies to the request's own
            // parameters.
            if("data".equals(paramName) || "INPUT_DATA".equals(paramName)) {
                if("json".equals(super.getParameter("format"))) {
                    returnStr = super.getParameter("data");
                    if(returnStr == null) {
                        return super.getParameter("INPUT_DATA");
                    }
                    return returnStr;
                }
            }
            return super.getParameter(paramName);
        }
    }

    final HashMap parametersMap;

	final MSPAPIServlet servlet;
}

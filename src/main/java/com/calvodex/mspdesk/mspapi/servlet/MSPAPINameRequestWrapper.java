/*
 * Wraps an API request so that the JSON in data or INPUT_DATA carries an account name and a site
 * name, each under a key chosen by the caller. Other parameters pass through unchanged, and any
 * parse failure returns the original value.
 */
package com.calvodex.mspdesk.mspapi.servlet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.json.JSONObject;

class MSPAPINameRequestWrapper extends HttpServletRequestWrapper {
    MSPAPINameRequestWrapper(MSPAPIServlet servlet, HttpServletRequest request, String accountName, String accountParam, String siteName, String siteParam) {
        super(request);
        this.servlet = servlet;
        this.accountName = accountName;
        this.accountParam = accountParam;
        this.siteName = siteName;
        this.siteParam = siteParam;
    }

    @Override
    public String getParameter(String paramName) {
        String returnValue = super.getParameter(paramName);
        if(returnValue == null) {
            return null;
        }
        try {
            // format is not checked here, so the value is always parsed as JSON; XML input throws,
            // is caught, and comes back unchanged.
            if("data".equals(paramName) || "INPUT_DATA".equals(paramName)) {
                JSONObject obj = new JSONObject(returnValue.trim());
                JSONObject operationObj = obj.getJSONObject("operation");
                JSONObject detailsObj = operationObj.getJSONObject("details");
                // A name is added only when both it and its key are non-null. With accountParam
                // "account" and accountName "Sales", details gains "account":"Sales", which
                // replaces any value already under that key.
                if(accountName != null && accountParam != null) {
                    detailsObj.put(accountParam, accountName);
                }
                if(siteName != null && siteParam != null) {
                    detailsObj.put(siteParam, siteName);
                }
                returnValue = obj.toString();
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        return returnValue;
    }

    final String accountName;

	final String accountParam;

	final String siteName;

	final String siteParam;

	final MSPAPIServlet servlet;
}

// Stand-in for the client framework's ViewContext: only the members this code calls.
package com.adventnet.client.view.web;

import javax.servlet.http.HttpServletRequest;

/** The context of a list view on a page; held as a page attribute. */
public class ViewContext {
    private HttpServletRequest request;

    public ViewContext() {
    }

    /** The view shown for the request. */
    public ViewContext(HttpServletRequest request) {
        this.request = request;
    }

    public HttpServletRequest getRequest() {
        return request;
    }
}

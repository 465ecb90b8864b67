// Stand-in for the help desk platform's V3 API request policy: only the members this code calls.
package com.calvodex.sdpod.v3api;

/** How a V3 call is run: without authorization checks (internal calls), and whether it comes from the web client. */
public class RequestPolicy {
    public boolean skipAuthorization;
    public boolean fromClient;
}

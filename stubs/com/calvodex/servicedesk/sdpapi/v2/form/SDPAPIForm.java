// Stand-in for the help desk platform's form of the servlet API: only the members this code calls.
package com.calvodex.servicedesk.sdpapi.v2.form;

/** The form of a servlet API call; the details of a request need nothing from it. */
public class SDPAPIForm {
}

// Stand-in for the help desk platform's APIReportConfig: only the members this code calls.
package com.calvodex.servicedesk.reports.apifw.config;

/** The settings of a report run through the API: the site and account it is filtered by. */
public class APIReportConfig {
    private String filterSiteID;
    private String filterAccountID;

    public String getFilterSiteID() {
        return filterSiteID;
    }

    public void setFilterSiteID(String filterSiteID) {
        this.filterSiteID = filterSiteID;
    }

    public String getFilterAccountID() {
        return filterAccountID;
    }

    public void setFilterAccountID(String filterAccountID) {
        this.filterAccountID = filterAccountID;
    }
}

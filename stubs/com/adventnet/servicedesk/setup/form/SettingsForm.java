// Stand-in for the help desk platform's form of the self-service portal settings: only the members this code calls.
package com.adventnet.servicedesk.setup.form;

import com.calvodex.servicedesk.mvc.ActionForm;

/** The save and header-submit buttons and whether requesters see the assets of all sites. */
public class SettingsForm extends ActionForm {
    private String save;
    private String headSubmit;
    private boolean showAllSites;

    public String getSave() {
        return save;
    }

    public void setSave(String save) {
        this.save = save;
    }

    public String getHeadSubmit() {
        return headSubmit;
    }

    public void setHeadSubmit(String headSubmit) {
        this.headSubmit = headSubmit;
    }

    public boolean getShowAllSites() {
        return showAllSites;
    }

    public void setShowAllSites(boolean showAllSites) {
        this.showAllSites = showAllSites;
    }
}

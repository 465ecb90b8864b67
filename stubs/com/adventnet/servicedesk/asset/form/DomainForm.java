// Stand-in for the help desk platform's Struts form of a Windows domain: only the members this code calls.
package com.adventnet.servicedesk.asset.form;

import org.apache.struts.action.ActionForm;

/** The domain form: the domain's name and the button the page posted (save, or save and add another). */
public class DomainForm extends ActionForm {
    private String domainName;
    private String updateButton;
    private String updateAndAddNew;

    public String getDomainName() {
        return domainName;
    }

    public void setDomainName(String domainName) {
        this.domainName = domainName;
    }

    public String getUpdateButton() {
        return updateButton;
    }

    public void setUpdateButton(String updateButton) {
        this.updateButton = updateButton;
    }

    public String getUpdateAndAddNew() {
        return updateAndAddNew;
    }

    public void setUpdateAndAddNew(String updateAndAddNew) {
        this.updateAndAddNew = updateAndAddNew;
    }
}

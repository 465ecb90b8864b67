// Stand-in for the help desk platform's form of the Active Directory user import: only the members this code calls.
package com.adventnet.servicedesk.setup.form;

import com.calvodex.servicedesk.mvc.ActionForm;

/** The domain, the account (organization) the users go to, the OUs selected and the import button. */
public class ImportADUserForm extends ActionForm {
    private String selectOUs;
    private String importUser;
    private String domainName;
    private String organization;

    public String getSelectOUs() {
        return selectOUs;
    }

    public void setSelectOUs(String selectOUs) {
        this.selectOUs = selectOUs;
    }

    public String getImportUser() {
        return importUser;
    }

    public void setImportUser(String importUser) {
        this.importUser = importUser;
    }

    public String getDomainName() {
        return domainName;
    }

    public void setDomainName(String domainName) {
        this.domainName = domainName;
    }

    public String getOrganization() {
        return organization;
    }

    public void setOrganization(String organization) {
        this.organization = organization;
    }
}

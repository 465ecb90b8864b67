// Stand-in for the help desk platform's Struts form of LDAP configurations: only the members this code calls.
package com.adventnet.servicedesk.setup.form;

import org.apache.struts.action.ActionForm;

/** The LDAP form: the ticked configurations (checkbox) and the account the import goes to. */
public class ImportLdapUserForm extends ActionForm {
    private String[] checkbox;
    private String accountName;

    public String[] getCheckbox() {
        return checkbox;
    }

    public void setCheckbox(String[] checkbox) {
        this.checkbox = checkbox;
    }

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }
}

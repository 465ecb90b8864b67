// Stand-in for the help desk platform's form of the search-item pick lists: only the members this code calls.
package com.adventnet.servicedesk.setup.form;

import org.apache.struts.action.ActionForm;

/** The criteria whose values are listed (Category, Requester Name, ...). */
public class SearchItemForm extends ActionForm {
    private String criteria;

    public String getCriteria() {
        return criteria;
    }

    public void setCriteria(String criteria) {
        this.criteria = criteria;
    }
}

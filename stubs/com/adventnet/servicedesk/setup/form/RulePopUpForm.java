// Stand-in for the help desk platform's Struts form of the rule criteria pop-up: only the members this code calls.
package com.adventnet.servicedesk.setup.form;

import org.apache.struts.action.ActionForm;

/** The rule pop-up form: the code of the criterion whose values are picked (selVal). */
public class RulePopUpForm extends ActionForm {
    private String selVal;

    public String getSelVal() {
        return selVal;
    }

    public void setSelVal(String selVal) {
        this.selVal = selVal;
    }
}

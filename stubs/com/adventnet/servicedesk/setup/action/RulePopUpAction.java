// Stand-in for the help desk platform's Struts action of the rule criteria pop-up: only the members this code calls.
package com.adventnet.servicedesk.setup.action;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/** RulePopUp.do for criteria without a value list of their own: a free-text value (forward textBox). */
public class RulePopUpAction extends Action {

    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        return mapping.findForward("textBox");
    }
}

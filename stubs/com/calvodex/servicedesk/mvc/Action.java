// Stand-in for the help desk platform's MVC Action base: only the members this code calls.
package com.calvodex.servicedesk.mvc;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * An action of the platform's MVC: Struts runs it (ActionServlet, struts-config.xml with the
 * mapping class ActionMapping), and it is handed the platform's mapping and form.
 */
public class Action extends org.apache.struts.action.Action {

    public org.apache.struts.action.ActionForward execute(org.apache.struts.action.ActionMapping mapping, org.apache.struts.action.ActionForm form,
            HttpServletRequest request, HttpServletResponse response) throws Exception {
        return execute((ActionMapping) mapping, (ActionForm) form, request, response);
    }

    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        return null;
    }
}

// Stand-in for the help desk platform's MVC ActionMapping: only the members this code calls.
package com.calvodex.servicedesk.mvc;

/**
 * The mapping of an action of the platform's MVC: a Struts action mapping (struts-config.xml
 * names it as the className of such actions) whose forwards are the platform's.
 */
public class ActionMapping extends org.apache.struts.action.ActionMapping {

    /** The forward of the name, or null when the mapping has none. */
    public ActionForward findForward(String name) {
        org.apache.struts.action.ActionForward forward = super.findForward(name);
        return (forward == null) ? null : new ActionForward(forward.getPath(), forward.getRedirect());
    }
}

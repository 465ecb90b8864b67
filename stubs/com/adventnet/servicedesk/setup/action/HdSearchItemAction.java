// Stand-in for the help desk platform's Struts action of the search-item pick lists: only the members this code calls.
package com.adventnet.servicedesk.setup.action;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * SearchItem.do for the criteria of the platform itself: Site lists the sites (request attribute
 * itemArrayList, site id to name); every criteria ends on the forward success.
 */
public class HdSearchItemAction extends Action {

    public HdSearchItemAction() throws Exception {
    }

    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        if ("Site".equals(((com.adventnet.servicedesk.setup.form.SearchItemForm) form).getCriteria())) {
            request.setAttribute("itemArrayList", ServiceDeskUtil.getInstance().getAllSite());
        }
        return mapping.findForward("success");
    }
}

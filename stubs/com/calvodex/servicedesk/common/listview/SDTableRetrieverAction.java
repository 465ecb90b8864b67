// Stand-in for the help desk platform's list-view controller base (SDTableRetrieverAction): only the members this code calls.
package com.calvodex.servicedesk.common.listview;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccess;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * A list view (a Struts action): the controller's query is run and its rows (request attribute
 * viewData) and title (viewTitle) go to the forward "success".
 */
public class SDTableRetrieverAction extends Action {

    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        ViewContext viewContext = new ViewContext(request);
        request.setAttribute("viewData", DataAccess.get(fetchAndCacheSelectQuery(viewContext)));
        request.setAttribute("viewTitle", getTitle(viewContext));
        return mapping.findForward("success");
    }

    /** The query of the view's rows. */
    public SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception {
        throw new UnsupportedOperationException("No query for the view");
    }

    public String getTitle(ViewContext vc) {
        return null;
    }
}

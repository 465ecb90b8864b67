// Stand-in for the help desk platform's Struts action of the worklog pages: only what its calls need.
package com.calvodex.servicedesk.common.action;

import com.calvodex.servicedesk.common.util.WorkLogUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * WorkLog.do: the worklog pages of the worklog util (WorkLogUtil.getInstance()) by the parameter
 * operation: add (the form's parameters), edit, view and delete (worklogID), list
 * (associatedEntity, associatedEntityID, taskIds). The page is answered as JSON: the worklog's
 * form (worklog) or the list's rows (worklogs), and the page's messages.
 */
public class WorkLogAction extends Action {

    public ActionForward execute(ActionMapping mapping, ActionForm actionForm, HttpServletRequest request, HttpServletResponse response) throws Exception {
        SDRequestWrapper wrapper = new SDRequestWrapper(request);
        WorkLogUtil util = WorkLogUtil.getInstance();
        String operation = String.valueOf(request.getParameter("operation"));
        Long worklogId = (request.getParameter("worklogID") == null) ? null : Long.valueOf(request.getParameter("worklogID"));
        JSONObject page = new JSONObject();
        Object form = null;
        if ("add".equals(operation)) {
            form = util.addWorkLog(wrapper);
        } else if ("edit".equals(operation)) {
            form = util.updateWorkLog(worklogId, wrapper);
        } else if ("view".equals(operation)) {
            form = util.viewWorkLog(worklogId);
        } else if ("delete".equals(operation)) {
            page.put("deleted", util.removeWorkLog(worklogId, wrapper));
        } else if ("list".equals(operation)) {
            String id = request.getParameter("associatedEntityID");
            page.put("worklogs", WorkLogUtil.listRows(util.getWorkLogListSQL(request.getParameter("associatedEntity"), (id == null) ? null : Long.valueOf(id),
                    Boolean.parseBoolean(request.getParameter("taskIds")), null)));
        } else {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Unknown operation " + operation);
            return null;
        }
        if (form != null) {
            page.put("worklog", WorkLogUtil.toJSON(form));
        }
        page.put("messages", (request.getAttribute("messages") == null) ? new JSONArray() : request.getAttribute("messages"));
        response.setContentType("application/json");
        response.setCharacterEncoding("UTF-8");
        response.getWriter().print(page);
        return null;
    }
}

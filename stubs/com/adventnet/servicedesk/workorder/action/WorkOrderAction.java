// Stand-in for the help desk platform's Struts action of requests: only the members this code calls.
package com.adventnet.servicedesk.workorder.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.workorder.form.WorkOrderForm;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * WorkOrder.do: the request pages by woMode. viewWO and splitThdReq show the request (forward
 * viewReq; splitThdReq first makes the child request of a conversation, parameter
 * conversationID, a request of its own), editWO the form (editReq), updateWO saves the form's
 * requester and site to the request and shows it, newWO/addWO/quickReq the new-request form
 * (newReq), TemplatePreview the template's form (templatePreview), jobSheetPrintWO nothing of its
 * own; without a mode, the request list (woListView). The request is the parameter woID, else
 * the form's workOrderID; the request attribute "woID" holds it.
 */
public class WorkOrderAction extends Action {

    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        WorkOrderForm fo = (WorkOrderForm) form;
        String woMode = request.getParameter("woMode");
        String woId = (request.getParameter("woID") != null) ? request.getParameter("woID") : fo.getWorkOrderID();
        request.setAttribute("woID", woId);
        if (woMode == null) {
            return mapping.findForward("woListView");
        }
        switch (woMode) {
            case "viewWO":
            case "mergeAsThdReq":
                return mapping.findForward("viewReq");
            case "splitThdReq":
                splitConversation(request.getParameter("conversationID"));
                return mapping.findForward("viewReq");
            case "editWO":
                return mapping.findForward("editReq");
            case "updateWO":
                update(fo);
                return mapping.findForward("viewReq");
            case "TemplatePreview":
                return mapping.findForward("templatePreview");
            case "jobSheetPrintWO":
                return null;
            default:
                return mapping.findForward("newReq");
        }
    }

    /** Saves the form's requester and site to the request. */
    private static void update(WorkOrderForm fo) throws Exception {
        DataObject wo = DataAccess.get("WorkOrder", new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), Long.valueOf(fo.getWorkOrderID()), Criteria.EQUAL));
        Row row = wo.getRow("WorkOrder");
        if (row != null) {
            if (fo.getReqID() != null) {
                row.set("REQUESTERID", Long.valueOf(fo.getReqID()));
            }
            if (fo.getSiteID() != null) {
                row.set("SITEID", Long.valueOf(fo.getSiteID()));
            }
            wo.updateRow(row);
            DataAccess.update(wo);
        }
    }

    /** The conversation's child request no longer hangs on its parent. */
    private static void splitConversation(String conversationId) throws Exception {
        if (conversationId == null) {
            return;
        }
        DataObject conversation = DataAccess.get("Conversation", new Criteria(Column.getColumn("Conversation", "CONVERSATIONID"), Long.valueOf(conversationId), Criteria.EQUAL));
        Row row = conversation.getRow("Conversation");
        if (row != null) {
            row.set("ISSPLIT", Boolean.TRUE);
            conversation.updateRow(row);
            DataAccess.update(conversation);
        }
    }
}

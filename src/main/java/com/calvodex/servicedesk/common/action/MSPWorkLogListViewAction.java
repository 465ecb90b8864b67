/*
 * Struts action that marks a batch of worklogs as billable or billed, or deletes them, and answers
 * with a small XML status document. The request parameter "checkbox" holds the comma-separated
 * worklog ids and "action" picks the operation. Each id is mapped to its owning request and/or
 * task, and the worklog API is called once per id. A failure in any call turns the whole batch
 * response into an error message.
 */
package com.calvodex.servicedesk.common.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.mspdesk.util.MSPBillingUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.PrintWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONObject;

public class MSPWorkLogListViewAction extends Action {

	private static Logger logger = Logger.getLogger(MSPWorkLogListViewAction.class.getName());

	/**
	 * Always returns null, so no forward happens. The only output is the XML that
	 * sendResponseAsXML writes.
	 */
	public ActionForward execute(ActionMapping mapping, ActionForm form,HttpServletRequest request, HttpServletResponse response) throws Exception {
		logger.log(Level.INFO, "Inside MSPWorkLogListViewAction ......... ");
	    SDResourceBundle bnd = new SDResourceBundle(request);

	    String action = request.getParameter("action");
		String ids = request.getParameter("checkbox");

		// With no checkbox parameter, or an unrecognised action, nothing is written to the
		// response.
		if (ids != null) {
			boolean result = false;
			// For example, "12,15" gives two ids. The ids are not trimmed, so "12, 15" carries a
			// leading space into the later parsing.
			String[] workLogIDs = ids.split(",");
			int len = workLogIDs.length;
			Criteria crit = null;
			if ("Billable".equals(action)) {
				int status = -1;
        		String message = bnd.getString("scp.timesheets.markedasbillable");
				try {
					JSONObject worklogJSON = new JSONObject().put("is_billable", true);
					updateOrDeleteWorkLogs(workLogIDs, EntityOperation.UPDATE, worklogJSON);
					// Status stays -1 unless every worklog call finished without throwing. Either
					// way the XML is still sent.
					status = 200; 
				} catch (Exception ex) {
					ex.printStackTrace();
					message=bnd.getString("sdp.msp.remote.exception.Exception"); 
				}
				sendResponseAsXML(response, status, message);
			} else if ("Billed".equals(action)) {
				// This permission check throws before any response is written, unlike the failures
				// inside the try blocks, which are reported as XML.
				if (!MSPBillingUtil.getInstance().canMarkWorklogBilledAndPaid()) {
					throw new SDPAPIException(4001);
				}
				int status = -1;
        		String message = bnd.getString("scp.timesheets.markedasbilled");
				try {
					JSONObject billingStatus = new JSONObject();
					billingStatus.put("id", MSPBillingUtil.BILLED);
					billingStatus.put("name", "Billed");
					JSONObject worklogJSON = new JSONObject();
					worklogJSON.put("billing_status", billingStatus);
					updateOrDeleteWorkLogs(workLogIDs, EntityOperation.UPDATE, worklogJSON);
					status = 200; 
				} catch (Exception ex) {
					ex.printStackTrace();
					message=bnd.getString("sdp.msp.remote.exception.Exception"); 
				}
				sendResponseAsXML(response, status, message);
			} else if ("delete".equals(action)) {
					int status = -1;
					String message = bnd.getString("scp.timesheets.deletetimeentry");
					try {
						updateOrDeleteWorkLogs(workLogIDs, EntityOperation.DELETE, null);
						status = 200; 
					} catch (Exception ex) {
						ex.printStackTrace();
						message=bnd.getString("sdp.msp.remote.exception.Exception"); 
					}
					sendResponseAsXML(response, status, message);
			}
		}
		return null;
	}

	/**
	 * Each worklog is sent to the v3 API through a navigation path built from its parent request
	 * and/or task. It stops at the first failure, and worklogs already handled earlier in the
	 * array are not reverted here.
	 */
	void updateOrDeleteWorkLogs(String[] workLogIDs, EntityOperation operationName, JSONObject worklogJSON) throws Exception {
		int len = workLogIDs.length;
		Long loggedInUserID = ServiceDeskUtil.getInstance().getUserId();
		// Both link tables are read once for all ids with IN queries. The loop then picks rows
		// from these in-memory results instead of querying per id.
		DataObject reqChargeDO = DataAccessUtil.getInstance().get("WorkOrderToCharge",new Criteria(Column.getColumn("WorkOrderToCharge","CHARGEID"),workLogIDs,Criteria.IN));
		DataObject taskChargeDO = DataAccessUtil.getInstance().get("TaskToCharge",new Criteria(Column.getColumn("TaskToCharge","CHARGEID"),workLogIDs,Criteria.IN));
		for(int i=0;i<len;i++){
			Row taskRow = taskChargeDO.getRow("TaskToCharge",new Criteria(Column.getColumn("TaskToCharge","CHARGEID"),workLogIDs[i],Criteria.EQUAL));
			Row reqRow = reqChargeDO.getRow("WorkOrderToCharge",new Criteria(Column.getColumn("WorkOrderToCharge","CHARGEID"),workLogIDs[i],Criteria.EQUAL));
			Long requestId = null, taskId = null;
			String url = null;
			// A non-numeric id throws NumberFormatException here. The caller's catch turns this
			// into the generic error message.
			Long chargeId = Long.parseLong(workLogIDs[i]);
			if(reqRow!=null){
				requestId = (Long) reqRow.get("WORKORDERID");
				url = "/requests/"+requestId;
			}
			if(taskRow!=null){
				taskId = (Long) taskRow.get("TASKID");
				// A worklog linked to request 3 and task 9 gives "/requests/3/tasks/9". With only
				// the task, it gives "/tasks/9".
				url = url != null ? url+"/tasks/"+taskId : "/tasks/"+taskId;
			}
			// For the example above with charge 12, the full path becomes
			// "/requests/3/tasks/9/worklogs/12".
			url = url+"/worklogs/"+chargeId;
			NavigationInfo navInfo = APIFrameworkUtil.getNavigationInfo(url);
			APIRequest newRequest = SDPAPIUtil.invokeAPICall("worklog" , chargeId, operationName, worklogJSON, navInfo, null,null,true,false,false,loggedInUserID,false,null,false);
			// Only response_status.status_code is checked. Any other code than "4000" counts as
			// success.
			JSONObject responseJSON = newRequest.er.getResultJSON(operationName).getJSONObject("response_status");
			String statusCode = responseJSON.get("status_code").toString();
			// A 4000 status stops the loop, and the caller reports the failure.
			if(statusCode.equals("4000")){
				logger.log(Level.SEVERE,"Unable to {0} Worklog ",operationName);
				throw new Exception("Unable to " + operationName + " worklog " + chargeId);
			}
		}
	}

	private void sendResponseAsXML(HttpServletResponse response, int status, String message) throws Exception {
		response.setContentType("text/xml");
		response.setCharacterEncoding("UTF-8");
		PrintWriter out = response.getWriter();
		out.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		out.println("<start>");
		out.println("<status>" + status + "</status>");
		// Markup tags are stripped from the message text, so a localised message with HTML cannot
		// break the XML structure.
		out.println("<message>"+message.replaceAll("<.*?>","")+"</message>");
		out.println("</start>");
		out.close();
	}
}

/*
 * Marks requests as billed or unbilled, either one request from its detail page or a
 * comma-separated list from the list view. Marking billed also inserts a WOJobSheetConfirmation
 * row for the request, and unbilling deletes it, so the row follows the billed state. Every call
 * must be a POST.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.mspdesk.util.MSPBillingUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class MSPBillRequestAction extends Action {
	private Logger logger = Logger.getLogger(MSPBillRequestAction.class.getName());

	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {

		if (!"POST".equals(request.getMethod())) {
			return mapping.findForward("AuthError");
		}
		Long woId;
		
		request.getParameter("isFromJobSheet");
		String isFromListView = request.getParameter("fromListView");
		String bulkOperation = request.getParameter("billAction");
		boolean isMarkAsBilledAndPaid = ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("WorkLog", "MarkAsBilledAndPaid");
		
		Boolean isRequestInContract = false;
		
		// Each listed id is acted on only when the global MarkAsBilledAndPaid setting is on or the
		// request is in a contract, and the user can access it; billAction "1" unbills, "2" bills,
		// any other value does nothing. A null workOrderIDS fails at split, an empty one at Long
		// parsing.
		if ("true".equals(isFromListView)) {
			String workOrderIDS = request.getParameter("workOrderIDS");
			String woIds[] = workOrderIDS.split(",");
			for (int i = 0; i < woIds.length; i++) {
				woId = new Long(woIds[i]);
				isRequestInContract = MSPBillingUtil.getInstance().isRequestInContract(new Long(woId));
					if ((isMarkAsBilledAndPaid || isRequestInContract) && WorkOrderUtil.getInstance().checkUserAccessPersmission(woId)) {
						if ("1".equals(bulkOperation)) {
							billRequest(woId, "UNBILL");
						} else if ("2".equals(bulkOperation)) {
							billRequest(woId, "BILL");
						}	
					}	
				}
			// Returning null gives Struts no forward to follow, so no page is sent back from the
			// bulk path.
			return null;
		}
		
		// This single-request path checks only access, not the contract or global setting that
		// gate the bulk path.
		woId = Long.valueOf(request.getParameter("workOrderID"));
		if (!WorkOrderUtil.getInstance().checkUserAccessPersmission(woId)) {
			return mapping.findForward("AuthError");
		}
		String mode = request.getParameter("operation");
		// billRequest treats any mode other than "BILL", including a missing operation, as unbill.
		billRequest(woId, mode);
		String path = "/WorkOrder.do?woMode=viewWO&woID=" + woId;
		return new ActionForward(path, true);
	}

	public void billRequest(Long woId, String mode) throws Exception {
		if ("BILL".equals(mode)) {
			MSPBillingUtil.getInstance().markRequestAsBilled(woId);
			DataObject dobj = ResourcesUtil.getInstance().constructDataObject();
			Row jobsheetToWOrow = new Row("WOJobSheetConfirmation");
			jobsheetToWOrow.set("WORKORDERID", woId);
			dobj.addRow(jobsheetToWOrow);
			try {
				ResourcesUtil.getInstance().add(dobj);
			} catch (Exception e) {
				// A primary-key clash means the confirmation row already exists, so billing an
				// already billed request still succeeds; any other insert failure is rethrown
				// after the request has already been marked billed.
				if (e.getMessage().toLowerCase().indexOf("wojobsheetconfirmation_pk") == -1) {
					throw e;
				}
				logger.log(Level.FINE, "Entry for workorder {0} already exists in WOJobSheetConfirmation table", woId);
				logger.log(Level.FINEST, "Exception adding entry in WOJobSheetConfirmation:", e);
			}
		} else {
			MSPBillingUtil.getInstance().markRequestAsUnBilled(woId);
			// Deletes every WOJobSheetConfirmation row whose WORKORDERID equals the request id.
			Criteria crit = new Criteria(new Column("WOJobSheetConfirmation", "WORKORDERID"), woId, Criteria.EQUAL);
			DataAccessUtil.getInstance().delete(crit);
		}

	}
}

package com.calvodex.sdpod.v3api.utils;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Which fields of a worklog's V3 answer an MSP user sees: the contract fields (accountcontract,
 * billable_time) only on a request's worklog billed under a contract; an account manager only
 * the fields of getFieldsForAccManager.
 */
public class MSPWorklogUtil {

	private static MSPWorklogUtil mspWorklogUtil = null;

	public static synchronized MSPWorklogUtil getInstance() {
		if (mspWorklogUtil == null) {
			mspWorklogUtil = new MSPWorklogUtil();
		}
		return mspWorklogUtil;
	}

	/** The fields to leave out of the worklog of the module billed under the contract (a new list). */
	public ArrayList getRemovableFieldsForWorklogMeta(Long contractId, String module) {
		ArrayList<String> fields = new ArrayList<String>();
		if (contractId == null || !"request".equals(module)) {
			fields.addAll(Arrays.asList("accountcontract", "billable_time"));
		}
		return fields;
	}

	/** The fields an account manager sees (a new list). */
	public ArrayList getFieldsForAccManager() {
		return new ArrayList<String>(Arrays.asList("id", "owner", "description", "time_spent", "start_time", "end_time", "is_billable"));
	}

	/**
	 * Whether the signed-in user sees a history entry of the field: a contract field
	 * (CONTRACTID, accountcontract) needs the permission to view the billing contract, a cost
	 * field (Total_charge, Tech_charge, total_charge, tech_charge) that to view total costs, the
	 * billable time (billable_time, BILLABLETIME) that to view it; other fields are seen.
	 */
	public boolean hasBillingFieldsPermissionForHistoryView(String operation, String field) throws Exception {
		if (Arrays.asList("CONTRACTID", "accountcontract").contains(field)) {
			return com.adventnet.mspdesk.util.MSPDeskUtil.getInstance().hasPermissionToViewAssociatedBillingContract();
		} else if (Arrays.asList("Total_charge", "Tech_charge", "total_charge", "tech_charge").contains(field)) {
			return com.adventnet.mspdesk.util.MSPBillingUtil.getInstance().isAllowedToViewTotalCost();
		} else if (Arrays.asList("billable_time", "BILLABLETIME").contains(field)) {
			return isUserAllowedToViewBillableTime();
		}
		return true;
	}

	/** Whether the signed-in user sees a worklog's billable time: an SDAdmin, or a holder of ViewBillableTime or SetBillableTime. */
	public boolean isUserAllowedToViewBillableTime() throws Exception {
		return isUserAllowedToSetBillableTime() || com.adventnet.servicedesk.utils.ServiceDeskUtil.getInstance().isUserContainsRole("ViewBillableTime");
	}

	/** Whether the signed-in user may set a worklog's billable time: an SDAdmin, or a holder of SetBillableTime. */
	public boolean isUserAllowedToSetBillableTime() throws Exception {
		return com.adventnet.servicedesk.utils.ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") || com.adventnet.servicedesk.utils.ServiceDeskUtil.getInstance().isUserContainsRole("SetBillableTime");
	}
}

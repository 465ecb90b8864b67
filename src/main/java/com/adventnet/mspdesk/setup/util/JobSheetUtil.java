/*
 * Serves job sheet printing: the template text, a permission check, and the data a job sheet
 * shows. Two methods build and return SelectQuery objects for the caller to run, while the others
 * query the database through DataAccess right away. The only shared state is the lazily created
 * singleton. The template lookups fall back in a chain: a missing template id falls back to the
 * default template, and a missing default falls back to an empty string.
 */
package com.adventnet.mspdesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

/**
 * Job sheets: their templates (JobSheetTemplate: DESCRIPTION, ISDEFAULT), who may print the job
 * sheet of a request (an SDAdmin or the system user; a technician for a request of one of the
 * technician's accounts or of none), and the rows a job sheet reads: the contract and its plan,
 * the requester and technician, the worklogs, and whether the requester confirmed it
 * (JobSheetConfirmation).
 */
public class JobSheetUtil {

	private static JobSheetUtil jobSheetUtil = null;

	/**
	 * Synchronized, so concurrent first callers still share one instance.
	 */
	public static synchronized JobSheetUtil getInstance() {
		if (jobSheetUtil == null) {
			jobSheetUtil = new JobSheetUtil();
		}
		return jobSheetUtil;
	}

	public String getDefaultJobSheetDescription() throws Exception {
		Row row = DataAccess.get("JobSheetTemplate", new Criteria(Column.getColumn("JobSheetTemplate", "ISDEFAULT"), Boolean.TRUE, Criteria.EQUAL)).getRow("JobSheetTemplate");
		// Returns "" rather than null when no template is flagged default, so callers can print it
		// directly.
		return (row == null) ? "" : (String) row.get("DESCRIPTION");
	}

	public String getJobSheetDescription(Long jobSheetId) throws Exception {
		Row row = DataAccess.get("JobSheetTemplate", new Criteria(Column.getColumn("JobSheetTemplate", "JOBSHEETID"), jobSheetId, Criteria.EQUAL)).getRow("JobSheetTemplate");
		// An unknown template id, such as one whose template was deleted, yields the default
		// description; this costs a second query.
		return (row == null) ? getDefaultJobSheetDescription() : (String) row.get("DESCRIPTION");
	}

	public Boolean isUserPermittedForJobSheetPrintWO(Long siteId, Long accountId, Long queueId, Long techId) throws Exception {
		Long userId = ServiceDeskUtil.getInstance().getUserId();
		// Without a signed-in user the answer is false before any role is checked.
		if (userId == null) {
			return false;
		}
		// Admins and the system user pass whatever account the request has.
		if (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin", userId) || userId.equals(ServiceDeskUtil.getInstance().getSystemUser())) {
			return true;
		}
		// Only the account matters for a technician: with accounts {5, 7}, account 7 gives true,
		// account 9 false, and a request with no account (null) true; a non-technician gets false.
		return ServiceDeskUtil.getInstance().isTechnicianCheck(userId) && (accountId == null || AccountUtil.getInstance().getUserAccounts(userId).contains(accountId));
	}

	/** The contract with its service plan and account. */
	public SelectQuery getServicePlanSQL(Long contractId) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("AccountContract"));
		// Left joins keep the contract row even when it has no plan or its account row is missing;
		// the account is matched on AccountDefinition.ORG_ID.
		query.addJoin(new Join("AccountContract", "ServicePlan", new String[]{"SERVICEPLANID"}, new String[]{"SERVICEPLANID"}, Join.LEFT_JOIN));
		query.addJoin(new Join("AccountContract", "AccountDefinition", new String[]{"ACCOUNTID"}, new String[]{"ORG_ID"}, Join.LEFT_JOIN));
		for (String table : new String[]{"AccountContract", "ServicePlan", "AccountDefinition"}) {
			query.addSelectColumn(Column.getColumn(table, "*"));
		}
		query.setCriteria(new Criteria(Column.getColumn("AccountContract", "CONTRACTID"), contractId, Criteria.EQUAL));
		return query;
	}

	/** The request's requester (AaaUser, SDUser, AaaContactInfo) and technician (SDTech, AaaTechContactInfo). */
	public SelectQueryImpl getUserSQLForJobSheet(Long woId) throws Exception {
		SelectQueryImpl query = new SelectQueryImpl(Table.getTable("WorkOrder"));
		// Each entry is base table, joined table, base column, joined column, alias. SDUser,
		// AaaUserContactInfo and AaaContactInfo are joined twice, once for the requester and once
		// for the owner in WorkOrderStates, so the aliases keep the two sets apart, and later
		// entries join on the earlier aliases.
		String[][] joins = {{"WorkOrder", "AaaUser", "REQUESTERID", "USER_ID", "AaaUser"}, {"AaaUser", "SDUser", "USER_ID", "USERID", "SDUser"},
				{"AaaUser", "AaaUserContactInfo", "USER_ID", "USER_ID", "AaaUserContactInfo"}, {"AaaUserContactInfo", "AaaContactInfo", "CONTACTINFO_ID", "CONTACTINFO_ID", "AaaContactInfo"},
				{"WorkOrder", "WorkOrderStates", "WORKORDERID", "WORKORDERID", "WorkOrderStates"}, {"WorkOrderStates", "SDUser", "OWNERID", "USERID", "SDTech"},
				{"SDTech", "AaaUserContactInfo", "USERID", "USER_ID", "AaaTechUserContactInfo"}, {"AaaTechUserContactInfo", "AaaContactInfo", "CONTACTINFO_ID", "CONTACTINFO_ID", "AaaTechContactInfo"}};
		query.addSelectColumn(Column.getColumn("WorkOrder", "*"));
		for (String[] join : joins) {
			// Left joins keep the request row when the requester, technician or contact details
			// are missing, leaving those columns empty.
			query.addJoin(new Join(join[0], join[1], new String[]{join[2]}, new String[]{join[3]}, join[4], Join.LEFT_JOIN));
			query.addSelectColumn(Column.getColumn(join[4], "*"));
		}
		query.setCriteria(new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woId, Criteria.EQUAL));
		return query;
	}

	/** The request's worklogs (ChargesTable by WorkOrderToCharge) with their technicians, types and charges. */
	public DataObject getWorkOrderChargesDO(Long woId) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("WorkOrderToCharge"));
		// The inner join drops mapping rows with no ChargesTable row; the left joins that follow
		// keep worklogs with no technician, type or WorkLogCharges row (joined on
		// REQUESTCHARGEID).
		query.addJoin(new Join("WorkOrderToCharge", "ChargesTable", new String[]{"CHARGEID"}, new String[]{"CHARGEID"}, Join.INNER_JOIN));
		query.addJoin(new Join("ChargesTable", "AaaUser", new String[]{"TECHNICIANID"}, new String[]{"USER_ID"}, Join.LEFT_JOIN));
		query.addJoin(new Join("ChargesTable", "WorkLogTypeDefinition", new String[]{"WORKLOGTYPEID"}, new String[]{"WORKLOGTYPEID"}, Join.LEFT_JOIN));
		query.addJoin(new Join("ChargesTable", "WorkLogCharges", new String[]{"CHARGEID"}, new String[]{"REQUESTCHARGEID"}, Join.LEFT_JOIN));
		for (String table : new String[]{"WorkOrderToCharge", "ChargesTable", "AaaUser", "WorkLogTypeDefinition", "WorkLogCharges"}) {
			query.addSelectColumn(Column.getColumn(table, "*"));
		}
		query.setCriteria(new Criteria(Column.getColumn("WorkOrderToCharge", "WORKORDERID"), woId, Criteria.EQUAL));
		// Unlike the two query builders above, this runs the query and returns the fetched rows.
		return DataAccess.get(query);
	}

	public boolean isJobSheetConfirmedForRequest(Long woId) throws Exception {
		// Any confirmation row for the request counts as confirmed, however many rows there are.
		return !DataAccess.get("JobSheetConfirmation", new Criteria(Column.getColumn("JobSheetConfirmation", "WORKORDERID"), woId, Criteria.EQUAL)).isEmpty();
	}
}

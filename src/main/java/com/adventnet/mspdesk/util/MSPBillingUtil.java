package com.adventnet.mspdesk.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.MSPBillingUtilStub;
import com.adventnet.servicedesk.utils.MSPWorkOrderUtil;
import com.calvodex.servicedesk.common.form.WorkLogForm;
import com.calvodex.sdpod.v3api.bean.MSPWorkOrder;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Billing of requests under account contracts (AccountContract, with the plan type of its
 * ServicePlan): a request's contract and consumed units (WorkorderToContract), whether a worklog
 * is billable (NoBillRequestCharges). Requests of an account are billed from the first one
 * after AccountDefinition.LASTWORKORDERID (none recorded: -1, nothing billed). A contract is
 * valid for an account when it is the account's, active (ISACTIVECONTRACT) and running now
 * (STARTDATE to EXPIRYDATE, epoch milliseconds); its default contract is the valid one marked
 * ISDEFAULT.
 */
public class MSPBillingUtil {

	/** The BillingStatus of a request or worklog not billed yet. */
	public static final Long NOT_BILLED = 1L;

	/** The BillingStatus of a billed request or worklog. */
	public static final Long BILLED = 2L;

	/** Whether a cost recalculation (RecalculateCostTask) runs now. */
	private volatile boolean recalculateCostScheduleRunning = false;

	private static Logger logger = Logger.getLogger(MSPBillingUtil.class.getName());
	private static MSPBillingUtil mspBillingUtil = null;

	public static synchronized MSPBillingUtil getInstance() {
		if (mspBillingUtil == null) {
			mspBillingUtil = new MSPBillingUtil();
		}
		return mspBillingUtil;
	}

	private static Row firstRow(String table, String column, Object value) throws Exception {
		return DataAccess.get(table, new Criteria(Column.getColumn(table, column), value, Criteria.EQUAL)).getRow(table);
	}

	/** A worklog's billability (NoBillRequestCharges); one without that row as ChargesTable.ISBILLABLE says. */
	public boolean isBillableWorkLog(Long chargeId) throws Exception {
		Row billability = firstRow("NoBillRequestCharges", "REQUESTCHARGEID", chargeId);
		if (billability != null) {
			return !Boolean.FALSE.equals(billability.get("ISBILLABLEWORKLOG"));
		}
		Row row = firstRow("ChargesTable", "CHARGEID", chargeId);
		return row != null && Boolean.TRUE.equals(row.get("ISBILLABLE"));
	}

	/** The contract of the request, or 0 when it has none. */
	public Long getContractId(Long woId) throws Exception {
		Row row = firstRow("WorkorderToContract", "WORKORDERID", woId);
		return (row == null || row.get("CONTRACTID") == null) ? 0L : (Long) row.get("CONTRACTID");
	}

	/** The last request of the account before billing began, or -1 when none is recorded. */
	public Long getLastAccountWorkOrderId(Long accountId) throws Exception {
		Row row = firstRow("AccountDefinition", "ORG_ID", accountId);
		return (row == null || row.get("LASTWORKORDERID") == null) ? -1L : (Long) row.get("LASTWORKORDERID");
	}

	public boolean isWorkOrderApplicableForBilling(Long woId, Long accountId) throws Exception {
		Long last = getLastAccountWorkOrderId(accountId);
		return woId != null && last != -1 && woId > last;
	}

	/** Takes back the units the request consumed of its contract: on a delete, its WorkorderToContract row goes. */
	public void removeConsumedUnitsForRequest(Long woId, MSPBillingUtilStub.ActionOnWorkOrder action) throws Exception {
		DataObject rows = DataAccess.get("WorkorderToContract", new Criteria(Column.getColumn("WorkorderToContract", "WORKORDERID"), woId, Criteria.EQUAL));
		Iterator it = rows.getRows("WorkorderToContract");
		while (it.hasNext()) {
			Row row = (Row) it.next();
			if (action == MSPBillingUtilStub.ActionOnWorkOrder.DELETE) {
				DataAccess.delete(row);
			} else {
				row.set("CONSUMEDUNITS", 0L);
				DataAccess.update(rows);
			}
		}
		logger.log(Level.INFO, "Consumed units of request {0} taken back ({1})", new Object[]{woId, action});
	}

	/** The request consumes one unit of its contract (a request without one consumes none). */
	public void addConsumedUnitsForRequest(Long woId) throws Exception {
		DataObject rows = DataAccess.get("WorkorderToContract", new Criteria(Column.getColumn("WorkorderToContract", "WORKORDERID"), woId, Criteria.EQUAL));
		Row row = rows.getRow("WorkorderToContract");
		if (row != null && row.get("CONTRACTID") != null) {
			row.set("CONSUMEDUNITS", 1L);
			DataAccess.update(rows);
		}
	}

	public boolean isValidContract(Long accountId, Long contractId) throws Exception {
		Row row = firstRow("AccountContract", "CONTRACTID", contractId);
		long now = System.currentTimeMillis();
		return row != null && row.get("ACCOUNTID") != null && row.get("ACCOUNTID").equals(accountId) && Boolean.TRUE.equals(row.get("ISACTIVECONTRACT"))
				&& (row.get("STARTDATE") == null || (Long) row.get("STARTDATE") <= now) && (row.get("EXPIRYDATE") == null || (Long) row.get("EXPIRYDATE") >= now);
	}

	/** Gives the request the default contract of its account, where it has a valid one. */
	public void addDefaultContractIdToWOBean(MSPWorkOrder woBean) throws Exception {
		Iterator rows = DataAccess.get("AccountContract", new Criteria(Column.getColumn("AccountContract", "ACCOUNTID"), woBean.getAccountID(), Criteria.EQUAL)
				.and(new Criteria(Column.getColumn("AccountContract", "ISDEFAULT"), Boolean.TRUE, Criteria.EQUAL))).getRows("AccountContract");
		while (rows.hasNext()) {
			Long contractId = (Long) ((Row) rows.next()).get("CONTRACTID");
			if (isValidContract(woBean.getAccountID(), contractId)) {
				woBean.setAccountcontractID(contractId);
				return;
			}
		}
	}

	/** The plan type of the contract's service plan ("Fixed Charge", "Charge Per Incident", ...), or null. */
	public String getPlanType(Long contractId) throws Exception {
		Row contract = (contractId == null) ? null : firstRow("AccountContract", "CONTRACTID", contractId);
		Row plan = (contract == null) ? null : firstRow("ServicePlan", "SERVICEPLANID", contract.get("SERVICEPLANID"));
		return (plan == null) ? null : (String) plan.get("PLANTYPE");
	}

	public boolean isWorkOrderBilled(Long woId) throws Exception {
		Row row = firstRow("WorkorderToContract", "WORKORDERID", woId);
		return row != null && Boolean.TRUE.equals(row.get("ISBILLED"));
	}

	// ---- worklogs under contracts: plans, billability, bill cycle, consumed hours, worklog totals ----

	/** The plan of the request's contract, or null when it has none. */
	public ServicePlanDetails getRecentServicePlanDetails(Long woId) throws Exception {
		Long contractId = getContractId(woId);
		return (contractId == 0L) ? null : getServicePlanForContract(contractId);
	}

	/** The service plan with its bill rules (SPBillRule, by SORTORDER), or null. */
	public ServicePlanDetails getServicePlan(Long planId) throws Exception {
		Row plan = (planId == null) ? null : firstRow("ServicePlan", "SERVICEPLANID", planId);
		if (plan == null) {
			return null;
		}
		ServicePlanDetails details = new ServicePlanDetails(plan);
		SelectQuery query = new SelectQueryImpl(Table.getTable("SPBillRule"));
		query.addSelectColumn(Column.getColumn("SPBillRule", "*"));
		query.setCriteria(new Criteria(Column.getColumn("SPBillRule", "SERVICEPLANID"), planId, Criteria.EQUAL));
		query.addSortColumn(new SortColumn(Column.getColumn("SPBillRule", "SORTORDER"), true));
		query.addSortColumn(new SortColumn(Column.getColumn("SPBillRule", "SPBRID"), true));
		Iterator rules = DataAccess.get(query).getRows("SPBillRule");
		while (rules.hasNext()) {
			details.addBillRule(new SPBillRuleDetails((Row) rules.next()));
		}
		return details;
	}

	public Long getServicePlanIdFromContId(Long contractId) throws Exception {
		Row contract = (contractId == null) ? null : firstRow("AccountContract", "CONTRACTID", contractId);
		return (contract == null) ? null : (Long) contract.get("SERVICEPLANID");
	}

	public ServicePlanDetails getServicePlanForContract(Long contractId) throws Exception {
		return getServicePlan(getServicePlanIdFromContId(contractId));
	}

	public boolean isRequestInContract(Long woId) throws Exception {
		return woId != null && getContractId(woId) != 0L;
	}

	/** The contract a worklog is billed under (WorklogToContract), or null. */
	public Long getContractIdFromChargeId(Long chargeId) throws Exception {
		Row row = (chargeId == null) ? null : firstRow("WorklogToContract", "CHARGEID", chargeId);
		return (row == null) ? null : (Long) row.get("CONTRACTID");
	}

	public String getContractNameFromContractId(Long contractId) throws Exception {
		Row row = firstRow("AccountContract", "CONTRACTID", contractId);
		return (row == null) ? null : (String) row.get("CONTRACTNAME");
	}

	/** Whether the worklog of the rows is billable (its NoBillRequestCharges row; none: billable). */
	public boolean isBillableWorkLog(DataObject worklog) throws Exception {
		Row row = worklog.getRow("NoBillRequestCharges");
		return row == null || !Boolean.FALSE.equals(row.get("ISBILLABLEWORKLOG"));
	}

	/** Plans billed per incident rather than by the hour. */
	public static boolean isIncidentBasedServicePlan(String planType) {
		return "Charge Per Incident".equals(planType);
	}

	/** Whether the request is billable (WorkOrder.ISBILLABLE; not set: billable). */
	public boolean isBillable(Long woId) throws Exception {
		Row row = firstRow("WorkOrder", "WORKORDERID", woId);
		return row != null && !Boolean.FALSE.equals(row.get("ISBILLABLE"));
	}

	/** Records whether a new worklog is billable. */
	public void addWorkLogBillability(Long chargeId, boolean billable) throws Exception {
		updateWorkLogBillability(chargeId, billable);
	}

	public void updateWorkLogBillability(long chargeId, boolean billable) throws Exception {
		DataObject rows = DataAccess.get("NoBillRequestCharges", new Criteria(Column.getColumn("NoBillRequestCharges", "REQUESTCHARGEID"), chargeId, Criteria.EQUAL));
		Row row = rows.getRow("NoBillRequestCharges");
		if (row == null) {
			row = new Row("NoBillRequestCharges");
			row.set("REQUESTCHARGEID", chargeId);
			rows.addRow(row);
		}
		row.set("ISBILLABLEWORKLOG", billable);
		DataAccess.update(rows);
	}

	public boolean isNonBillableRequestCharge(Long chargeId) throws Exception {
		Row row = firstRow("NoBillRequestCharges", "REQUESTCHARGEID", chargeId);
		return row != null && Boolean.FALSE.equals(row.get("ISBILLABLEWORKLOG"));
	}

	/** Whether the worklog of the request is non-billable; a worklog not of that request counts as non-billable. */
	public boolean isNonBillableRequestCharge(Long chargeId, Long woId) throws Exception {
		Row link = firstRow("WorkOrderToCharge", "CHARGEID", chargeId);
		return link == null || !link.get("WORKORDERID").equals(woId) || isNonBillableRequestCharge(chargeId);
	}

	/** Whether the request's contract is in its running period now and the request is not billed yet. */
	public Boolean checkReqInBillCycle(Long woId) throws Exception {
		Row link = firstRow("WorkorderToContract", "WORKORDERID", woId);
		return link != null && !BILLED.equals(link.get("BILLINGSTATUS")) && isRunning(firstRow("AccountContract", "CONTRACTID", link.get("CONTRACTID")), System.currentTimeMillis());
	}

	/** Whether the worklog (its start, else its creation) lies in the contract's period and is not billed yet. */
	public boolean checkWorkLogInBillCycle(Long chargeId, Long contractId) throws Exception {
		Row charge = firstRow("ChargesTable", "CHARGEID", chargeId);
		Row billing = firstRow("WorklogToContract", "CHARGEID", chargeId);
		if (charge == null || (billing != null && BILLED.equals(billing.get("BILLINGSTATUS")))) {
			return false;
		}
		Object time = (charge.get("TS_STARTTIME") != null) ? charge.get("TS_STARTTIME") : charge.get("CREATEDTIME");
		return time != null && isRunning(firstRow("AccountContract", "CONTRACTID", contractId), (Long) time);
	}

	private static boolean isRunning(Row contract, long time) {
		return contract != null && (contract.get("STARTDATE") == null || (Long) contract.get("STARTDATE") <= time)
				&& (contract.get("EXPIRYDATE") == null || (Long) contract.get("EXPIRYDATE") >= time);
	}

	/** Whether the contract bills the hours of requests that are not closed yet (AccountContract.BILLUNCLOSED). */
	public boolean billUnclosed(Long contractId) throws Exception {
		Row row = (contractId == null) ? null : firstRow("AccountContract", "CONTRACTID", contractId);
		return row != null && Boolean.TRUE.equals(row.get("BILLUNCLOSED"));
	}

	/** Whether the contract rounds worked time off to blocks (AccountContract.ROUNDOFFVALUE, milliseconds). */
	public boolean isRoundOffApplicable(Long contractId) throws Exception {
		Long block = getRoundOffBlockValue(contractId);
		return block != null && block > 0;
	}

	public Long getRoundOffBlockValue(Long contractId) throws Exception {
		Row row = (contractId == null) ? null : firstRow("AccountContract", "CONTRACTID", contractId);
		return (row == null) ? null : (Long) row.get("ROUNDOFFVALUE");
	}

	/** Books hours (milliseconds; negative takes back) against the contract: all of them, and the operational ones. */
	public void addConsumedUnits(Long contractId, Long units, Long operUnits) throws Exception {
		DataObject rows = DataAccess.get("AccountContract", new Criteria(Column.getColumn("AccountContract", "CONTRACTID"), contractId, Criteria.EQUAL));
		Row row = rows.getRow("AccountContract");
		if (row == null) {
			return;
		}
		row.set("CONSUMEDUNITS", plus(row.get("CONSUMEDUNITS"), units));
		row.set("OPERCONSUMEDUNITS", plus(row.get("OPERCONSUMEDUNITS"), operUnits));
		DataAccess.update(rows);
		logger.log(Level.INFO, "Contract {0}: {1} ms consumed ({2} operational)", new Object[]{contractId, units, operUnits});
	}

	private static Long plus(Object value, Long more) {
		return ((value == null) ? 0L : (Long) value) + ((more == null) ? 0L : more);
	}

	/** Takes back the hours the form's worklog booked on its contract, where they were booked (request closed, or contract billing unclosed requests). */
	public void removeConsumedUnits(WorkLogForm form) throws Exception {
		Long chargeId = form.getChargeid();
		Long contractId = getContractIdFromChargeId(chargeId);
		if (contractId != null && (MSPWorkOrderUtil.getInstance().isWorkOrderClosed(form.getAssociatedEntityID()) || billUnclosed(contractId))) {
			addConsumedUnits(contractId, -getConsumedUnitsForWorkLog(chargeId), -getOperConsumedUnitsForWorkLog(chargeId));
		}
	}

	/** The hours a worklog counts on its contract: its rounded billable time on a round-off contract, else its time spent. */
	public Long getConsumedUnitsForWorkLog(Long chargeId) throws Exception {
		Long contractId = getContractIdFromChargeId(chargeId);
		Row billable = firstRow("WorkLogCharges", "REQUESTCHARGEID", chargeId);
		if (contractId != null && isRoundOffApplicable(contractId) && billable != null && billable.get("TIMESPENT") != null) {
			return (Long) billable.get("TIMESPENT");
		}
		Row charge = firstRow("ChargesTable", "CHARGEID", chargeId);
		return (charge == null || charge.get("TIMESPENT") == null) ? 0L : (Long) charge.get("TIMESPENT");
	}

	/** The operational hours a worklog counts: its operational time where that is enabled. */
	public Long getOperConsumedUnitsForWorkLog(Long chargeId) throws Exception {
		Row row = firstRow("DiffRequestCharges", "REQUESTCHARGEID", chargeId);
		return (row == null || !Boolean.TRUE.equals(row.get("OPERATIONALENABLE")) || row.get("OPERATIONALHOURS") == null) ? 0L : (Long) row.get("OPERATIONALHOURS");
	}

	/** The rows of a worklog that its request's worklog totals count: ChargesTable, NoBillRequestCharges, WorkLogCharges. */
	public DataObject getWorklogDOForMeta(Long chargeId) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("ChargesTable"));
		query.addJoin(new Join("ChargesTable", "NoBillRequestCharges", new String[]{"CHARGEID"}, new String[]{"REQUESTCHARGEID"}, Join.LEFT_JOIN));
		query.addJoin(new Join("ChargesTable", "WorkLogCharges", new String[]{"CHARGEID"}, new String[]{"REQUESTCHARGEID"}, Join.LEFT_JOIN));
		for (String table : new String[]{"ChargesTable", "NoBillRequestCharges", "WorkLogCharges"}) {
			query.addSelectColumn(Column.getColumn(table, "*"));
		}
		query.setCriteria(new Criteria(Column.getColumn("ChargesTable", "CHARGEID"), chargeId, Criteria.EQUAL));
		return DataAccess.get(query);
	}

	/** Adds the worklog of the rows to the request's worklog totals (WorkOrderWorklogMeta). */
	public void addOrUpdateWorklogsMeta(DataObject worklog, Long woId) throws Exception {
		changeWorklogsMeta(woId, worklog, 1);
	}

	/** Takes the worklog of the rows out of the request's worklog totals. */
	public void removeWorklogsMeta(Long woId, DataObject worklog) throws Exception {
		changeWorklogsMeta(woId, worklog, -1);
	}

	/** count, time spent, billable time and total charge of the worklog, added (sign 1) or taken out (-1). */
	private void changeWorklogsMeta(Long woId, DataObject worklog, int sign) throws Exception {
		Row charge = (worklog == null) ? null : worklog.getRow("ChargesTable");
		if (charge == null || woId == null) {
			return;
		}
		long time = (charge.get("TIMESPENT") == null) ? 0L : (Long) charge.get("TIMESPENT");
		Row billableRow = worklog.getRow("WorkLogCharges");
		long billable = !isBillableWorkLog(worklog) ? 0L : (billableRow != null && billableRow.get("TIMESPENT") != null) ? (Long) billableRow.get("TIMESPENT") : time;
		double totalCharge = (charge.get("TOTAL_CHARGE") == null) ? 0.0 : ((Number) charge.get("TOTAL_CHARGE")).doubleValue();
		DataObject rows = DataAccess.get("WorkOrderWorklogMeta", new Criteria(Column.getColumn("WorkOrderWorklogMeta", "WORKORDERID"), woId, Criteria.EQUAL));
		Row meta = rows.getRow("WorkOrderWorklogMeta");
		if (meta == null) {
			meta = new Row("WorkOrderWorklogMeta");
			meta.set("WORKORDERID", woId);
			meta.set("WORKLOGCOUNT", 0L);
			meta.set("TIMESPENT", 0L);
			meta.set("BILLABLETIME", 0L);
			meta.set("TOTALCHARGE", 0.0);
			rows.addRow(meta);
		}
		meta.set("WORKLOGCOUNT", (Long) meta.get("WORKLOGCOUNT") + sign);
		meta.set("TIMESPENT", (Long) meta.get("TIMESPENT") + sign * time);
		meta.set("BILLABLETIME", (Long) meta.get("BILLABLETIME") + sign * billable);
		meta.set("TOTALCHARGE", ((Number) meta.get("TOTALCHARGE")).doubleValue() + sign * totalCharge);
		DataAccess.update(rows);
	}

	// ---- contracts seen through the V3 API: worklog billing, allowance, org address ----

	/** Whether the signed-in user may mark worklogs billed and paid: an SDAdmin, or a holder of the role MarkWorklogBilled. */
	public boolean canMarkWorklogBilledAndPaid() throws Exception {
		com.adventnet.servicedesk.utils.ServiceDeskUtil util = com.adventnet.servicedesk.utils.ServiceDeskUtil.getInstance();
		return util.isUserContainsRole("SDAdmin") || util.isUserContainsRole("MarkWorklogBilled");
	}

	/**
	 * Books (add) or takes back the hours of the worklog bean on its contract, where worklog hours
	 * are booked (its request closed, or the contract billing unclosed requests): its rounded
	 * billable time on a round-off contract, else its time spent.
	 */
	public void addOrRemoveWorklogConsumedUnits(com.calvodex.sdpod.v3api.bean.MSPWorklogBean worklog, boolean add) throws Exception {
		Long contractId = (worklog == null) ? null : worklog.getContractID();
		Long woId = (worklog == null) ? null : referredId(worklog.opt("request"));
		if (contractId == null || !(billUnclosed(contractId) || (woId != null && MSPWorkOrderUtil.getInstance().isWorkOrderClosed(woId)))) {
			return;
		}
		Long units = (isRoundOffApplicable(contractId) && worklog.opt("billable_time") instanceof Number) ? ((Number) worklog.get("billable_time")).longValue()
				: (worklog.opt("time_spent") instanceof Number) ? ((Number) worklog.get("time_spent")).longValue() : 0L;
		addConsumedUnits(contractId, add ? units : -units, 0L);
	}

	/** Adds the worklog bean to the request's worklog totals (WorkOrderWorklogMeta), or takes it out. */
	public void addOrRemoveWorklogMetaData(Long woId, com.calvodex.sdpod.v3api.bean.MSPWorklogBean worklog, boolean add) throws Exception {
		if (worklog == null) {
			return;
		}
		DataObject rows = new com.adventnet.persistence.WritableDataObject();
		Row charge = new Row("ChargesTable");
		charge.set("TIMESPENT", (worklog.opt("time_spent") instanceof Number) ? ((Number) worklog.get("time_spent")).longValue() : 0L);
		charge.set("TOTAL_CHARGE", (worklog.opt("total_charge") instanceof Number) ? ((Number) worklog.get("total_charge")).doubleValue() : 0.0);
		rows.addRow(charge);
		Row billability = new Row("NoBillRequestCharges");
		billability.set("ISBILLABLEWORKLOG", !Boolean.FALSE.equals(worklog.isBillable()));
		rows.addRow(billability);
		if (worklog.opt("billable_time") instanceof Number) {
			Row billable = new Row("WorkLogCharges");
			billable.set("TIMESPENT", ((Number) worklog.get("billable_time")).longValue());
			rows.addRow(billable);
		}
		changeWorklogsMeta(woId, rows, add ? 1 : -1);
	}

	private static Long referredId(Object value) {
		Object id = (value instanceof org.json.JSONObject) ? ((org.json.JSONObject) value).opt("id") : value;
		return (id == null || org.json.JSONObject.NULL.equals(id)) ? null : Long.valueOf(id.toString());
	}

	/** The account's valid contract (active, running now) of the name, or null. */
	public Long getActiveContractId(Long accountId, String contractName) throws Exception {
		Iterator rows = DataAccess.get("AccountContract", new Criteria(Column.getColumn("AccountContract", "ACCOUNTID"), accountId, Criteria.EQUAL)
				.and(new Criteria(Column.getColumn("AccountContract", "CONTRACTNAME"), contractName, Criteria.EQUAL))).getRows("AccountContract");
		while (rows.hasNext()) {
			Long contractId = (Long) ((Row) rows.next()).get("CONTRACTID");
			if (isValidContract(accountId, contractId)) {
				return contractId;
			}
		}
		return null;
	}

	/** The units the contract consumed so far (AccountContract.CONSUMEDUNITS). */
	public Long getConsumedUnits(Long contractId) throws Exception {
		Row row = firstRow("AccountContract", "CONTRACTID", contractId);
		return (row == null || row.get("CONSUMEDUNITS") == null) ? 0L : ((Number) row.get("CONSUMEDUNITS")).longValue();
	}

	/** What is left of the plan's allowance (ServicePlan.ALLOWEDUNITS) and the contract's top-ups (AccountContract.TOPUPUNITS) after its consumed units; 0 or less when used up. */
	public Long getRemainingAllowance(Long contractId, Long servicePlanId) throws Exception {
		Row plan = firstRow("ServicePlan", "SERVICEPLANID", servicePlanId);
		Row contract = firstRow("AccountContract", "CONTRACTID", contractId);
		long allowed = (plan == null || plan.get("ALLOWEDUNITS") == null) ? 0L : (Long) plan.get("ALLOWEDUNITS");
		allowed += (contract == null || contract.get("TOPUPUNITS") == null) ? 0L : ((Number) contract.get("TOPUPUNITS")).longValue();
		return allowed - ((Number) getConsumedUnits(contractId)).longValue();
	}

	/** The address of an organization (the address columns of its details: DOOR_NO, STREET, LANDMARK, CITY, STATE, POSTALCODE, COUNTRY), the lines joined by the separator. */
	public String getOrgAddress(java.util.Hashtable orgDetails, String separator) {
		StringBuilder address = new StringBuilder();
		for (String key : new String[]{"DOOR_NO", "STREET", "LANDMARK", "CITY", "STATE", "POSTALCODE", "COUNTRY"}) {
			Object line = (orgDetails == null) ? null : orgDetails.get(key);
			if (line != null && !line.toString().isEmpty()) {
				address.append((address.length() == 0) ? "" : separator).append(line);
			}
		}
		return address.toString();
	}

	/** The account's default contract (AccountContract.ISDEFAULT), or null. */
	public Long getDefaultContId(Long accountId) throws Exception {
		Row row = DataAccess.get("AccountContract", new Criteria(Column.getColumn("AccountContract", "ACCOUNTID"), accountId, Criteria.EQUAL)
				.and(new Criteria(Column.getColumn("AccountContract", "ISDEFAULT"), Boolean.TRUE, Criteria.EQUAL))).getRow("AccountContract");
		return (row == null) ? null : (Long) row.get("CONTRACTID");
	}

	/** Whether the account's default contract is active. */
	public boolean hasActiveDefaultContract(Long accountId) throws Exception {
		Long contractId = getDefaultContId(accountId);
		return contractId != null && Boolean.TRUE.equals(firstRow("AccountContract", "CONTRACTID", contractId).get("ISACTIVECONTRACT"));
	}

	/** Contract id to name of the active account contracts (AccountContract ISACTIVECONTRACT). */
	public java.util.Map getActiveContractNamesHash() throws Exception {
		java.util.Map<Long, String> contracts = new java.util.LinkedHashMap<Long, String>();
		Iterator rows = DataAccess.get("AccountContract", new Criteria(Column.getColumn("AccountContract", "ISACTIVECONTRACT"), Boolean.TRUE, Criteria.EQUAL)).getRows("AccountContract");
		while (rows.hasNext()) {
			Row row = (Row) rows.next();
			contracts.put((Long) row.get("CONTRACTID"), (String) row.get("CONTRACTNAME"));
		}
		return contracts;
	}

	// ---- the MSP servlet API's billing of a request: contract status, marking billable, associating a contract ----

	/**
	 * The contract's status: NOCONTRACT (none), INACTIVE (switched off), FUTURECONTRACT (not
	 * started), EXPIRED, or ACTIVE.
	 */
	public String getContractStatus(Long contractId) throws Exception {
		Row row = (contractId == null) ? null : firstRow("AccountContract", "CONTRACTID", contractId);
		long now = System.currentTimeMillis();
		if (row == null) {
			return "NOCONTRACT";
		} else if (!Boolean.TRUE.equals(row.get("ISACTIVECONTRACT"))) {
			return "INACTIVE";
		} else if (row.get("STARTDATE") != null && (Long) row.get("STARTDATE") > now) {
			return "FUTURECONTRACT";
		} else if (row.get("EXPIRYDATE") != null && (Long) row.get("EXPIRYDATE") < now) {
			return "EXPIRED";
		}
		return "ACTIVE";
	}

	/**
	 * Why a request under a contract is not billed: 0 it is (or has no contract), 2 the contract
	 * is not active, 4 the plan blocks requests once its allowance (ALLOWEDUNITS) is used up.
	 */
	public int getWOContractStatus(Long woId) throws Exception {
		Long contractId = getContractId(woId);
		if (contractId == 0L) {
			return 0;
		}
		if (!"ACTIVE".equals(getContractStatus(contractId))) {
			return 2;
		}
		ServicePlanDetails plan = getServicePlanForContract(contractId);
		Row contract = firstRow("AccountContract", "CONTRACTID", contractId);
		Row planRow = (plan == null) ? null : firstRow("ServicePlan", "SERVICEPLANID", plan.getServicePlanId());
		if (plan != null && plan.getBlockRequest() && planRow.get("ALLOWEDUNITS") != null && contract.get("CONSUMEDUNITS") != null
				&& (Long) contract.get("CONSUMEDUNITS") >= (Long) planRow.get("ALLOWEDUNITS")) {
			return 4;
		}
		return 0;
	}

	/** The request's billing status (WorkorderToContract.BILLINGSTATUS; BILLED once billed), or null. */
	public Object getWorkOrderBillingStatus(Long woId) throws Exception {
		Row row = firstRow("WorkorderToContract", "WORKORDERID", woId);
		return (row == null) ? null : row.get("BILLINGSTATUS");
	}

	/** Contract id to name of the account's contracts valid now. */
	public java.util.HashMap<Long, String> getActiveContractsForAccount(Long accountId) throws Exception {
		java.util.HashMap<Long, String> contracts = new java.util.HashMap<Long, String>();
		Iterator rows = DataAccess.get("AccountContract", new Criteria(Column.getColumn("AccountContract", "ACCOUNTID"), accountId, Criteria.EQUAL)).getRows("AccountContract");
		while (rows.hasNext()) {
			Row row = (Row) rows.next();
			if (isValidContract(accountId, (Long) row.get("CONTRACTID"))) {
				contracts.put((Long) row.get("CONTRACTID"), (String) row.get("CONTRACTNAME"));
			}
		}
		return contracts;
	}

	/** A request not yet billed, of an account with a contract valid now, may get a contract. */
	public boolean canAssociateBillingContract(Long woId) throws Exception {
		Long accountId = com.adventnet.mspdesk.util.MSPDeskUtil.getInstance().getWOAccountId(woId);
		return accountId != null && !BILLED.equals(getWorkOrderBillingStatus(woId)) && !getActiveContractsForAccount(accountId).isEmpty();
	}

	/** Service plan id to plan type. */
	public java.util.Hashtable getServicePlanTypes() throws Exception {
		java.util.Hashtable types = new java.util.Hashtable();
		Iterator rows = DataAccess.get("ServicePlan", (Criteria) null).getRows("ServicePlan");
		while (rows.hasNext()) {
			Row row = (Row) rows.next();
			if (row.get("PLANTYPE") != null) {
				types.put(row.get("SERVICEPLANID"), row.get("PLANTYPE"));
			}
		}
		return types;
	}

	/** Whether the signed-in user may see the total cost of worklogs under a contract: an SDAdmin, or a holder of the role ViewTotalCost. */
	public boolean isAllowedToViewTotalCost() throws Exception {
		return com.adventnet.servicedesk.utils.ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") || com.adventnet.servicedesk.utils.ServiceDeskUtil.getInstance().isUserContainsRole("ViewTotalCost");
	}

	/** Whether worked hours are split by the request's SLA hours: GlobalConfig (Billing, DiffHoursSLABased). */
	public boolean showDiffHoursSLABased() throws Exception {
		return com.adventnet.mspdesk.util.MSPDeskUtil.getInstance().getGlobalconfigBooleanValue("Billing", "DiffHoursSLABased");
	}

	/** The worklogs (ChargesTable with WorkOrderToCharge) of the request; with billableOnly, the billable ones. */
	public SelectQueryImpl getQueryForWorkLogsOfWorkOrder(Long woId, boolean billableOnly) throws Exception {
		SelectQueryImpl query = new SelectQueryImpl(Table.getTable("ChargesTable"));
		query.addJoin(new Join("ChargesTable", "WorkOrderToCharge", new String[]{"CHARGEID"}, new String[]{"CHARGEID"}, Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn("ChargesTable", "*"));
		Criteria criteria = new Criteria(Column.getColumn("WorkOrderToCharge", "WORKORDERID"), woId, Criteria.EQUAL);
		if (billableOnly) {
			criteria = criteria.and(new Criteria(Column.getColumn("ChargesTable", "ISBILLABLE"), Boolean.TRUE, Criteria.EQUAL));
		}
		query.setCriteria(criteria);
		return query;
	}

	public void billRequest(com.adventnet.mspdesk.workorder.form.MarkRequestForBillingForm form, Long userId) throws Exception {
		markRequestBillable(form, true, userId);
	}

	public void unbillRequest(com.adventnet.mspdesk.workorder.form.MarkRequestForBillingForm form, Long userId) throws Exception {
		markRequestBillable(form, false, userId);
	}

	/** Sets WorkOrder.ISBILLABLE; with allWorklogs "on", each worklog of the request gets the same billability. */
	private void markRequestBillable(com.adventnet.mspdesk.workorder.form.MarkRequestForBillingForm form, boolean billable, Long userId) throws Exception {
		Long woId = Long.valueOf(form.getWorkOrderID());
		com.adventnet.ds.query.UpdateQuery query = new com.adventnet.ds.query.UpdateQueryImpl("WorkOrder");
		query.setCriteria(new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woId, Criteria.EQUAL));
		query.setUpdateColumn("ISBILLABLE", billable);
		DataAccess.update(query);
		if ("on".equals(form.getAllWorklogs())) {
			Iterator rows = DataAccess.get(getQueryForWorkLogsOfWorkOrder(woId, false)).getRows("ChargesTable");
			while (rows.hasNext()) {
				updateWorkLogBillability((Long) ((Row) rows.next()).get("CHARGEID"), billable);
			}
		}
		logger.log(Level.INFO, "Request {0} marked {1} by {2}: {3}", new Object[]{woId, form.getOperation(), userId, form.getDesc()});
	}

	/**
	 * Puts the request under the form's contract (WorkorderToContract); "on" for convertWorklogs
	 * moves the worklogs of the rows to it (WorklogToContract), for nonBillable makes them
	 * non-billable, and for markRequestAsNonBillable makes the request non-billable.
	 */
	public void associateContract(Long woId, com.adventnet.servicedesk.setup.form.AssociateContractForm form, DataObject worklogs) throws Exception {
		Long contractId = Long.valueOf(String.valueOf(form.getContractId()));
		DataObject rows = DataAccess.get("WorkorderToContract", new Criteria(Column.getColumn("WorkorderToContract", "WORKORDERID"), woId, Criteria.EQUAL));
		Row row = rows.getRow("WorkorderToContract");
		if (row == null) {
			row = new Row("WorkorderToContract");
			row.set("WORKORDERID", woId);
			row.set("CONTRACTID", contractId);
			rows.addRow(row);
			DataAccess.add(rows);
		} else {
			row.set("CONTRACTID", contractId);
			rows.updateRow(row);
			DataAccess.update(rows);
		}
		Iterator charges = worklogs.getRows("ChargesTable");
		while (charges.hasNext()) {
			Long chargeId = (Long) ((Row) charges.next()).get("CHARGEID");
			if ("on".equals(form.getConvertWorklogs())) {
				DataAccess.delete("WorklogToContract", new Criteria(Column.getColumn("WorklogToContract", "CHARGEID"), chargeId, Criteria.EQUAL));
				DataObject link = DataAccess.constructDataObject();
				Row linkRow = new Row("WorklogToContract");
				linkRow.set("CHARGEID", chargeId);
				linkRow.set("CONTRACTID", contractId);
				link.addRow(linkRow);
				DataAccess.add(link);
			}
			if ("on".equals(form.getNonBillable())) {
				updateWorkLogBillability(chargeId, false);
			}
		}
		if ("on".equals(form.getMarkRequestAsNonBillable())) {
			com.adventnet.ds.query.UpdateQuery query = new com.adventnet.ds.query.UpdateQueryImpl("WorkOrder");
			query.setCriteria(new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woId, Criteria.EQUAL));
			query.setUpdateColumn("ISBILLABLE", false);
			DataAccess.update(query);
		}
	}

	/** As associateContract; a request that is not new keeps the association in its history (RequestHistory "Contract Associated", the contract's name). */
	public void associateContract(Long woId, com.adventnet.servicedesk.setup.form.AssociateContractForm form, DataObject worklogs, boolean isNew) throws Exception {
		associateContract(woId, form, worklogs);
		if (!isNew) {
			DataObject history = DataAccess.constructDataObject();
			Row row = com.adventnet.servicedesk.utils.WorkOrderUtil.getInstance().createHistoryRow(woId, com.adventnet.servicedesk.utils.ServiceDeskUtil.getInstance().getUserId(), "Contract Associated");
			row.set("DESCRIPTION", getContractNameFromContractId(Long.valueOf(String.valueOf(form.getContractId()))));
			history.addRow(row);
			DataAccess.add(history);
		}
	}

	/** Whether a request's billing contract may be changed in the request: unless GlobalConfig AssociateContract/AllowChangeInRequest is "false". */
	public boolean allowBillingContractChangeInRequest() throws Exception {
		return !"false".equals(com.adventnet.servicedesk.utils.GlobalConfigUtil.getInstance().getGlobalConfigValue("AllowChangeInRequest", "AssociateContract"));
	}

	/** The account's contracts valid now (AccountContract rows). */
	public DataObject getActiveContractDO(Long accountId) throws Exception {
		return DataAccess.get("AccountContract", new Criteria(Column.getColumn("AccountContract", "CONTRACTID"), getActiveContractsForAccount(accountId).keySet().toArray(), Criteria.IN));
	}

	/** Adds the tax type (TaxType: TAXNAME unique, TAXRATE) and answers its id; a DataAccessException when the name is taken. */
	public long saveTaxType(String taxName, Double taxRate) throws Exception {
		DataObject tax = DataAccess.constructDataObject();
		Row row = new Row("TaxType");
		row.set("TAXNAME", taxName);
		row.set("TAXRATE", taxRate);
		tax.addRow(row);
		DataAccess.add(tax);
		return ((Number) row.get("TAXID")).longValue();
	}

	/** The service plans: name to id. */
	public java.util.Hashtable<String, Long> getServicePlanNames() throws Exception {
		java.util.Hashtable<String, Long> plans = new java.util.Hashtable<String, Long>();
		Iterator rows = DataAccess.get("ServicePlan", (Criteria) null).getRows("ServicePlan");
		while (rows.hasNext()) {
			Row row = (Row) rows.next();
			plans.put((String) row.get("SERVICEPLANNAME"), (Long) row.get("SERVICEPLANID"));
		}
		return plans;
	}

	/** The service plan's columns (ServicePlan) as JSON, with its bill rules (BILL_RULES: their names); ERRORMSG when there is no such plan. */
	public org.json.JSONObject getServicePlanDetailsAsJson(Long planId) throws Exception {
		Row plan = firstRow("ServicePlan", "SERVICEPLANID", planId);
		if (plan == null) {
			return new org.json.JSONObject().put("ERRORMSG", "No service plan " + planId);
		}
		org.json.JSONObject details = new org.json.JSONObject();
		for (Object column : plan.getColumns()) {
			details.put((String) column, (plan.get((String) column) == null) ? org.json.JSONObject.NULL : plan.get((String) column));
		}
		org.json.JSONArray rules = new org.json.JSONArray();
		for (Object rule : getServicePlan(planId).getSPBillRuleDetailsMap().values()) {
			rules.put(((SPBillRuleDetails) rule).getName());
		}
		return details.put("BILL_RULES", rules);
	}

	/** The account of the contract (AccountContract.ACCOUNTID), or null. */
	public Long getAccountForContract(Long contractId) throws Exception {
		Row row = firstRow("AccountContract", "CONTRACTID", contractId);
		return (row == null) ? null : (Long) row.get("ACCOUNTID");
	}

	// ---- bills of a contract: the requests and worklogs a bill covers, its settings, recalculation ----

	public Long getAccountIdFromContId(Long contractId) throws Exception {
		return getAccountForContract(contractId);
	}

	/** The units the contract allows per bill cycle: its own ALLOWANCE where it overrides its plan's costs (OVERRIDESPCOST), else its plan's (ServicePlan.ALLOWEDUNITS: requests, or milliseconds for hourly plans). */
	public Long getFixedAllowance(Long contractId) throws Exception {
		Row contract = firstRow("AccountContract", "CONTRACTID", contractId);
		if (contract != null && Boolean.TRUE.equals(contract.get("OVERRIDESPCOST")) && contract.get("ALLOWANCE") != null) {
			return (Long) contract.get("ALLOWANCE");
		}
		Row plan = firstRow("ServicePlan", "SERVICEPLANID", getServicePlanIdFromContId(contractId));
		return (plan == null || plan.get("ALLOWEDUNITS") == null) ? 0L : (Long) plan.get("ALLOWEDUNITS");
	}

	/** The plan's allowance; withCycleUnits adds the units carried forward and topped up in the contract's bill cycle (BillCycle). */
	public Long getFixedAllowance(Long contractId, boolean withCycleUnits) throws Exception {
		Long allowance = getFixedAllowance(contractId);
		Row cycle = withCycleUnits ? firstRow("BillCycle", "CONTRACTID", contractId) : null;
		return (cycle == null) ? allowance : allowance + plus(cycle.get("CARRYFORWARDUNITS"), (Long) cycle.get("TOPUPUNITS"));
	}

	/** The date format of the contract's bill (GlobalConfig ContractBill/DateFormat, else yyyy-MM-dd). */
	public String getReportDateFormat(Long contractId) throws Exception {
		String format = com.adventnet.servicedesk.utils.GlobalConfigUtil.getInstance().getGlobalConfigValue("DateFormat", "ContractBill");
		return (format == null) ? "yyyy-MM-dd" : format;
	}

	/** The date and time format of the contract's bill (GlobalConfig ContractBill/TimeFormat, else yyyy-MM-dd HH:mm). */
	public String getReportTimeFormat(Long contractId) throws Exception {
		String format = com.adventnet.servicedesk.utils.GlobalConfigUtil.getInstance().getGlobalConfigValue("TimeFormat", "ContractBill");
		return (format == null) ? "yyyy-MM-dd HH:mm" : format;
	}

	/** The fixed charge of each bill of the contract (AccountContract.BASECHARGE; none: 0). */
	public Double getBillingContractBaseCharge(Long contractId) throws Exception {
		Row row = firstRow("AccountContract", "CONTRACTID", contractId);
		return (row == null || row.get("BASECHARGE") == null) ? 0.0 : ((Number) row.get("BASECHARGE")).doubleValue();
	}

	/** The days after a bill's period within which it is to be paid (AccountContract.PAYBEFORE), or null. */
	public Long getPayBeforeDays(Long contractId) throws Exception {
		Row row = firstRow("AccountContract", "CONTRACTID", contractId);
		return (row == null || row.get("PAYBEFORE") == null) ? null : ((Number) row.get("PAYBEFORE")).longValue();
	}

	/** The id of a way worklogs are billed (WorklogBillingStatus.BILLEDTHROUGH): 1 Contract, 2 Manual; null for another name. */
	public Object getworklogBillingMode(String mode) {
		return "Contract".equals(mode) ? 1L : "Manual".equals(mode) ? 2L : null;
	}

	/**
	 * The requests of a per-incident bill: those of the account under the contract
	 * (WorkorderToContract) completed within (from, to), closed unless the contract bills unclosed
	 * requests, parents only; with considerBillingStatus those not billed yet (or billed on the
	 * bill billId). One row per request: Request Id, Subject, Completed Time, NonBillable (the
	 * request's ISBILLABLE), FixedCostPerRequest (the contract's FIXEDCOSTPERREQ), Additional Cost
	 * (of its worklogs, WorkLogCharges.ADDITIONALCOST), by request id.
	 */
	public SelectQuery getQuery(long from, long to, Long accountId, Long contractId, Long billId, boolean considerBillingStatus, Long closedStatusId) throws Exception {
		SelectQuery query = billQuery(from, to, accountId, contractId, billId, considerBillingStatus, closedStatusId, "WorkorderToContract");
		query.addSelectColumn(Column.getColumn("WorkOrder", "ISBILLABLE", "NonBillable"));
		query.addSelectColumn(Column.getColumn("AccountContract", "FIXEDCOSTPERREQ", "FixedCostPerRequest"));
		groupBy(query, Column.getColumn("WorkOrder", "ISBILLABLE"), Column.getColumn("AccountContract", "FIXEDCOSTPERREQ"));
		return query;
	}

	/**
	 * The requests of an hourly bill: as getQuery, but the requests whose worklogs are under the
	 * contract (WorklogToContract, WorklogBillingStatus), their worklogs summed: Acutal Time Spent
	 * (ChargesTable.TIMESPENT), Billable Time Spent Cost (WorkLogCharges.WORKLOGCOST), Additional
	 * Cost, and per kind of hour (Operational, NonOperational, Weekend, Holiday) its Units, Cost
	 * and Enable (DiffRequestCharges).
	 */
	public SelectQuery getReportQuery(long from, long to, Long accountId, Long contractId, Long billId, boolean considerBillingStatus, Long closedStatusId) throws Exception {
		SelectQuery query = billQuery(from, to, accountId, contractId, billId, considerBillingStatus, closedStatusId, "WorklogToContract");
		query.addJoin(new Join("WorkOrderToCharge", "DiffRequestCharges", new String[]{"CHARGEID"}, new String[]{"REQUESTCHARGEID"}, Join.LEFT_JOIN));
		query.addSelectColumn(Column.getColumn("ChargesTable", "TIMESPENT", "Acutal Time Spent").summation());
		query.addSelectColumn(Column.getColumn("WorkLogCharges", "WORKLOGCOST", "Billable Time Spent Cost").summation());
		String[][] kinds = {{"OperationalHour", "OPERATIONAL"}, {"NonOperationalHour", "NONOPERATIONAL"}, {"WeekendHour", "WEEKEND"}, {"HolidayHour", "HOLIDAY"}};
		java.util.List<Column> enables = new java.util.ArrayList<Column>();
		for (String[] kind : kinds) {
			query.addSelectColumn(Column.getColumn("DiffRequestCharges", kind[1] + "HOURS", kind[0] + " Units").summation());
			query.addSelectColumn(Column.getColumn("DiffRequestCharges", kind[1] + "HOURCOST", kind[0] + " Cost").summation());
			query.addSelectColumn(Column.getColumn("DiffRequestCharges", kind[1] + "ENABLE", kind[0] + " Enable"));
			enables.add(Column.getColumn("DiffRequestCharges", kind[1] + "ENABLE"));
		}
		groupBy(query, enables.toArray(new Column[0]));
		return query;
	}

	/** The rows of a bill's requests; link is the table that puts a request (WorkorderToContract) or its worklogs (WorklogToContract) under the contract. */
	private SelectQuery billQuery(long from, long to, Long accountId, Long contractId, Long billId, boolean considerBillingStatus, Long closedStatusId, String link) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("WorkOrder"));
		query.addJoin(new Join("WorkOrder", "WorkOrderAccountMapping", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, Join.INNER_JOIN));
		query.addJoin(new Join("WorkOrder", "WorkOrderStates", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, Join.LEFT_JOIN));
		query.addJoin(new Join("WorkOrder", "WorkOrderToCharge", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, "WorklogToContract".equals(link) ? Join.INNER_JOIN : Join.LEFT_JOIN));
		query.addJoin(new Join("WorkOrderToCharge", "ChargesTable", new String[]{"CHARGEID"}, new String[]{"CHARGEID"}, Join.LEFT_JOIN));
		query.addJoin(new Join("WorkOrderToCharge", "WorkLogCharges", new String[]{"CHARGEID"}, new String[]{"REQUESTCHARGEID"}, Join.LEFT_JOIN));
		Column billingStatus;
		Column bill;
		if ("WorklogToContract".equals(link)) {
			query.addJoin(new Join("WorkOrderToCharge", "WorklogToContract", new String[]{"CHARGEID"}, new String[]{"CHARGEID"}, Join.INNER_JOIN));
			query.addJoin(new Join("WorkOrderToCharge", "WorklogBillingStatus", new String[]{"CHARGEID"}, new String[]{"CHARGEID"}, Join.LEFT_JOIN));
			billingStatus = Column.getColumn("WorklogBillingStatus", "BILLINGSTATUS");
			bill = Column.getColumn("WorklogBillingStatus", "BILLID");
		} else {
			query.addJoin(new Join("WorkOrder", "WorkorderToContract", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, Join.INNER_JOIN));
			billingStatus = Column.getColumn("WorkorderToContract", "BILLINGSTATUS");
			bill = Column.getColumn("WorkorderToContract", "BILLID");
		}
		query.addJoin(new Join(link, "AccountContract", new String[]{"CONTRACTID"}, new String[]{"CONTRACTID"}, Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID", "Request Id"));
		query.addSelectColumn(Column.getColumn("WorkOrder", "TITLE", "Subject"));
		query.addSelectColumn(Column.getColumn("WorkOrder", "COMPLETEDTIME", "Completed Time"));
		query.addSelectColumn(Column.getColumn("WorkLogCharges", "ADDITIONALCOST", "Additional Cost").summation());
		Criteria criteria = new Criteria(Column.getColumn(link, "CONTRACTID"), contractId, Criteria.EQUAL)
				.and(new Criteria(Column.getColumn("WorkOrderAccountMapping", "ACCOUNTID"), accountId, Criteria.EQUAL))
				.and(new Criteria(Column.getColumn("WorkOrder", "ISPARENT"), Boolean.TRUE, Criteria.EQUAL))
				.and(new Criteria(Column.getColumn("WorkOrder", "COMPLETEDTIME"), from, Criteria.GREATER_THAN))
				.and(new Criteria(Column.getColumn("WorkOrder", "COMPLETEDTIME"), to, Criteria.LESS_THAN));
		if (!billUnclosed(contractId)) {
			criteria = criteria.and(new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"), closedStatusId, Criteria.EQUAL));
		}
		if (considerBillingStatus) {
			Criteria status = new Criteria(billingStatus, NOT_BILLED, Criteria.EQUAL).or(new Criteria(billingStatus, null, Criteria.EQUAL));
			if (billId != null) {
				status = status.or(new Criteria(billingStatus, BILLED, Criteria.EQUAL).and(new Criteria(bill, billId, Criteria.EQUAL)));
			}
			criteria = criteria.and(status);
		}
		query.setCriteria(criteria);
		query.addSortColumn(new SortColumn(Column.getColumn("WorkOrder", "WORKORDERID"), true));
		return query;
	}

	/** Groups the query by the request and the given columns. */
	private static void groupBy(SelectQuery query, Column... more) {
		java.util.List<Column> columns = new java.util.ArrayList<Column>(java.util.Arrays.asList(Column.getColumn("WorkOrder", "WORKORDERID"),
				Column.getColumn("WorkOrder", "TITLE"), Column.getColumn("WorkOrder", "COMPLETEDTIME")));
		columns.addAll(java.util.Arrays.asList(more));
		query.setGroupByClause(new com.adventnet.ds.query.GroupByClause(columns, null));
	}

	public void setIsRecalculateCostScheduleRunning(boolean running) {
		recalculateCostScheduleRunning = running;
	}

	/**
	 * Counts the hours an hourly contract consumed anew: the consumed units of each of its worklogs
	 * not billed yet (getConsumedUnitsForWorkLog) whose request is closed or whose contract bills
	 * unclosed requests, into AccountContract and its BillCycle (CONSUMEDUNITS, operational ones apart).
	 */
	public void recalculateCostForHourlyContract(Long contractId) throws Exception {
		long consumed = 0L;
		long operational = 0L;
		boolean unclosed = billUnclosed(contractId);
		SelectQuery query = new SelectQueryImpl(Table.getTable("WorklogToContract"));
		query.addJoin(new Join("WorklogToContract", "WorkOrderToCharge", new String[]{"CHARGEID"}, new String[]{"CHARGEID"}, Join.INNER_JOIN));
		query.addJoin(new Join("WorklogToContract", "WorklogBillingStatus", new String[]{"CHARGEID"}, new String[]{"CHARGEID"}, Join.LEFT_JOIN));
		query.addSelectColumn(Column.getColumn("WorkOrderToCharge", "*"));
		query.setCriteria(new Criteria(Column.getColumn("WorklogToContract", "CONTRACTID"), contractId, Criteria.EQUAL)
				.and(new Criteria(Column.getColumn("WorklogBillingStatus", "BILLINGSTATUS"), BILLED, Criteria.NOT_EQUAL)
						.or(new Criteria(Column.getColumn("WorklogBillingStatus", "BILLINGSTATUS"), null, Criteria.EQUAL))));
		Iterator rows = DataAccess.get(query).getRows("WorkOrderToCharge");
		while (rows.hasNext()) {
			Row row = (Row) rows.next();
			if (unclosed || MSPWorkOrderUtil.getInstance().isWorkOrderClosed((Long) row.get("WORKORDERID"))) {
				consumed += getConsumedUnitsForWorkLog((Long) row.get("CHARGEID"));
				operational += getOperConsumedUnitsForWorkLog((Long) row.get("CHARGEID"));
			}
		}
		setConsumedUnits(contractId, consumed, operational);
	}

	/** Counts the requests a per-incident contract consumed anew: its billable requests not billed yet that are closed, or any when it bills unclosed requests. */
	public void recalculateCostForIncidentContract(Long contractId) throws Exception {
		long consumed = 0L;
		boolean unclosed = billUnclosed(contractId);
		Iterator rows = DataAccess.get("WorkorderToContract", new Criteria(Column.getColumn("WorkorderToContract", "CONTRACTID"), contractId, Criteria.EQUAL)).getRows("WorkorderToContract");
		while (rows.hasNext()) {
			Row row = (Row) rows.next();
			Long woId = (Long) row.get("WORKORDERID");
			if (!BILLED.equals(row.get("BILLINGSTATUS")) && isBillable(woId) && (unclosed || MSPWorkOrderUtil.getInstance().isWorkOrderClosed(woId))) {
				consumed++;
			}
		}
		setConsumedUnits(contractId, consumed, consumed);
	}

	private void setConsumedUnits(Long contractId, long consumed, long operational) throws Exception {
		for (String[] table : new String[][]{{"AccountContract", "OPERCONSUMEDUNITS"}, {"BillCycle", "OPERATIONALCONSUMEDUNITS"}}) {
			com.adventnet.ds.query.UpdateQuery query = new com.adventnet.ds.query.UpdateQueryImpl(table[0]);
			query.setCriteria(new Criteria(Column.getColumn(table[0], "CONTRACTID"), contractId, Criteria.EQUAL));
			query.setUpdateColumn("CONSUMEDUNITS", consumed);
			query.setUpdateColumn(table[1], operational);
			DataAccess.update(query);
		}
		logger.log(Level.INFO, "Contract {0} recalculated: {1} units consumed ({2} operational)", new Object[]{contractId, consumed, operational});
	}

	// ---- 009's Struts actions: marking requests billed, contracts, bills ----

	/** Marks the request billed (WorkorderToContract.BILLINGSTATUS BILLED; its worklogs billed manually, WorklogBillingStatus) and writes its history (REQBILL). */
	public void markRequestAsBilled(Long woId) throws Exception {
		setRequestBillingStatus(woId, BILLED, "REQBILL");
	}

	/** Marks the request not billed again (BILLINGSTATUS NOT_BILLED, for it and its worklogs) and writes its history (REQNONBILL). */
	public void markRequestAsUnBilled(Long woId) throws Exception {
		setRequestBillingStatus(woId, NOT_BILLED, "REQNONBILL");
	}

	private void setRequestBillingStatus(Long woId, Long status, String operation) throws Exception {
		Long userId = com.adventnet.servicedesk.utils.ServiceDeskUtil.getInstance().getUserId();
		DataObject rows = DataAccess.get("WorkorderToContract", new Criteria(Column.getColumn("WorkorderToContract", "WORKORDERID"), woId, Criteria.EQUAL));
		Row request = rows.getRow("WorkorderToContract");
		if (request == null) {
			request = new Row("WorkorderToContract");
			request.set("WORKORDERID", woId);
			rows.addRow(request);
		}
		request.set("BILLINGSTATUS", status);
		rows.updateRow(request);
		Iterator charges = DataAccess.get("WorkOrderToCharge", new Criteria(Column.getColumn("WorkOrderToCharge", "WORKORDERID"), woId, Criteria.EQUAL)).getRows("WorkOrderToCharge");
		while (charges.hasNext()) {
			Object chargeId = ((Row) charges.next()).get("CHARGEID");
			Row worklog = DataAccess.get("WorklogBillingStatus", new Criteria(Column.getColumn("WorklogBillingStatus", "CHARGEID"), chargeId, Criteria.EQUAL)).getRow("WorklogBillingStatus");
			if (worklog == null) {
				worklog = new Row("WorklogBillingStatus");
				worklog.set("CHARGEID", chargeId);
				rows.addRow(worklog);
			} else {
				rows.addRow(worklog);
				rows.updateRow(worklog);
			}
			worklog.set("BILLINGSTATUS", status);
			worklog.set("BILLEDTHROUGH", BILLED.equals(status) ? getworklogBillingMode("Manual") : null);
			worklog.set("UPDATEDBY", userId);
		}
		rows.addRow(com.adventnet.servicedesk.utils.WorkOrderUtil.getInstance().createHistoryRow(woId, userId, operation));
		DataAccess.update(rows);
		logger.log(Level.INFO, "Request {0}: {1} by {2}", new Object[]{woId, operation, userId});
	}

	/** The account's default contract (AccountToDefaultContract rows). */
	public DataObject getDefaultContDO(Long accountId) throws Exception {
		return DataAccess.get("AccountToDefaultContract", new Criteria(Column.getColumn("AccountToDefaultContract", "ACCOUNTID"), accountId, Criteria.EQUAL));
	}

	/** Whether contracts of the plan can be topped up: top-up plans are mapped to it (TopUpPlanServicePlanMapping). */
	public boolean isRechargeableServicePlan(Long servicePlanId) throws Exception {
		return firstRow("TopUpPlanServicePlanMapping", "SERVICEPLANID", servicePlanId) != null;
	}

	/** Whether taxes apply to contracts of the plan (ServicePlan.ISTAXABLE; not set: they do). */
	public boolean isTaxableServicePlan(Long servicePlanId) throws Exception {
		Row plan = firstRow("ServicePlan", "SERVICEPLANID", servicePlanId);
		return plan != null && !Boolean.FALSE.equals(plan.get("ISTAXABLE"));
	}

	/** Whether the contract has attachments (SDeskAttachment of the module accountcontracts); without includeHidden, only those shown in the portal count. */
	public boolean contractHasAttachment(Long contractId, boolean includeHidden) throws Exception {
		Criteria criteria = contractAttachments(contractId);
		if (!includeHidden) {
			criteria = criteria.and(new Criteria(Column.getColumn("SDeskAttachment", "DISPLAYINPORTAL"), Boolean.TRUE, Criteria.EQUAL));
		}
		return !DataAccess.get("SDeskAttachment", criteria).isEmpty();
	}

	private static Criteria contractAttachments(Long contractId) {
		return new Criteria(Column.getColumn("SDeskAttachment", "MODULE"), "accountcontracts", Criteria.EQUAL)
				.and(new Criteria(Column.getColumn("SDeskAttachment", "MODULEID"), contractId, Criteria.EQUAL));
	}

	/** The renewed contract's attachments copied as new ones (not yet of any contract), added to the attachment ids and their visibility. */
	public java.util.HashMap<Long, Boolean> getNewAttachmentIdsForRenew(Long parentContractId, java.util.HashMap<Long, Boolean> attachments) throws Exception {
		Iterator rows = DataAccess.get("SDeskAttachment", contractAttachments(parentContractId)).getRows("SDeskAttachment");
		while (rows.hasNext()) {
			Row parent = (Row) rows.next();
			DataObject copy = DataAccess.constructDataObject();
			Row row = new Row("SDeskAttachment");
			for (String column : new String[]{"FILENAME", "ATTACHMENTNAME", "ATTACHMENTSIZE", "ATTACHMENTPATH", "VISIBILITY_STATUS", "DISPLAYINPORTAL"}) {
				row.set(column, parent.get(column));
			}
			copy.addRow(row);
			DataAccess.add(copy);
			attachments.put((Long) row.get("ATTACHMENTID"), Boolean.TRUE.equals(parent.get("DISPLAYINPORTAL")));
		}
		return attachments;
	}

	/** The start of the day of the date (yyyy-MM-dd), epoch milliseconds. */
	public Long getContractStartLong(String startDate) throws Exception {
		return com.adventnet.servicedesk.common.DateTime.dateInLong(startDate, "yyyy-MM-dd");
	}

	/** The account's contracts of the name whose period (STARTDATE to EXPIRYDATE) meets the one given, or null when there is none. */
	public DataObject getContractDOContainsContractName(Long accountId, String contractName, Long startDate, Long expiryDate) throws Exception {
		DataObject contracts = DataAccess.get("AccountContract", new Criteria(Column.getColumn("AccountContract", "ACCOUNTID"), accountId, Criteria.EQUAL)
				.and(new Criteria(Column.getColumn("AccountContract", "CONTRACTNAME"), contractName, Criteria.EQUAL, false))
				.and(new Criteria(Column.getColumn("AccountContract", "STARTDATE"), expiryDate, Criteria.LESS_EQUAL))
				.and(new Criteria(Column.getColumn("AccountContract", "EXPIRYDATE"), startDate, Criteria.GREATER_EQUAL)));
		return contracts.isEmpty() ? null : contracts;
	}

	/**
	 * Puts the contract's own costs (ServicePlanToBillRule of the contract; BILLRULEID null is the
	 * default rule) into the DataObject: per kind of hour with differential pricing, else the cost
	 * per hour (Charge Per Hour) or per request; with criteria-based billing (mode 1) a row for each
	 * bill rule of the form too. Rows the contract had are replaced.
	 */
	public void setFormValuesInSPToBillruleRow(com.adventnet.servicedesk.setup.form.AccountContractForm form, DataObject dataObject, String entity, Object contractId, String planType,
			boolean differentialPricing, int billingMode, Object blockRequest, boolean isNew) throws Exception {
		if (!isNew) {
			dataObject.deleteRows("ServicePlanToBillRule", null);
		}
		dataObject.addRow(billRuleRow(contractId, null, planType, differentialPricing, form.getOperationalHourCost(), form.getNonOperationalHourCost(), form.getWeekendHourCost(),
				form.getHolidayHourCost(), form.getFixedCost()));
		Long[] rules = form.getBillRule();
		if (billingMode == 1 && rules != null) {
			for (int i = 0; i < rules.length; i++) {
				double op = cost(form.getOperationalHourCostBR(), i);
				dataObject.addRow(billRuleRow(contractId, rules[i], planType, true, op, cost(form.getNonOperationalHourCostBR(), i), cost(form.getWeekendHourCostBR(), i),
						cost(form.getHolidayHourCostBR(), i), op));
			}
		}
	}

	private static double cost(Double[] costs, int i) {
		return (costs == null || i >= costs.length || costs[i] == null) ? 0.0 : costs[i];
	}

	private static Row billRuleRow(Object contractId, Long billRuleId, String planType, boolean differentialPricing, double op, double nonOp, double weekend, double holiday, double fixed) {
		Row row = new Row("ServicePlanToBillRule");
		row.set("CONTRACTID", contractId);
		row.set("BILLRULEID", billRuleId);
		if (differentialPricing) {
			row.set("OPHOURCOST", op);
			row.set("NONOPHOURCOST", nonOp);
			row.set("WEEKENDHOURCOST", weekend);
			row.set("HOLIDAYHOURCOST", holiday);
		} else if ("Charge Per Hour".equals(planType)) {
			row.set("FIXEDCOSTPERHOUR", fixed);
		} else {
			row.set("FIXEDCOSTPERREQ", fixed);
		}
		return row;
	}

	/** Whether worked time may be rounded off under the plan: plans that charge by the hour. */
	public boolean canRoundOff(ServicePlanDetails plan) {
		return plan != null && "Charge Per Hour".equals(plan.getPlanType());
	}

	/** A new bill cycle of the contract, from now, nothing consumed yet (not added anywhere). */
	public Row addBillCycleRow(Object contractId, Long accountId) throws Exception {
		Row row = new Row("BillCycle");
		row.set("CONTRACTID", contractId);
		row.set("STARTDATE", System.currentTimeMillis());
		row.set("CONSUMEDUNITS", 0L);
		row.set("OPERATIONALCONSUMEDUNITS", 0L);
		return row;
	}

	/** Records the account's last request (AccountDefinition.LASTWORKORDERID) when none is recorded, so that its requests from now on are billed. */
	public void checkLastAccountWorkorder(Long accountId) throws Exception {
		DataObject account = DataAccess.get("AccountDefinition", new Criteria(Column.getColumn("AccountDefinition", "ORG_ID"), accountId, Criteria.EQUAL));
		Row row = account.getRow("AccountDefinition");
		if (row == null || row.get("LASTWORKORDERID") != null) {
			return;
		}
		SelectQuery query = new SelectQueryImpl(Table.getTable("WorkOrderAccountMapping"));
		query.addSelectColumn(Column.getColumn("WorkOrderAccountMapping", "*"));
		query.setCriteria(new Criteria(Column.getColumn("WorkOrderAccountMapping", "ACCOUNTID"), accountId, Criteria.EQUAL));
		query.addSortColumn(new SortColumn(Column.getColumn("WorkOrderAccountMapping", "WORKORDERID"), false));
		Row last = DataAccess.get(query).getRow("WorkOrderAccountMapping");
		row.set("LASTWORKORDERID", (last == null) ? 0L : last.get("WORKORDERID"));
		account.updateRow(row);
		DataAccess.update(account);
	}

	/** Adds a history row of the entity (table <entity>History: ENTITYID, OPERATION by the signed-in user, now) to the DataObject. */
	public void addEntityHistory(String entity, Object entityId, DataObject history, String operation) throws Exception {
		Row row = new Row(entity + "History");
		row.set("ENTITYID", entityId);
		row.set("OPERATION", operation);
		row.set("OPERATIONOWNERID", com.adventnet.servicedesk.utils.ServiceDeskUtil.getInstance().getUserId());
		row.set("OPERATIONTIME", System.currentTimeMillis());
		history.addRow(row);
	}

	/** Adds to the history row of the DataObject a diff row (<entity>HistoryDiff) for each column of the entity's row that changed. */
	public void addEntityHistoryDiff(String entity, DataObject changed, DataObject history) throws Exception {
		Row row = changed.getRow(entity);
		Row historyRow = history.getRow(entity + "History");
		if (row == null || historyRow == null) {
			return;
		}
		for (Object column : row.getColumns()) {
			Object before = row.getOriginalValue((String) column);
			Object after = row.get((String) column);
			if (!java.util.Objects.equals((before == null) ? null : before.toString(), (after == null) ? null : after.toString())) {
				Row diff = new Row(entity + "HistoryDiff");
				diff.set("HISTORYID", historyRow.get("HISTORYID"));
				diff.set("COLUMNNAME", column);
				diff.set("PREV_VALUE", (before == null) ? null : before.toString());
				diff.set("CURRENT_VALUE", (after == null) ? null : after.toString());
				history.addRow(diff);
			}
		}
	}

	/** The units the contract allows: its own allowance where it overrides its plan's costs (ALLOWANCE), else its plan's (ALLOWEDUNITS), with its top-ups (TOPUPUNITS). */
	public Long getAllowance(Long contractId) throws Exception {
		Row contract = firstRow("AccountContract", "CONTRACTID", contractId);
		Long allowed = getFixedAllowance(contractId);
		if (contract == null || Long.valueOf(Long.MAX_VALUE).equals(allowed)) {
			return allowed;
		}
		return allowed + ((contract.get("TOPUPUNITS") == null) ? 0L : ((Number) contract.get("TOPUPUNITS")).longValue());
	}

	/** What is left of the contract's allowance (getAllowance) after its consumed units. */
	public Long getRemainingAllowance(Long contractId) throws Exception {
		Long allowed = getAllowance(contractId);
		return Long.valueOf(Long.MAX_VALUE).equals(allowed) ? allowed : allowed - getConsumedUnits(contractId);
	}

	/** Units as shown: Unlimited (sdp.msp.billing.unlimited) for no limit, HH:MM of milliseconds for a plan charged by the hour, else the number. */
	public String getAllowanceValue(Long contractId, Long units) throws Exception {
		if (units == null) {
			return "";
		} else if (Long.valueOf(Long.MAX_VALUE).equals(units)) {
			return new com.adventnet.servicedesk.utils.SDResourceBundle(com.adventnet.servicedesk.utils.ServiceDeskUtil.getInstance().getUserId()).getString("sdp.msp.billing.unlimited");
		} else if ("Charge Per Hour".equals(getPlanType(contractId))) {
			return (units < 0 ? "-" : "") + MSPWorkOrderUtil.getInstance().getMillisInHHMM(Math.abs(units));
		}
		return String.valueOf(units);
	}

	/** The status of the contract of the rows: FUTURECONTRACT (not started), TERMINATED (closed before its expiry), EXPIRED, INACTIVE (switched off) or ACTIVE; NOCONTRACT for none. */
	public String getContractStatus(DataObject contract) throws Exception {
		Row row = contract.containsTable("AccountContract") ? contract.getFirstRow("AccountContract") : null;
		long now = System.currentTimeMillis();
		if (row == null) {
			return "NOCONTRACT";
		}
		Long expiry = (Long) row.get("EXPIRYDATE");
		Long closed = (row.get("CLOSEDDATE") == null) ? expiry : (Long) row.get("CLOSEDDATE");
		if (row.get("STARTDATE") != null && (Long) row.get("STARTDATE") > now) {
			return "FUTURECONTRACT";
		} else if (closed != null && closed < now) {
			return (expiry != null && closed < expiry) ? "TERMINATED" : "EXPIRED";
		} else if (!Boolean.TRUE.equals(row.get("ISACTIVECONTRACT"))) {
			return "INACTIVE";
		}
		return "ACTIVE";
	}

	/** The status in the signed-in user's language (msp.contract.status.<status>). */
	public String getContractStatusI18n(String status) throws Exception {
		return new com.adventnet.servicedesk.utils.SDResourceBundle(com.adventnet.servicedesk.utils.ServiceDeskUtil.getInstance().getUserId()).getString("msp.contract.status." + status);
	}

	/** Whether the contract takes no more requests in this bill cycle: its plan blocks requests (BLOCKREQUEST) and nothing of its allowance is left. */
	public boolean isFurtherUsageBlockedForCurrentBillCycle(Long contractId) throws Exception {
		ServicePlanDetails plan = getServicePlanForContract(contractId);
		return plan != null && plan.getBlockRequest() && getRemainingAllowance(contractId) <= 0;
	}

	/** The views of the time-entry (worklog) list, the ones the worklog list filters by: name to name. */
	public java.util.TreeMap getAllTimeEntryViews() throws Exception {
		java.util.TreeMap views = new java.util.TreeMap();
		for (String view : new String[]{"All Timesheets", "Billable Timesheets", "Non-Billable Timesheets", "Billed Timesheets"}) {
			views.put(view, view);
		}
		return views;
	}

	/** Records whether the bill is paid on the worklogs it billed (WorklogBillingStatus.ISPAID of its BILLID). */
	public void updateIsPaid(Long billId, boolean paid) throws Exception {
		com.adventnet.ds.query.UpdateQuery query = new com.adventnet.ds.query.UpdateQueryImpl("WorklogBillingStatus");
		query.setCriteria(new Criteria(Column.getColumn("WorklogBillingStatus", "BILLID"), billId, Criteria.EQUAL));
		query.setUpdateColumn("ISPAID", paid);
		DataAccess.update(query);
	}

	/**
	 * Marks billed by the bill (through the contract) what it covers: the worklogs under the
	 * contract (WorklogToContract) and the requests under it (WorkorderToContract) of the account's
	 * requests completed within the bill's period.
	 */
	public void updateBillingStatus(Long startDate, Long endDate, Long contractId, Long accountId, Long billId) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("WorkOrder"));
		query.addJoin(new Join("WorkOrder", "WorkOrderAccountMapping", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
		query.setCriteria(new Criteria(Column.getColumn("WorkOrderAccountMapping", "ACCOUNTID"), accountId, Criteria.EQUAL)
				.and(new Criteria(Column.getColumn("WorkOrder", "COMPLETEDTIME"), startDate, Criteria.GREATER_EQUAL))
				.and(new Criteria(Column.getColumn("WorkOrder", "COMPLETEDTIME"), endDate, Criteria.LESS_EQUAL)));
		java.util.List<Object> requests = new java.util.ArrayList<Object>();
		Iterator rows = DataAccess.get(query).getRows("WorkOrder");
		while (rows.hasNext()) {
			requests.add(((Row) rows.next()).get("WORKORDERID"));
		}
		Long userId = com.adventnet.servicedesk.utils.ServiceDeskUtil.getInstance().getUserId();
		DataObject billed = DataAccess.get("WorkorderToContract", new Criteria(Column.getColumn("WorkorderToContract", "CONTRACTID"), contractId, Criteria.EQUAL)
				.and(new Criteria(Column.getColumn("WorkorderToContract", "WORKORDERID"), requests.toArray(), Criteria.IN)));
		billed.set("WorkorderToContract", "BILLINGSTATUS", BILLED);
		billed.set("WorkorderToContract", "BILLID", billId);
		SelectQuery worklogs = new SelectQueryImpl(Table.getTable("WorklogToContract"));
		worklogs.addJoin(new Join("WorklogToContract", "WorkOrderToCharge", new String[]{"CHARGEID"}, new String[]{"CHARGEID"}, Join.INNER_JOIN));
		worklogs.addSelectColumn(Column.getColumn("WorklogToContract", "*"));
		worklogs.setCriteria(new Criteria(Column.getColumn("WorklogToContract", "CONTRACTID"), contractId, Criteria.EQUAL)
				.and(new Criteria(Column.getColumn("WorkOrderToCharge", "WORKORDERID"), requests.toArray(), Criteria.IN)));
		Iterator charges = DataAccess.get(worklogs).getRows("WorklogToContract");
		while (charges.hasNext()) {
			Object chargeId = ((Row) charges.next()).get("CHARGEID");
			Row status = DataAccess.get("WorklogBillingStatus", new Criteria(Column.getColumn("WorklogBillingStatus", "CHARGEID"), chargeId, Criteria.EQUAL)).getRow("WorklogBillingStatus");
			if (status == null) {
				status = new Row("WorklogBillingStatus");
				status.set("CHARGEID", chargeId);
				billed.addRow(status);
			} else {
				billed.addRow(status);
				billed.updateRow(status);
			}
			status.set("BILLINGSTATUS", BILLED);
			status.set("BILLID", billId);
			status.set("BILLEDTHROUGH", getworklogBillingMode("Contract"));
			status.set("UPDATEDBY", userId);
		}
		DataAccess.update(billed);
	}

	/** Keeps the bill's invoice file as its attachment (SDeskAttachment of the module billhistory), in place of the one it had. */
	public void handleBillInvoiceAttachment(Long billId, String path) throws Exception {
		Criteria billAttachments = new Criteria(Column.getColumn("SDeskAttachment", "MODULE"), "billhistory", Criteria.EQUAL)
				.and(new Criteria(Column.getColumn("SDeskAttachment", "MODULEID"), billId, Criteria.EQUAL));
		DataAccess.delete(billAttachments);
		java.io.File file = new java.io.File(path);
		DataObject attachment = DataAccess.constructDataObject();
		Row row = new Row("SDeskAttachment");
		row.set("MODULE", "billhistory");
		row.set("MODULEID", billId);
		row.set("FILENAME", file.getName());
		row.set("ATTACHMENTNAME", file.getName());
		row.set("ATTACHMENTPATH", file.getPath());
		row.set("ATTACHMENTSIZE", file.length());
		attachment.addRow(row);
		DataAccess.add(attachment);
	}
}

package com.adventnet.mspdesk.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.MSPBillingUtilStub;
import com.calvodex.sdpod.v3api.bean.MSPWorkOrder;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Billing of requests under account contracts (AccountContract, with the plan type of its
 * ServicePlan): a request's contract and consumed units (WorkorderToContract), whether a worklog
 * is billable (ChargesTable.ISBILLABLE). Requests of an account are billed from the first one
 * after AccountDefinition.LASTWORKORDERID (none recorded: -1, nothing billed). A contract is
 * valid for an account when it is the account's, active (ISACTIVECONTRACT) and running now
 * (STARTDATE to EXPIRYDATE, epoch milliseconds); its default contract is the valid one marked
 * ISDEFAULT.
 */
public class MSPBillingUtil {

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

	public boolean isBillableWorkLog(Long chargeId) throws Exception {
		Row row = firstRow("ChargesTable", "CHARGEID", chargeId);
		return row != null && Boolean.TRUE.equals(row.get("ISBILLABLE"));
	}

	/** The contract of the request, or null. */
	public Long getContractId(Long woId) throws Exception {
		Row row = firstRow("WorkorderToContract", "WORKORDERID", woId);
		return (row == null) ? null : (Long) row.get("CONTRACTID");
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
}

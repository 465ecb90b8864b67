package com.adventnet.mspdesk.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

/** Billing by criteria: the consume criteria of a request's service plan are kept as they were when it closed (WorkOrderToCost). */
public class CriteriaBasedBillingUtil {

	private static CriteriaBasedBillingUtil criteriaBasedBillingUtil = null;

	public static synchronized CriteriaBasedBillingUtil getInstance() {
		if (criteriaBasedBillingUtil == null) {
			criteriaBasedBillingUtil = new CriteriaBasedBillingUtil();
		}
		return criteriaBasedBillingUtil;
	}

	/** Records the consume criteria (ServicePlan.CONSUMECRITERIA) of the request's contract, by the user, now. */
	public void addToWorkOrderToCostTable(Long woId, Long userId) throws Exception {
		Long contractId = MSPBillingUtil.getInstance().getContractId(woId);
		Row contract = (contractId == null) ? null : DataAccess.get("AccountContract", new Criteria(Column.getColumn("AccountContract", "CONTRACTID"), contractId, Criteria.EQUAL)).getRow("AccountContract");
		Row plan = (contract == null) ? null : DataAccess.get("ServicePlan", new Criteria(Column.getColumn("ServicePlan", "SERVICEPLANID"), contract.get("SERVICEPLANID"), Criteria.EQUAL)).getRow("ServicePlan");
		DataObject cost = DataAccess.constructDataObject();
		Row row = new Row("WorkOrderToCost");
		row.set("WORKORDERID", woId);
		row.set("CONTRACTID", contractId);
		row.set("CONSUMECRITERIA", (plan == null) ? null : plan.get("CONSUMECRITERIA"));
		row.set("CREATEDBY", userId);
		row.set("CREATEDTIME", System.currentTimeMillis());
		cost.addRow(row);
		DataAccess.add(cost);
	}
}

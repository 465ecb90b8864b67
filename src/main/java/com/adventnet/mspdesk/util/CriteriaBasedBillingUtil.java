package com.adventnet.mspdesk.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.MSPWorkOrderUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;

import org.json.JSONObject;

/**
 * Billing by criteria: the consume criteria of a request's service plan are kept as they were
 * when it closed (WorkOrderToCost); a worklog is priced by the first bill rule of its contract's
 * plan that fits it, which the request's history records.
 */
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
		Row contract = (contractId == 0L) ? null : DataAccess.get("AccountContract", new Criteria(Column.getColumn("AccountContract", "CONTRACTID"), contractId, Criteria.EQUAL)).getRow("AccountContract");
		Row plan = (contract == null) ? null : DataAccess.get("ServicePlan", new Criteria(Column.getColumn("ServicePlan", "SERVICEPLANID"), contract.get("SERVICEPLANID"), Criteria.EQUAL)).getRow("ServicePlan");
		DataObject cost = DataAccess.constructDataObject();
		Row row = new Row("WorkOrderToCost");
		row.set("WORKORDERID", woId);
		row.set("CONTRACTID", (contractId == 0L) ? null : contractId);
		row.set("CONSUMECRITERIA", (plan == null) ? null : plan.get("CONSUMECRITERIA"));
		row.set("CREATEDBY", userId);
		row.set("CREATEDTIME", System.currentTimeMillis());
		cost.addRow(row);
		DataAccess.add(cost);
	}

	/**
	 * The bill rule of the contract's plan that prices a worklog of the technician and type: the
	 * first rule (by SORTORDER) whose technician and worklog type fit (a rule naming none fits
	 * any); null when none does.
	 */
	public SPBillRuleDetails applyRulesAndGetSPBillRuleDetailsForWLTech(Long woId, Long chargeId, Long techId, Long worklogTypeId, JSONObject udfFields, Long contractId) throws Exception {
		ServicePlanDetails plan = MSPBillingUtil.getInstance().getServicePlanForContract(contractId);
		if (plan != null) {
			for (Object rule : plan.getSPBillRuleDetailsMap().values()) {
				if (((SPBillRuleDetails) rule).matches(techId, worklogTypeId)) {
					return (SPBillRuleDetails) rule;
				}
			}
		}
		return null;
	}

	/** Records in the request's history (operation op) the plan, bill rule and contract that priced the worklog. */
	public void updateBillRuleDetailsInRequestHistory(Long woId, Long chargeId, String planName, SPBillRuleDetails billRule, String operation, String contractName) throws Exception {
		DataObject history = DataAccess.constructDataObject();
		Row historyRow = WorkOrderUtil.getInstance().createHistoryRow(woId, ServiceDeskUtil.getInstance().getUserId(), operation);
		historyRow.set("DESCRIPTION", String.valueOf(chargeId));
		history.addRow(historyRow);
		MSPWorkOrderUtil.getInstance().insertHistoryDiffRow(history, historyRow.get("HISTORYID"), "Service Plan", null, planName);
		MSPWorkOrderUtil.getInstance().insertHistoryDiffRow(history, historyRow.get("HISTORYID"), "Bill Rule", null, (billRule == null) ? null : billRule.getName());
		MSPWorkOrderUtil.getInstance().insertHistoryDiffRow(history, historyRow.get("HISTORYID"), "Contract", null, contractName);
		DataAccess.add(history);
	}

	/** Whether no other bill rule (SPBillRule, not the one of billRuleId) has the name, ignoring case. */
	public boolean checkBillRuleNameAvailabilityToAddOrUpdate(String billRuleName, Long billRuleId) throws Exception {
		Criteria criteria = new Criteria(Column.getColumn("SPBillRule", "NAME"), billRuleName, Criteria.EQUAL, false);
		if (billRuleId != null) {
			criteria = criteria.and(new Criteria(Column.getColumn("SPBillRule", "SPBRID"), billRuleId, Criteria.NOT_EQUAL));
		}
		return DataAccess.get("SPBillRule", criteria).isEmpty();
	}

	/** The bill rule that prices the worklog (applyRulesAndGetSPBillRuleDetailsForWLTech) as {SPBRID, NAME, rates}; {} when none fits. */
	public JSONObject applyRulesAndGetSPBillRuleDetailsJSONForWLTech(Long woId, Long chargeId, Long techId, Long worklogTypeId, JSONObject udfFields, Long contractId) throws Exception {
		SPBillRuleDetails rule = applyRulesAndGetSPBillRuleDetailsForWLTech(woId, chargeId, techId, worklogTypeId, udfFields, contractId);
		JSONObject json = new JSONObject();
		if (rule != null) {
			CostDetails cost = rule.getCostDetails();
			json.put("SPBRID", rule.getSpBrId()).put("NAME", rule.getName()).put("OPERATIONALHOURCOST", cost.getOperationalHourCost())
					.put("NONOPERATIONALHOURCOST", cost.getNonOperationalHourCost()).put("WEEKENDHOURCOST", cost.getWeekendHourCost()).put("HOLIDAYHOURCOST", cost.getHolidayHourCost());
		}
		return json;
	}

	/** The bill rules of the service plans with their costs: {spbrid: {NAME, SERVICEPLANID, OPERATIONALHOURCOST, NONOPERATIONALHOURCOST, WEEKENDHOURCOST, HOLIDAYHOURCOST, FIXEDCOSTPERHOUR}}. */
	public static Object getBillRuleAndCostJSONObject() throws Exception {
		JSONObject rules = new JSONObject();
		java.util.Iterator rows = DataAccess.get("SPBillRule", (Criteria) null).getRows("SPBillRule");
		while (rows.hasNext()) {
			Row row = (Row) rows.next();
			JSONObject rule = new JSONObject();
			for (String column : new String[]{"NAME", "SERVICEPLANID", "OPERATIONALHOURCOST", "NONOPERATIONALHOURCOST", "WEEKENDHOURCOST", "HOLIDAYHOURCOST", "FIXEDCOSTPERHOUR"}) {
				rule.put(column, (row.get(column) == null) ? JSONObject.NULL : row.get(column));
			}
			rules.put(String.valueOf(row.get("SPBRID")), rule);
		}
		return rules;
	}

	/** The costs of each bill rule that the entity's record (a contract) sets itself (ServicePlanToBillRule with a BILLRULEID): {billruleid: {OPHOURCOST, NONOPHOURCOST, WEEKENDHOURCOST, HOLIDAYHOURCOST}}. */
	public static Object getSPBillRuleAndCostJSONObject(String entity, Long contractId) throws Exception {
		JSONObject rules = new JSONObject();
		java.util.Iterator rows = DataAccess.get("ServicePlanToBillRule", new Criteria(Column.getColumn("ServicePlanToBillRule", "CONTRACTID"), contractId, Criteria.EQUAL)
				.and(new Criteria(Column.getColumn("ServicePlanToBillRule", "BILLRULEID"), null, Criteria.NOT_EQUAL))).getRows("ServicePlanToBillRule");
		while (rows.hasNext()) {
			Row row = (Row) rows.next();
			JSONObject rule = new JSONObject();
			for (String column : new String[]{"OPHOURCOST", "NONOPHOURCOST", "WEEKENDHOURCOST", "HOLIDAYHOURCOST"}) {
				rule.put(column, (row.get(column) == null) ? JSONObject.NULL : row.get(column));
			}
			rules.put(String.valueOf(row.get("BILLRULEID")), rule);
		}
		return rules;
	}

	/** The bill rules by name: id to name (SPBillRule); with all, every rule, else those of no technician (the rules a contract may price itself). */
	public java.util.Map<Long, String> initBillRuleMap(boolean all) throws Exception {
		java.util.Map<Long, String> rules = new java.util.LinkedHashMap<Long, String>();
		com.adventnet.ds.query.SelectQuery query = new com.adventnet.ds.query.SelectQueryImpl(com.adventnet.ds.query.Table.getTable("SPBillRule"));
		query.addSelectColumn(Column.getColumn("SPBillRule", "*"));
		query.addSortColumn(new com.adventnet.ds.query.SortColumn(Column.getColumn("SPBillRule", "NAME"), true));
		if (!all) {
			query.setCriteria(new Criteria(Column.getColumn("SPBillRule", "TECHNICIANID"), null, Criteria.EQUAL));
		}
		java.util.Iterator rows = DataAccess.get(query).getRows("SPBillRule");
		while (rows.hasNext()) {
			Row row = (Row) rows.next();
			rules.put((Long) row.get("SPBRID"), (String) row.get("NAME"));
		}
		return rules;
	}
}

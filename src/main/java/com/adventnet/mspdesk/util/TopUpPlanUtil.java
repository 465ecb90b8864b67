/*
 * Links top-up plans to service plans and uses those links to add a top-up plan's units to a
 * contract. mapServicePlans and deleteMapping write or remove TopUpPlanServicePlanMapping rows.
 * performTopUpAction checks a link through isMapped before it raises AccountContract.TOPUPUNITS,
 * and getTopUpPlans lists a service plan's linked plans. The three actions catch any Exception
 * raised in their body, log it, and return it as a failure object built by status, so callers read
 * the status field; getTopUpPlans lets exceptions propagate. Every lookup is a DataAccess read
 * with equality criteria built here.
 */
package com.adventnet.mspdesk.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Top-up plans (TopUpPlan: NAME, UNITS) that the service plans they are mapped to
 * (TopUpPlanServicePlanMapping) allow: a contract of such a plan is topped up by the plan's
 * units (AccountContract.TOPUPUNITS, added to what the contract allows). Each answer is
 * {status: success/failure, message}.
 */
public class TopUpPlanUtil {

	private static Logger logger = Logger.getLogger(TopUpPlanUtil.class.getName());
	private static TopUpPlanUtil topUpPlanUtil = null;

	/**
	 * The singleton is created lazily, and the method is synchronized so that concurrent first
	 * calls create only one instance.
	 */
	public static synchronized TopUpPlanUtil getInstance() {
		if (topUpPlanUtil == null) {
			topUpPlanUtil = new TopUpPlanUtil();
		}
		return topUpPlanUtil;
	}

	/** Maps the top-up plan to the service plans (those not mapped yet); none when a plan does not exist. */
	public JSONObject mapServicePlans(String topUpPlanId, String[] servicePlanIds) throws Exception {
		try {
			// A non-numeric id throws NumberFormatException here, and the catch below turns it
			// into a failure answer.
			Long topUp = Long.valueOf(topUpPlanId);
			// New rows are collected in one DataObject and written only at the end, so a missing
			// service plan found halfway returns before anything is stored.
			DataObject mappings = DataAccess.constructDataObject();
			if (!exists("TopUpPlan", "TOPUPPLANID", topUp)) {
				return status("failure", "No top-up plan " + topUpPlanId);
			}
			// A null array is treated as empty; an empty DataObject is then added and success is
			// still reported.
			for (String servicePlanId : (servicePlanIds == null) ? new String[0] : servicePlanIds) {
				if (!exists("ServicePlan", "SERVICEPLANID", Long.valueOf(servicePlanId))) {
					return status("failure", "No service plan " + servicePlanId);
				}
				// Pairs already in the table are skipped, so repeating a call with the same ids
				// adds no further rows.
				if (!isMapped(topUp, Long.valueOf(servicePlanId))) {
					Row row = new Row("TopUpPlanServicePlanMapping");
					row.set("TOPUPPLANID", topUp);
					row.set("SERVICEPLANID", Long.valueOf(servicePlanId));
					mappings.addRow(row);
				}
			}
			DataAccess.add(mappings);
			return status("success", "Service plans mapped");
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Cannot map the top-up plan " + topUpPlanId, e);
			return status("failure", e.getMessage());
		}
	}

	/** Removes the mapping of the top-up plan to the service plan. */
	public JSONObject deleteMapping(String topUpPlanId, String servicePlanId) throws Exception {
		try {
			// No existence check is made first; the delete uses the criteria matching both ids
			// together.
			DataAccess.delete(mapping(Long.valueOf(topUpPlanId), Long.valueOf(servicePlanId)));
			return status("success", "Mapping removed");
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Cannot remove the top-up plan mapping " + topUpPlanId, e);
			return status("failure", e.getMessage());
		}
	}

	/** Tops the contract up with the plan's units, when its service plan allows the top-up plan. */
	public JSONObject performTopUpAction(String contractId, String topUpPlanId) throws Exception {
		try {
			Long contract = Long.valueOf(contractId);
			Long topUp = Long.valueOf(topUpPlanId);
			// The contract's service plan decides which top-up plans are allowed; the plan row,
			// the service plan and the mapping must all exist, or a failure is returned and
			// nothing is changed.
			Long servicePlanId = MSPBillingUtil.getInstance().getServicePlanIdFromContId(contract);
			Row plan = DataAccess.get("TopUpPlan", new Criteria(Column.getColumn("TopUpPlan", "TOPUPPLANID"), topUp, Criteria.EQUAL)).getRow("TopUpPlan");
			if (plan == null || servicePlanId == null || !isMapped(topUp, servicePlanId)) {
				return status("failure", "The top-up plan is not allowed for the contract's service plan");
			}
			DataObject contractDO = DataAccess.get("AccountContract", new Criteria(Column.getColumn("AccountContract", "CONTRACTID"), contract, Criteria.EQUAL));
			Row row = contractDO.getRow("AccountContract");
			// Units accumulate rather than replace, and a null TOPUPUNITS counts as 0. For
			// example, a stored 10 plus a plan with UNITS 5 gives 15, while a contract's first
			// top-up with that plan gives 5.
			long units = (row.get("TOPUPUNITS") == null) ? 0L : ((Number) row.get("TOPUPUNITS")).longValue();
			row.set("TOPUPUNITS", units + ((Number) plan.get("UNITS")).longValue());
			// updateRow records the change on contractDO, which DataAccess.update then writes.
			contractDO.updateRow(row);
			DataAccess.update(contractDO);
			// The success answer also carries the new total.
			return status("success", "Contract topped up").put("TOPUPUNITS", row.get("TOPUPUNITS"));
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Cannot top up the contract " + contractId, e);
			return status("failure", e.getMessage());
		}
	}

	/**
	 * True when at least one row of the table has that id.
	 */
	private static boolean exists(String table, String column, Long id) throws Exception {
		return !DataAccess.get(table, new Criteria(Column.getColumn(table, column), id, Criteria.EQUAL)).isEmpty();
	}

	/**
	 * Reads only stored rows, not rows still pending in an unsaved DataObject.
	 */
	private static boolean isMapped(Long topUpPlanId, Long servicePlanId) throws Exception {
		return !DataAccess.get("TopUpPlanServicePlanMapping", mapping(topUpPlanId, servicePlanId)).isEmpty();
	}

	/**
	 * Matches a mapping row on both ids together.
	 */
	private static Criteria mapping(Long topUpPlanId, Long servicePlanId) {
		return new Criteria(Column.getColumn("TopUpPlanServicePlanMapping", "TOPUPPLANID"), topUpPlanId, Criteria.EQUAL)
				.and(new Criteria(Column.getColumn("TopUpPlanServicePlanMapping", "SERVICEPLANID"), servicePlanId, Criteria.EQUAL));
	}

	private static JSONObject status(String status, String message) {
		return new JSONObject().put("status", status).put("message", message);
	}

	/** The top-up plans of the service plan (TopUpPlanServicePlanMapping): [{id, name, units}]. */
	public Object getTopUpPlans(Long servicePlanId) throws Exception {
		org.json.JSONArray plans = new org.json.JSONArray();
		// One query fetches the mappings, then one more query per mapping reads its plan.
		java.util.Iterator mappings = DataAccess.get("TopUpPlanServicePlanMapping", new Criteria(Column.getColumn("TopUpPlanServicePlanMapping", "SERVICEPLANID"), servicePlanId, Criteria.EQUAL))
				.getRows("TopUpPlanServicePlanMapping");
		while (mappings.hasNext()) {
			Row plan = DataAccess.get("TopUpPlan", new Criteria(Column.getColumn("TopUpPlan", "TOPUPPLANID"), ((Row) mappings.next()).get("TOPUPPLANID"), Criteria.EQUAL)).getRow("TopUpPlan");
			// A mapping whose top-up plan row no longer exists is skipped rather than listed.
			if (plan != null) {
				plans.put(new JSONObject().put("id", plan.get("TOPUPPLANID")).put("name", plan.get("NAME")).put("units", plan.get("UNITS")));
			}
		}
		return plans;
	}
}

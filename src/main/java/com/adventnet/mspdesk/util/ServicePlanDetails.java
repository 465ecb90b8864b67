package com.adventnet.mspdesk.util;

import com.adventnet.persistence.Row;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * A service plan (ServicePlan): its name, plan type ("Charge Per Hour", "Charge Per Incident",
 * "Fixed Charge"), its options (a boolean column each: ALLOWTECHOVERWRITETIME for
 * allowTechOverwriteTime, ALLOWTECHADDCHARGES for allowTechAddCharges) and its bill rules in the
 * order they are tried.
 */
public class ServicePlanDetails {
	private final Row plan;
	private final Map<Long, SPBillRuleDetails> billRules = new LinkedHashMap<>();

	public ServicePlanDetails(Row plan) {
		this.plan = plan;
	}

	public void addBillRule(SPBillRuleDetails rule) {
		billRules.put(rule.getSpBrId(), rule);
	}

	public Long getServicePlanId() {
		return (Long) plan.get("SERVICEPLANID");
	}

	public String getServicePlanName() {
		return (String) plan.get("SERVICEPLANNAME");
	}

	public String getPlanType() {
		return (String) plan.get("PLANTYPE");
	}

	public Boolean getAdditionalOption(String option) {
		return Boolean.TRUE.equals(plan.get(option.toUpperCase(Locale.ROOT)));
	}

	/** How a bill counts the plan's base charge (BILLINGMODE): 2 leaves it out of the discount and the tax, 1 (the default) does not. */
	public int getBillingMode() {
		return (plan.get("BILLINGMODE") == null) ? 1 : ((Number) plan.get("BILLINGMODE")).intValue();
	}

	/** Whether requests are blocked once the allowance is used up (BLOCKREQUEST). */
	public boolean getBlockRequest() {
		return Boolean.TRUE.equals(plan.get("BLOCKREQUEST"));
	}

	/** SPBRID to bill rule. */
	public Map getSPBillRuleDetailsMap() {
		return billRules;
	}

	/** Whether the plan prices hours differently by kind: a bill rule whose operational, non-operational, weekend and holiday rates are not all the same. */
	public boolean getDiffrentialPricing() {
		for (SPBillRuleDetails rule : billRules.values()) {
			CostDetails cost = rule.getCostDetails();
			double rate = cost.getOperationalHourCost();
			if (cost.getNonOperationalHourCost() != rate || cost.getWeekendHourCost() != rate || cost.getHolidayHourCost() != rate) {
				return true;
			}
		}
		return false;
	}

	/** The plan's bill cycle (TIMEPERIOD, as "Monthly"), or null. */
	public String getTimePeriod() {
		return (String) plan.get("TIMEPERIOD");
	}
}

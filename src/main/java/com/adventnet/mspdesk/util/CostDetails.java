/*
 * Immutable holder of one bill rule's hourly rates, read through getters; a matched rule's JSON
 * (applyRulesAndGetSPBillRuleDetailsJSONForWLTech) carries the four per-kind rates but not the
 * fixed one.
 */
package com.adventnet.mspdesk.util;

/** The hourly rates of a bill rule: per kind of hour, and the fixed rate used with round-off. */
public class CostDetails {
	private final double operationalHourCost;
	private final double nonOperationalHourCost;
	private final double weekendHourCost;
	private final double holidayHourCost;
	private final double fixedCostPerHour;

	/**
	 * Arguments are taken in field order and stored unchecked, so zero or negative rates are kept
	 * as given.
	 */
	public CostDetails(double operationalHourCost, double nonOperationalHourCost, double weekendHourCost, double holidayHourCost, double fixedCostPerHour) {
		this.operationalHourCost = operationalHourCost;
		this.nonOperationalHourCost = nonOperationalHourCost;
		this.weekendHourCost = weekendHourCost;
		this.holidayHourCost = holidayHourCost;
		this.fixedCostPerHour = fixedCostPerHour;
	}

	public double getOperationalHourCost() {
		return operationalHourCost;
	}

	public double getNonOperationalHourCost() {
		return nonOperationalHourCost;
	}

	public double getWeekendHourCost() {
		return weekendHourCost;
	}

	public double getHolidayHourCost() {
		return holidayHourCost;
	}

	public double getFixedCostPerHour() {
		return fixedCostPerHour;
	}
}

package com.adventnet.mspdesk.util;

import com.adventnet.persistence.Row;

/**
 * A bill rule of a service plan (SPBillRule): the worklogs it prices (TECHNICIANID,
 * WORKLOGTYPEID; none: any) and its hourly rates.
 */
public class SPBillRuleDetails {
	private final Long spBrId;
	private final String name;
	private final Long technicianId;
	private final Long worklogTypeId;
	private final CostDetails costDetails;

	public SPBillRuleDetails(Row rule) {
		this.spBrId = (Long) rule.get("SPBRID");
		this.name = (String) rule.get("NAME");
		this.technicianId = (Long) rule.get("TECHNICIANID");
		this.worklogTypeId = (Long) rule.get("WORKLOGTYPEID");
		this.costDetails = new CostDetails(rate(rule, "OPERATIONALHOURCOST"), rate(rule, "NONOPERATIONALHOURCOST"), rate(rule, "WEEKENDHOURCOST"),
				rate(rule, "HOLIDAYHOURCOST"), rate(rule, "FIXEDCOSTPERHOUR"));
	}

	private static double rate(Row rule, String column) {
		Object value = rule.get(column);
		return (value == null) ? 0.0 : ((Number) value).doubleValue();
	}

	public Long getSpBrId() {
		return spBrId;
	}

	public String getName() {
		return name;
	}

	public CostDetails getCostDetails() {
		return costDetails;
	}

	/** Whether the rule prices a worklog of the technician and type. */
	public boolean matches(Long techId, Long worklogTypeId) {
		return (technicianId == null || technicianId.equals(techId)) && (this.worklogTypeId == null || this.worklogTypeId.equals(worklogTypeId));
	}
}

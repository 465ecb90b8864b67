/*
 * Holds a worklog form's billing values for a request under a contract, mostly as plain fields
 * with getters and setters. Each of the four time buckets keeps typed hours, typed minutes and a
 * millisecond total: setting hours or minutes recomputes the total through millis, while setting
 * the total directly replaces it. Billable and non-billable are one flag, read and written both
 * ways, and the work time falls back to the inherited time spent when none is given.
 */
package com.calvodex.servicedesk.common.form;

/**
 * The worklog form of a request billed under a contract: the contract and the bill rule that
 * priced it (SpBrId), whether it is billable, its time split into operational, non-operational,
 * weekend and holiday time (each enabled or not; milliseconds, or hours and minutes typed) with
 * the cost of each, the rounded billable time, the additional cost items (descriptions,
 * quantities and prices as lists joined by "#----#") and, for a worklog of a merged request, the
 * parent request.
 */
public class MSPWorkLogForm extends WorkLogForm {
	/**
	 * setDOtoForm fills the bill rule id and the contract id from DiffRequestCharges.SPBRID and
	 * WorklogToContract.CONTRACTID, and leaves each null when its row is absent.
	 */
	private Long spBrId;
	private Long contractId;
	/**
	 * These Boolean wrappers default to false, but their setters accept null and the getters
	 * return it unchanged.
	 */
	private Boolean isFromAssociateContract = false;
	private boolean reCalculateTimeForContConversion = false;
	private Boolean isMerge = false;
	private Long parentWOId;
	private boolean usePreviousBRCost = false;
	/**
	 * The three additional cost strings start empty, so a form with no items holds empty lists;
	 * setDOtoForm joins one value per AddRequestCharges row, for example quantities 1 and 3 become
	 * "1#----#3", which keeps position i aligned across all three strings.
	 */
	private String additionalCostDescription = "";
	private String additionalCostQuantity = "";
	private String additionalCostPrice = "";
	private String addOrUpdateItemPrice = "";
	/**
	 * setDOtoForm fills billableTimeSpent from WorkLogCharges.TIMESPENT and totalCost from its
	 * WORKLOGCOST, converted to Double, and leaves both null when that row is absent.
	 */
	private Long billableTimeSpent;
	private Double serviceCost;
	private Double totalCost;
	/**
	 * Each bucket is enabled until set otherwise, and its total starts at 0 rather than null;
	 * setDOtoForm sets a flag false when the DiffRequestCharges value is anything but TRUE, null
	 * included.
	 */
	private boolean operationalEnable = true;
	private Long operationalHours;
	private Long operationalMinutes;
	private Long operationalMillis = 0L;
	private Double operationalCost;
	private boolean nonOperationalEnable = true;
	private Long nonOperationalHours;
	private Long nonOperationalMinutes;
	private Long nonOperationalMillis = 0L;
	private Double nonOperationalCost;
	private boolean weekendEnable = true;
	private Long weekendHours;
	private Long weekendMinutes;
	private Long weekendMillis = 0L;
	private Double weekendCost;
	private boolean holidayEnable = true;
	private Long holidayHours;
	private Long holidayMinutes;
	private Long holidayMillis = 0L;
	private Double holidayCost;
	/**
	 * A primitive, so the flag is never null; getNonBillable boxes it and the Boolean setter maps
	 * null to false.
	 */
	private boolean nonBillable = false;
	/**
	 * Null until set; getWorkMillis then falls back to the inherited time spent.
	 */
	private Long workMillis;

	public Long getSpBrId() {
		return spBrId;
	}

	public void setSpBrId(Long spBrId) {
		this.spBrId = spBrId;
	}

	public Long getContractId() {
		return contractId;
	}

	public void setContractId(Long contractId) {
		this.contractId = contractId;
	}

	public Boolean getIsFromAssociateContract() {
		return isFromAssociateContract;
	}

	public void setIsFromAssociateContract(Boolean isFromAssociateContract) {
		this.isFromAssociateContract = isFromAssociateContract;
	}

	public boolean getReCalculateTimeForContConversion() {
		return reCalculateTimeForContConversion;
	}

	public void setReCalculateTimeForContConversion(boolean reCalculateTimeForContConversion) {
		this.reCalculateTimeForContConversion = reCalculateTimeForContConversion;
	}

	public Boolean getIsMerge() {
		return isMerge;
	}

	public void setIsMerge(Boolean isMerge) {
		this.isMerge = isMerge;
	}

	public Long getParentWOId() {
		return parentWOId;
	}

	public void setParentWOId(Long parentWOId) {
		this.parentWOId = parentWOId;
	}

	public boolean getUsePreviousBRCost() {
		return usePreviousBRCost;
	}

	public void setUsePreviousBRCost(boolean usePreviousBRCost) {
		this.usePreviousBRCost = usePreviousBRCost;
	}

	public String getAdditionalCostDescription() {
		return additionalCostDescription;
	}

	public void setAdditionalCostDescription(String additionalCostDescription) {
		this.additionalCostDescription = additionalCostDescription;
	}

	public String getAdditionalCostQuantity() {
		return additionalCostQuantity;
	}

	public void setAdditionalCostQuantity(String additionalCostQuantity) {
		this.additionalCostQuantity = additionalCostQuantity;
	}

	public String getAdditionalCostPrice() {
		return additionalCostPrice;
	}

	public void setAdditionalCostPrice(String additionalCostPrice) {
		this.additionalCostPrice = additionalCostPrice;
	}

	public String getAddOrUpdateItemPrice() {
		return addOrUpdateItemPrice;
	}

	public void setAddOrUpdateItemPrice(String addOrUpdateItemPrice) {
		this.addOrUpdateItemPrice = addOrUpdateItemPrice;
	}

	public Long getBillableTimeSpent() {
		return billableTimeSpent;
	}

	public void setBillableTimeSpent(Long billableTimeSpent) {
		this.billableTimeSpent = billableTimeSpent;
	}

	public Double getServiceCost() {
		return serviceCost;
	}

	public void setServiceCost(Double serviceCost) {
		this.serviceCost = serviceCost;
	}

	public Double getTotalCost() {
		return totalCost;
	}

	public void setTotalCost(Double totalCost) {
		this.totalCost = totalCost;
	}

	public boolean getOperationalEnable() {
		return operationalEnable;
	}

	public void setOperationalEnable(boolean operationalEnable) {
		this.operationalEnable = operationalEnable;
	}

	public Long getOperationalHours() {
		return operationalHours;
	}

	/** Hours typed: the operational time becomes the hours and minutes typed. */
	public void setOperationalHours(Long operationalHours) {
		this.operationalHours = operationalHours;
		// Recomputed from the hours and the stored minutes, so calling the hours and minutes
		// setters in either order gives the same total, and either one replaces any total set
		// through setOperationalMillis.
		this.operationalMillis = millis(operationalHours, operationalMinutes);
	}

	public Long getOperationalMinutes() {
		return operationalMinutes;
	}

	public void setOperationalMinutes(Long operationalMinutes) {
		this.operationalMinutes = operationalMinutes;
		this.operationalMillis = millis(operationalHours, operationalMinutes);
	}

	public Long getOperationalMillis() {
		return operationalMillis;
	}

	public void setOperationalMillis(Long operationalMillis) {
		// A null total is stored as 0, so the getter never returns null; the other three buckets
		// keep the same rule.
		this.operationalMillis = (operationalMillis == null) ? 0L : operationalMillis;
	}

	public Double getOperationalCost() {
		return operationalCost;
	}

	public void setOperationalCost(Double operationalCost) {
		this.operationalCost = operationalCost;
	}

	public boolean getNonOperationalEnable() {
		return nonOperationalEnable;
	}

	public void setNonOperationalEnable(boolean nonOperationalEnable) {
		this.nonOperationalEnable = nonOperationalEnable;
	}

	public Long getNonOperationalHours() {
		return nonOperationalHours;
	}

	/** Hours typed: the nonOperational time becomes the hours and minutes typed. */
	public void setNonOperationalHours(Long nonOperationalHours) {
		this.nonOperationalHours = nonOperationalHours;
		// As for operational time, the total is rebuilt from the hours and the stored minutes, a
		// missing part counting as zero.
		this.nonOperationalMillis = millis(nonOperationalHours, nonOperationalMinutes);
	}

	public Long getNonOperationalMinutes() {
		return nonOperationalMinutes;
	}

	public void setNonOperationalMinutes(Long nonOperationalMinutes) {
		this.nonOperationalMinutes = nonOperationalMinutes;
		this.nonOperationalMillis = millis(nonOperationalHours, nonOperationalMinutes);
	}

	public Long getNonOperationalMillis() {
		return nonOperationalMillis;
	}

	public void setNonOperationalMillis(Long nonOperationalMillis) {
		this.nonOperationalMillis = (nonOperationalMillis == null) ? 0L : nonOperationalMillis;
	}

	public Double getNonOperationalCost() {
		return nonOperationalCost;
	}

	public void setNonOperationalCost(Double nonOperationalCost) {
		this.nonOperationalCost = nonOperationalCost;
	}

	public boolean getWeekendEnable() {
		return weekendEnable;
	}

	public void setWeekendEnable(boolean weekendEnable) {
		this.weekendEnable = weekendEnable;
	}

	public Long getWeekendHours() {
		return weekendHours;
	}

	/** Hours typed: the weekend time becomes the hours and minutes typed. */
	public void setWeekendHours(Long weekendHours) {
		this.weekendHours = weekendHours;
		this.weekendMillis = millis(weekendHours, weekendMinutes);
	}

	public Long getWeekendMinutes() {
		return weekendMinutes;
	}

	public void setWeekendMinutes(Long weekendMinutes) {
		this.weekendMinutes = weekendMinutes;
		this.weekendMillis = millis(weekendHours, weekendMinutes);
	}

	public Long getWeekendMillis() {
		return weekendMillis;
	}

	public void setWeekendMillis(Long weekendMillis) {
		this.weekendMillis = (weekendMillis == null) ? 0L : weekendMillis;
	}

	public Double getWeekendCost() {
		return weekendCost;
	}

	public void setWeekendCost(Double weekendCost) {
		this.weekendCost = weekendCost;
	}

	public boolean getHolidayEnable() {
		return holidayEnable;
	}

	public void setHolidayEnable(boolean holidayEnable) {
		this.holidayEnable = holidayEnable;
	}

	public Long getHolidayHours() {
		return holidayHours;
	}

	/** Hours typed: the holiday time becomes the hours and minutes typed. */
	public void setHolidayHours(Long holidayHours) {
		this.holidayHours = holidayHours;
		// Holiday time follows the same rule, so hours typed after a total loaded from
		// DiffRequestCharges.HOLIDAYHOURS replace that total.
		this.holidayMillis = millis(holidayHours, holidayMinutes);
	}

	public Long getHolidayMinutes() {
		return holidayMinutes;
	}

	public void setHolidayMinutes(Long holidayMinutes) {
		this.holidayMinutes = holidayMinutes;
		this.holidayMillis = millis(holidayHours, holidayMinutes);
	}

	public Long getHolidayMillis() {
		return holidayMillis;
	}

	public void setHolidayMillis(Long holidayMillis) {
		this.holidayMillis = (holidayMillis == null) ? 0L : holidayMillis;
	}

	public Double getHolidayCost() {
		return holidayCost;
	}

	public void setHolidayCost(Double holidayCost) {
		this.holidayCost = holidayCost;
	}

	public Boolean getNonBillable() {
		return nonBillable;
	}

	public void setNonBillable(boolean nonBillable) {
		this.nonBillable = nonBillable;
	}

	/**
	 * Overload for a boxed value: null counts as false, so the worklog reads as billable; a
	 * primitive argument binds to the boolean overload instead.
	 */
	public void setNonBillable(Boolean nonBillable) {
		this.nonBillable = Boolean.TRUE.equals(nonBillable);
	}

	/** Billable is the opposite of non-billable. */
	public boolean getBillable() {
		return !nonBillable;
	}

	public void setBillable(boolean billable) {
		// Writes the same flag as setNonBillable, so when both are called the later call wins.
		this.nonBillable = !billable;
	}

	/** The time worked: as given, else the time spent. */
	public Long getWorkMillis() {
		return (workMillis != null) ? workMillis : getTimespent();
	}

	public void setWorkMillis(Long workMillis) {
		this.workMillis = workMillis;
	}

	private static Long millis(Long hours, Long minutes) {
		// Null hours or minutes count as zero; for example 2 hours and 30 minutes give 2 ×
		// 3,600,000 + 30 × 60,000 = 9,000,000 ms, and minutes over 59 are kept as they are, so 90
		// minutes alone give 5,400,000.
		return ((hours == null) ? 0L : hours) * 3600000L + ((minutes == null) ? 0L : minutes) * 60000L;
	}
}

/*
 * Holds the values of an account contract form between the page and its action: contract identity,
 * dates, billing and expiry notification settings, tax and discount, round-off and cost overrides,
 * and hour costs per bill rule. Every member is a plain field with a getter and setter; no method
 * validates or derives anything, so checks belong to whoever fills or reads the form. Several ids
 * and counts are stored as primitive long but exposed as Long, so values are boxed and unboxed on
 * each access.
 */
package com.adventnet.servicedesk.setup.form;

import java.util.Map;

public class AccountContractForm extends SetUpCommonForm{
	
	/**
	 * Kept as primitive long while its accessors use Long, so an unset form reads back as 0, not
	 * null, and passing null to setAccountId throws NullPointerException on unboxing. The same
	 * holds for servicePlanId, billingDate, preExpiryDays, postExpiryDays and taxRate.
	 */
	private long accountId;
	private String accountName = null;
	private long servicePlanId;
	private String contractName;
	private String startDate;
	private String expiryDate;
	/**
	 * billingDate is numeric, so its accessors box to Long, while the start, expiry, next billing
	 * and closed dates pass through as the strings given.
	 */
	private long billingDate;
	private String nextBillingDate;
	private String billingEmail;
	private String accountDefaultContract;
	private String defaultContract;
	private long preExpiryDays;
	private long postExpiryDays;
	private String currency;
	/**
	 * discountRate is a primitive double with double accessors, so it defaults to 0.0 and cannot
	 * be null, unlike baseCharge which is a Double.
	 */
	private double discountRate;
	private String taxName;
	private long taxRate;
	private String taxTypes;
	private String selectedTax;
	/**
	 * usageLimit, activeContractId, renewedContractId and renewedContractStartDate are wrapper
	 * types, so null stays distinct from zero for them.
	 */
	private Integer usageLimit;
	private String preExpiryEmail;
	private String postExpiryEmail;
	private String usageNotifyEmail;
	private String closedDate;
	private Long activeContractId;
	private Long renewedContractId;
	private Long renewedContractStartDate;
	private String servicePlanName;
	private Boolean billUnclosed;
	/**
	 * billUnclosed is a Boolean with no default, so it reads back null until set.
	 */
	private String billingReportType;
	private String contractNo;
	private String description;
	/**
	 * The four technician lists and the email fields are opaque strings here; nothing in this
	 * class splits or checks them.
	 */
	private String usageNotifyTechniciansList;
	private String preExpiryTechniciansList;
	private String postExpiryTechniciansList;
	private String billingMailTechniciansList;
	private String dateFormat;
	/**
	 * payBeforeDays is held as a string, unlike the numeric pre- and post-expiry day counts.
	 */
	private String payBeforeDays;
	/**
	 * allowance and baseCharge are wrappers that start null, so readers must handle the unset case
	 * before unboxing.
	 */
	private Long allowance;
	private Double baseCharge;
	
	public String getPayBeforeDays() {
		return payBeforeDays;
	}

	public void setPayBeforeDays(String payBeforeDays) {
		this.payBeforeDays = payBeforeDays;
	}

	public Long getAllowance() {
		return allowance;
	}

	public void setAllowance(Long allowance) {
		this.allowance = allowance;
	}

	public Double getBaseCharge() {
		return baseCharge;
	}

	public void setBaseCharge(Double baseCharge) {
		this.baseCharge = baseCharge;
	}

	public String getDateFormat() {
		return dateFormat;
	}

	public void setDateFormat(String dateFormat) {
		this.dateFormat = dateFormat;
	}
	
	public String getPreExpiryTechniciansList() {
		return preExpiryTechniciansList;
	}

	public void setPreExpiryTechniciansList(String preExpiryTechniciansList) {
		this.preExpiryTechniciansList = preExpiryTechniciansList;
	}

	public String getPostExpiryTechniciansList() {
		return postExpiryTechniciansList;
	}

	public void setPostExpiryTechniciansList(String postExpiryTechniciansList) {
		this.postExpiryTechniciansList = postExpiryTechniciansList;
	}

	public String getBillingMailTechniciansList() {
		return billingMailTechniciansList;
	}

	public void setBillingMailTechniciansList(String billingMailTechniciansList) {
		this.billingMailTechniciansList = billingMailTechniciansList;
	}

	public String getUsageNotifyTechniciansList() {
		return usageNotifyTechniciansList;
	}

	public void setUsageNotifyTechniciansList(String usageNotifyTechniciansList) {
		this.usageNotifyTechniciansList = usageNotifyTechniciansList;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getContractNo() {
		return contractNo;
	}

	public void setContractNo(String contractNo) {
		this.contractNo = contractNo;
	}

	public String getAccountDefaultContract() {
		return accountDefaultContract;
	}

	public void setAccountDefaultContract(String accountDefaultContract) {
		this.accountDefaultContract = accountDefaultContract;
	}

	public String getDefaultContract() {
		return defaultContract;
	}

	public void setDefaultContract(String defaultContract) {
		this.defaultContract = defaultContract;
	}

	public Long getAccountId() {
		return accountId;
	}
	
	public void setAccountId(Long accountId) {
		this.accountId = accountId;
	}
	
	/**
	 * Returns the primitive boxed, so it is never null; an untouched form reports 0.
	 */
	public Long getServicePlanId() {
		return servicePlanId;
	}
	
	public void setServicePlanId(Long servicePlanId) {
		this.servicePlanId = servicePlanId;
	}
	
	public String getContractName() {
		return contractName;
	}
	
	public void setContractName(String contractName) {
		this.contractName = contractName;
	}
	
	public String getStartDate() {
		return startDate;
	}
	
	public void setStartDate(String startDate) {
		this.startDate = startDate;
	}
	
	public String getExpiryDate() {
		return expiryDate;
	}
	
	public void setExpiryDate(String expiryDate) {
		this.expiryDate = expiryDate;
	}
	
	public Long getBillingDate() {
		return billingDate;
	}
	
	public void setBillingDate(Long billingDate) {
		this.billingDate = billingDate;
	}
	
	public String getNextBillingDate() {
		return nextBillingDate;
	}
	
	public void setNextBillingDate(String nextBillingDate) {
		this.nextBillingDate = nextBillingDate;
	}
	
	public String getBillingEmail() {
		return billingEmail;
	}
	
	public void setBillingEmail(String billingEmail) {
		this.billingEmail = billingEmail;
	}
	
	public Long getPreExpiryDays() {
		return preExpiryDays;
	}
	
	public void setPreExpiryDays(Long preExpiryDays) {
		this.preExpiryDays = preExpiryDays;
	}
	
	public Long getPostExpiryDays() {
		return postExpiryDays;
	}
	
	public void setPostExpiryDays(Long postExpiryDays) {
		this.postExpiryDays = postExpiryDays;
	}
	public Integer getUsageLimit() {
		return usageLimit;
	}

	public void setUsageLimit(Integer usageLimit) {
		this.usageLimit = usageLimit;
	}

	public String getPreExpiryEmail() {
		return preExpiryEmail;
	}

	public void setPreExpiryEmail(String preExpiryEmail) {
		this.preExpiryEmail = preExpiryEmail;
	}

	public String getPostExpiryEmail() {
		return postExpiryEmail;
	}

	public void setPostExpiryEmail(String postExpiryEmail) {
		this.postExpiryEmail = postExpiryEmail;
	}

	public String getUsageNotifyEmail() {
		return usageNotifyEmail;
	}

	public void setUsageNotifyEmail(String usageNotifyEmail) {
		this.usageNotifyEmail = usageNotifyEmail;
	}

	public String getCurrency() {
		return currency;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public double getDiscountRate() {
		return discountRate;
	}

	public void setDiscountRate(double discountRate) {
		this.discountRate = discountRate;
	}

	public String getTaxName() {
		return taxName;
	}

	public void setTaxName(String taxName) {
		this.taxName = taxName;
	}

	/**
	 * Although exposed as Long, the tax rate lives in a long, so fractional rates cannot be held,
	 * unlike discountRate.
	 */
	public Long getTaxRate() {
		return taxRate;
	}

	public void setTaxRate(Long taxRate) {
		this.taxRate = taxRate;
	}

	public String getTaxTypes() {
		return taxTypes;
	}

	public void setTaxTypes(String taxTypes) {
		this.taxTypes = taxTypes;
	}

	public String getSelectedTax() {
		return selectedTax;
	}

	public void setSelectedTax(String selectedTax) {
		this.selectedTax = selectedTax;
	}
	
	public String getClosedDate() {
		return closedDate;
	}

	public void setClosedDate(String closedDate) {
		this.closedDate = closedDate;
	}

	public Long getActiveContractId() {
		return activeContractId;
	}

	public void setActiveContractId(Long activeContractId) {
		this.activeContractId = activeContractId;
	}

	public Long getRenewedContractId() {
		return renewedContractId;
	}

	public void setRenewedContractId(Long renewedContractId) {
		this.renewedContractId = renewedContractId;
	}

	public Long getRenewedContractStartDate() {
		return renewedContractStartDate;
	}

	/**
	 * Stored as a number like billingDate, unlike the string start and expiry dates.
	 */
	public void setRenewedContractStartDate(Long renewedContractStartDate) {
		this.renewedContractStartDate = renewedContractStartDate;
	}

	public String getServicePlanName() {
		return servicePlanName;
	}

	public void setServicePlanName(String servicePlanName) {
		this.servicePlanName = servicePlanName;
	}

	public Boolean getBillUnclosed() {
		return billUnclosed;
	}

	public void setBillUnclosed(Boolean billUnclosed) {
		this.billUnclosed = billUnclosed;
	}

	public String getBillingReportType() {
		return billingReportType;
	}

	public void setBillingReportType(String billingReportType) {
		this.billingReportType = billingReportType;
	}
	

	public String getAccountName() {
		return accountName;
	}

	public void setAccountName(String accountName) {
		this.accountName = accountName;
	}

	/**
	 * Starts as false rather than null, so getRoundOffTimeSpent returns a value even if the page
	 * never sent the field; it can still be set to null through the setter.
	 */
	private Boolean roundOffTimeSpent = false;
	
	public void setRoundOffTimeSpent(Boolean roundOffTimeSpent) {
		this.roundOffTimeSpent = roundOffTimeSpent;
	}
	
	public Boolean getRoundOffTimeSpent() {
		return roundOffTimeSpent;
	}
	
	/**
	 * Starts at 0 for the same reason; a null passed to the setter is kept as null.
	 */
	private Long roundOffValue = 0L;

	public void setRoundOffValue(Long roundOffValue) {
		this.roundOffValue = roundOffValue;
	}

	public Long getRoundOffValue() {
		return roundOffValue;
	}
	
	/**
	 * overrideSPCost starts false; billRule and billRuleMap start null and are only stored and
	 * returned here.
	 */
	private Boolean overrideSPCost = false;
	private Long[] billRule;
	private Map<Long, String> billRuleMap;
	
	public void setOverrideSPCost(Boolean overrideSPCost) {
		this.overrideSPCost = overrideSPCost;
	}
	
	public Boolean getOverrideSPCost() {
		return overrideSPCost;
	}
	
	/**
	 * fixedCost and the four hour costs below are primitive doubles, so they default to 0.0 and
	 * are never null.
	 */
	private double fixedCost;
	
	public double getFixedCost() {
		return fixedCost;
	}

	public void setFixedCost(double fixedCost) {
		this.fixedCost = fixedCost;
	}

	private double operationalHourCost;
	private double nonOperationalHourCost;
	private double weekendHourCost;
	private double holidayHourCost;
	
	public double getOperationalHourCost() {
		return operationalHourCost;
	}

	public void setOperationalHourCost(double operationalHourCost) {
		this.operationalHourCost = operationalHourCost;
	}

	public double getNonOperationalHourCost() {
		return nonOperationalHourCost;
	}

	public void setNonOperationalHourCost(double nonOperationalHourCost) {
		this.nonOperationalHourCost = nonOperationalHourCost;
	}

	public double getWeekendHourCost() {
		return weekendHourCost;
	}

	public void setWeekendHourCost(double weekendHourCost) {
		this.weekendHourCost = weekendHourCost;
	}

	public double getHolidayHourCost() {
		return holidayHourCost;
	}

	public void setHolidayHourCost(double holidayHourCost) {
		this.holidayHourCost = holidayHourCost;
	}

	/**
	 * The array is stored by reference, so later changes by the caller or by a reader of
	 * getBillRule show through in this form.
	 */
	public void setBillRule(Long[] billRule) {
		this.billRule = billRule;
	}
	
	public Long[] getBillRule() {
		return billRule;
	}

	/**
	 * Returns the stored map itself, not a copy, so changes through it alter this form's state.
	 */
	public Map<Long, String> getBillRuleMap() {
		return billRuleMap;
	}
	
	public void setBillRuleMap(Map<Long, String> billRuleMap) {
		this.billRuleMap = billRuleMap;
	}
	
	/**
	 * Starts null, unlike the scalar hour costs; the four per-bill-rule arrays are kept by
	 * reference and this class does not tie their lengths to billRule or to each other.
	 */
	private Double[] operationalHourCostBR = null;
	
	public void setOperationalHourCostBR(Double[] operationalHourCostBR) {
		this.operationalHourCostBR = operationalHourCostBR;
	}
	
	/**
	 * Returns the array itself; writing into it changes the form.
	 */
	public Double[] getOperationalHourCostBR() {
		return this.operationalHourCostBR;
	}
	
	private Double[] nonOperationalHourCostBR = null;
	
	public void setNonOperationalHourCostBR(Double[] nonOperationalHourCostBR) {
		this.nonOperationalHourCostBR = nonOperationalHourCostBR;
	}
	
	public Double[] getNonOperationalHourCostBR() {
		return this.nonOperationalHourCostBR;
	}
	
	private Double[] weekendHourCostBR = null;
	
	public void setWeekendHourCostBR(Double[] weekendHourCostBR) {
		this.weekendHourCostBR = weekendHourCostBR;
	}
	
	public Double[] getWeekendHourCostBR() {
		return this.weekendHourCostBR;
	}
	
	private Double[] holidayHourCostBR = null;
	
	public void setHolidayHourCostBR(Double[] holidayHourCostBR) {
		this.holidayHourCostBR = holidayHourCostBR;
	}
	
	public Double[] getHolidayHourCostBR() {
		return this.holidayHourCostBR;
	}
}

package com.adventnet.helpdesk;

/**
 * Names the AccountContract table and its columns. Each name constant is paired with an _IDX
 * giving its column position.
 */
public final class ACCOUNTCONTRACT 
{
	/**
	 * Only constants live here, so the private constructor keeps the class from being
	 * instantiated.
	 */
	private ACCOUNTCONTRACT(){}
	/**
	 * Table name
	 */
	public static final String TABLE = "AccountContract";

	/**
	 * Field 'Contract Id'- Primary for contracts
	 */
	public static final String CONTRACTID = "CONTRACTID";
	/**
	 * Indexes run 1 to 31 in declaration order without gaps. A new column takes 32.
	 */
	public static final int CONTRACTID_IDX = 1;

	/**
	 * Field 'Account Id'- Account Associated to this Contract
	 */
	public static final String ACCOUNTID = "ACCOUNTID";
	public static final int ACCOUNTID_IDX = 2;

	/**
	 * Field 'Is Account Active'
	 */
	public static final String IS_ACCOUNT_ACTIVE = "IS_ACCOUNT_ACTIVE";
	/**
	 * RequesterAccountMapping has a column with the same name, IS_ACCOUNT_ACTIVE. The two
	 * constants are equal strings but name columns of different tables.
	 */
	public static final int IS_ACCOUNT_ACTIVE_IDX = 3;

	/**
	 * Field 'ServicePlanID'
	 */
	public static final String SERVICEPLANID = "SERVICEPLANID";
	public static final int SERVICEPLANID_IDX = 4;

	/**
	 * Field 'Created Date'
	 */
	public static final String CREATEDDATE = "CREATEDDATE";
	public static final int CREATEDDATE_IDX = 5;

	/**
	 * Field 'Start Date'
	 */
	public static final String STARTDATE = "STARTDATE";
	public static final int STARTDATE_IDX = 6;

	/**
	 * Field 'Expiry Date'
	 */
	public static final String EXPIRYDATE = "EXPIRYDATE";
	public static final int EXPIRYDATE_IDX = 7;

	/**
	 * Field 'Closed Date'
	 */
	

	public static final String CLOSEDDATE = "CLOSEDDATE";
	public static final int CLOSEDDATE_IDX = 8;

	/**
	 * Field 'Billing Date'
	 */
	public static final String BILLINGDATE = "BILLINGDATE";
	public static final int BILLINGDATE_IDX = 9;

	/**
	 * Field 'Billing Email Id'
	 */
	public static final String BILLINGEMAILID = "BILLINGEMAILID";
	public static final int BILLINGEMAILID_IDX = 10;

	/**
	 * Field 'currency'
	 */
	public static final String CURRENCY = "CURRENCY";
	public static final int CURRENCY_IDX = 11;

	/**
	 * Field 'Discount Rate'
	 */
	public static final String DISCOUNTRATE = "DISCOUNTRATE";
	public static final int DISCOUNTRATE_IDX = 12;

	/**
	 * Field 'Bill Sent'
	 */
	public static final String BILLSENT = "BILLSENT";
	public static final int BILLSENT_IDX = 13;

	/**
	 * Field 'Usage Notify Limit'
	 */
	public static final String USAGENOTIFYLIMIT = "USAGENOTIFYLIMIT";
	public static final int USAGENOTIFYLIMIT_IDX = 14;

	/**
	 * Field 'Usage Notify Email'
	 */
	public static final String USAGENOTIFYEMAIL = "USAGENOTIFYEMAIL";
	public static final int USAGENOTIFYEMAIL_IDX = 15;

	/**
	 * Field 'IsNotified'
	 */
	public static final String ISNOTIFIED = "ISNOTIFIED";
	public static final int ISNOTIFIED_IDX = 16;

	/**
	 * Field 'Round Off Value'
	 */
	public static final String ROUNDOFFVALUE = "ROUNDOFFVALUE";
	public static final int ROUNDOFFVALUE_IDX = 17;

	/**
	 * Field 'Is Active Contract'
	 */
	public static final String ISACTIVECONTRACT = "ISACTIVECONTRACT";
	public static final int ISACTIVECONTRACT_IDX = 18;

	/**
	 * Field 'Bill UnClosed'
	 */
	public static final String BILLUNCLOSED = "BILLUNCLOSED";
	public static final int BILLUNCLOSED_IDX = 19;

	/**
	 * Field 'Report Date Format'
	 */
	public static final String REPORTDATEFORMAT = "REPORTDATEFORMAT";
	public static final int REPORTDATEFORMAT_IDX = 20;

	/**
	 * Field 'Billing Report Type'
	 */
	public static final String BILLINGREPORTTYPE = "BILLINGREPORTTYPE";
	public static final int BILLINGREPORTTYPE_IDX = 21;

	/**
	 * Field 'ContractName'
	 */
	public static final String CONTRACTNAME = "CONTRACTNAME";
	public static final int CONTRACTNAME_IDX = 22;
	
	/**
	 * Field 'CONTRACTNO'
	 */
	public static final String CONTRACTNO = "CONTRACTNO";
	public static final int CONTRACTNO_IDX = 23;

	
	/**
	 * Field 'CONSUMEDDURINGTOPUP'
	 */
	public static final String CONSUMEDDURINGTOPUP = "CONSUMEDDURINGTOPUP";
	public static final int CONSUMEDDURINGTOPUP_IDX = 24;
	
	
	 /**
	 * RoundOff Date Time Stamp of Contract 
	 */
	public static final String ROUNDOFF_TS = "ROUNDOFF_TS";
	public static final int ROUNDOFF_TS_IDX = 25;

	/**
	 * Description of Contract 
	 */
	public static final String DESCRIPTION = "DESCRIPTION";

	/**
	 * Same string as TemplateDefinition's DESCRIPTION, but at index 26 here and 4 there. Always
	 * take the index from the class of the table being read.
	 */
	public static final int DESCRIPTION_IDX = 26;

	/**
	 * payment done before or after month
	 */
	public static final String PAYBEFORE = "PAYBEFORE";

	public static final int PAYBEFORE_IDX = 27;

	/**
	 * contract cost
	 */
	public static final String BASECHARGE ="BASECHARGE";

	/**
	 * Stored separately from ALLOWANCE and DISCOUNTRATE, so each of these has its own column.
	 */
	public static final int BASECHARGE_IDX = 28;

	/**
	 * Allowance for postpaid
	 */
	public static final String ALLOWANCE = "ALLOWANCE";

	public static final int ALLOWANCE_IDX = 29;

	/**
	 * whether to calculate service plan cost from time entries
	 */
	public static final String OVERRIDESPCOST = "OVERRIDESPCOST";

	public static final int OVERRIDESPCOST_IDX = 30;

	/**
	 * Field 'HELPDESKID'
	 */
	public static final String HELPDESKID = "HELPDESKID";

	/**
	 * Last column, index 31. The same name is index 14 in TemplateDefinition, so the indexes
	 * cannot be shared between classes.
	 */
	public static final int HELPDESKID_IDX = 31;
	
}

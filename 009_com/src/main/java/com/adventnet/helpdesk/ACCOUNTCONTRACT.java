/*
 * Constants that name the AccountContract table and its thirty columns, each column paired with an
 * int index giving its one-based position in the table. The class holds only constants, so code
 * refers to the table and its columns through these fields rather than literal strings and
 * numbers.
 */
package com.adventnet.helpdesk;

/**
 * <p> This class contains declarations of all the 
 * Columns and their respective column indexes
 * which are available in the Table <code>ACCOUNTCONTRACT</code>.</p>
 * 
 */

public final class ACCOUNTCONTRACT
{

	 /**
	  * The private constructor stops instances being made; with the class final, it is used only
	  * through its static fields.
	  */
	 private ACCOUNTCONTRACT()
	 {
	 }

	 /**
	  * The table name is mixed case while the column names are upper case; the query code in
	  * AdditionalCostDataSource joins on "AccountContract" in this same form.
	  */
	 public static final String TABLE  = "AccountContract";
	 public static final String CONTRACTID  = "CONTRACTID" ;
	 /**
	  * Indexes start at 1, not 0, and rise by one in declaration order, so each _IDX value must
	  * stay in step with its column's place in the table.
	  */
	 public static final int CONTRACTID_IDX  = 1 ;
	 /**
	  * AdditionalCostDataSource joins this column to AccountDefinition.ORG_ID to link a contract
	  * to its account.
	  */
	 public static final String ACCOUNTID  = "ACCOUNTID" ;
	 public static final int ACCOUNTID_IDX  = 2 ;
	 public static final String SERVICEPLANID  = "SERVICEPLANID" ;
	 public static final int SERVICEPLANID_IDX  = 3 ;
	 public static final String CREATEDDATE  = "CREATEDDATE" ;
	 public static final int CREATEDDATE_IDX  = 4 ;
	 public static final String STARTDATE  = "STARTDATE" ;
	 public static final int STARTDATE_IDX  = 5 ;
	 public static final String EXPIRYDATE  = "EXPIRYDATE" ;
	 public static final int EXPIRYDATE_IDX  = 6 ;
	 public static final String CLOSEDDATE  = "CLOSEDDATE" ;
	 public static final int CLOSEDDATE_IDX  = 7 ;
	 public static final String BILLINGDATE  = "BILLINGDATE" ;
	 public static final int BILLINGDATE_IDX  = 8 ;
	 public static final String BILLINGEMAILID  = "BILLINGEMAILID" ;
	 public static final int BILLINGEMAILID_IDX  = 9 ;
	 public static final String CURRENCY  = "CURRENCY" ;
	 public static final int CURRENCY_IDX  = 10 ;
	 public static final String DISCOUNTRATE  = "DISCOUNTRATE" ;
	 public static final int DISCOUNTRATE_IDX  = 11 ;
	 public static final String BILLSENT  = "BILLSENT" ;
	 public static final int BILLSENT_IDX  = 12 ;
	 public static final String USAGENOTIFYLIMIT  = "USAGENOTIFYLIMIT" ;
	 public static final int USAGENOTIFYLIMIT_IDX  = 13 ;
	 public static final String USAGENOTIFYEMAIL  = "USAGENOTIFYEMAIL" ;
	 public static final int USAGENOTIFYEMAIL_IDX  = 14 ;
	 public static final String ISNOTIFIED  = "ISNOTIFIED" ;
	 public static final int ISNOTIFIED_IDX  = 15 ;
	 public static final String ROUNDOFFVALUE  = "ROUNDOFFVALUE" ;
	 public static final int ROUNDOFFVALUE_IDX  = 16 ;
	 public static final String ISACTIVECONTRACT  = "ISACTIVECONTRACT" ;
	 public static final int ISACTIVECONTRACT_IDX  = 17 ;
	 public static final String BILLUNCLOSED  = "BILLUNCLOSED" ;
	 public static final int BILLUNCLOSED_IDX  = 18 ;
	 public static final String REPORTDATEFORMAT  = "REPORTDATEFORMAT" ;
	 public static final int REPORTDATEFORMAT_IDX  = 19 ;
	 public static final String BILLINGREPORTTYPE  = "BILLINGREPORTTYPE" ;
	 public static final int BILLINGREPORTTYPE_IDX  = 20 ;
	 public static final String CONTRACTNAME  = "CONTRACTNAME" ;
	 public static final int CONTRACTNAME_IDX  = 21 ;
	 public static final String CONTRACTNO  = "CONTRACTNO" ;
	 public static final int CONTRACTNO_IDX  = 22 ;
	 public static final String CONSUMEDDURINGTOPUP  = "CONSUMEDDURINGTOPUP" ;
	 public static final int CONSUMEDDURINGTOPUP_IDX  = 23 ;
	 public static final String ROUNDOFF_TS  = "ROUNDOFF_TS" ;
	 public static final int ROUNDOFF_TS_IDX  = 24 ;
	 public static final String DESCRIPTION  = "DESCRIPTION" ;
	 public static final int DESCRIPTION_IDX  = 25 ;
	 public static final String PAYBEFORE  = "PAYBEFORE" ;
	 public static final int PAYBEFORE_IDX  = 26 ;
	 public static final String BASECHARGE  = "BASECHARGE" ;
	 public static final int BASECHARGE_IDX  = 27 ;
	 public static final String ALLOWANCE  = "ALLOWANCE" ;
	 public static final int ALLOWANCE_IDX  = 28 ;
	 public static final String OVERRIDESPCOST  = "OVERRIDESPCOST" ;
	 public static final int OVERRIDESPCOST_IDX  = 29 ;
	 public static final String HELPDESKID  = "HELPDESKID" ;
	 /**
	  * HELPDESKID is the last column at index 30, so the next added column would take 31.
	  */
	 public static final int HELPDESKID_IDX  = 30 ;

}

/*
 * Defines the "MaintenanceContract" table name and twenty column names, each with an int index
 * from 1 to 20 in declaration order.
 */
package com.adventnet.asset;

public final  class MAINTENANCECONTRACT 
{
    /**
     * Private constructor; the class is a constant holder only.
     */
    private MAINTENANCECONTRACT(){};
    public static final String TABLE = "MaintenanceContract";
    public static final String CONTRACTID = "CONTRACTID";
    public static final int CONTRACTID_IDX = 1;
    public static final String CUSTOMCONTRACTID = "CUSTOMCONTRACTID";
    public static final int CUSTOMCONTRACTID_IDX = 2;
    public static final String CONTRACTNAME = "CONTRACTNAME";
    public static final int CONTRACTNAME_IDX = 3;
    public static final String COMMENTS = "COMMENTS";
    public static final int COMMENTS_IDX = 4;
    public static final String SUPPORT = "SUPPORT";
    public static final int SUPPORT_IDX = 5;
    public static final String MAINTENANCEVENDOR = "MAINTENANCEVENDOR";
    public static final int MAINTENANCEVENDOR_IDX = 6;
    public static final String CATEGORYID = "CATEGORYID";
    public static final int CATEGORYID_IDX = 7;
    /**
     * ESCALATEBEFORE and ESCALATETOID at 8 and 9 are only names; no escalation logic exists in
     * this class.
     */
    public static final String ESCALATEBEFORE = "ESCALATEBEFORE";
    public static final int ESCALATEBEFORE_IDX = 8;
    public static final String ESCALATETOID = "ESCALATETOID";
    public static final int ESCALATETOID_IDX = 9;
    public static final String CREATEDBY = "CREATEDBY";
    public static final int CREATEDBY_IDX = 10;
    public static final String CREATEDDATE = "CREATEDDATE";
    public static final int CREATEDDATE_IDX = 11;
    /**
     * FROMDATE and TODATE here are written without underscores, while BACKUPAPPROVERDETAILS uses
     * FROM_DATE and TO_DATE.
     */
    public static final String FROMDATE = "FROMDATE";
    public static final int FROMDATE_IDX = 12;
    public static final String TODATE = "TODATE";
    public static final int TODATE_IDX = 13;
    public static final String TOTALPRICE = "TOTALPRICE";
    public static final int TOTALPRICE_IDX = 14;
    public static final String STATUSID = "STATUSID";
    public static final int STATUSID_IDX = 15;
    /**
     * Three IS-prefixed names run consecutively, ISESCALATED at 16, ISRENEWED at 17 and
     * ISMAINCONTRACT at 18, before HELPDESKID and IS_ACCOUNT_ACTIVE close the list at 19 and 20.
     */
    public static final String ISESCALATED = "ISESCALATED";
    public static final int ISESCALATED_IDX = 16;
    public static final String ISRENEWED = "ISRENEWED";
    public static final int ISRENEWED_IDX = 17;
    public static final String ISMAINCONTRACT = "ISMAINCONTRACT";
    public static final int ISMAINCONTRACT_IDX = 18;
    public static final String HELPDESKID = "HELPDESKID";
    public static final int HELPDESKID_IDX = 19;
    public static final String IS_ACCOUNT_ACTIVE = "IS_ACCOUNT_ACTIVE";
    public static final int IS_ACCOUNT_ACTIVE_IDX = 20;
}

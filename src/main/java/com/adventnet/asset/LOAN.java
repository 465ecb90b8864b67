/*
 * Names the "Loan" table and sixteen columns, giving each an int index 1 through 16 in declaration
 * order.
 */
package com.adventnet.asset;

public final  class LOAN 
{
    /**
     * Private constructor prevents instances; all fields are static.
     */
    private LOAN(){};
    public static final String TABLE = "Loan";
    public static final String LOANID = "LOANID";
    public static final int LOANID_IDX = 1;
    public static final String LOANCUSTOMID = "LOANCUSTOMID";
    public static final int LOANCUSTOMID_IDX = 2;
    public static final String USERID = "USERID";
    public static final int USERID_IDX = 3;
    public static final String DEPTID = "DEPTID";
    public static final int DEPTID_IDX = 4;
    public static final String SITEID = "SITEID";
    public static final int SITEID_IDX = 5;
    /**
     * STARTTIME, ENDTIME, EXTENDEDTO and RETURNEDON occupy consecutive indexes 6 to 9; only names
     * and positions live here, with no date handling.
     */
    public static final String STARTTIME = "STARTTIME";
    public static final int STARTTIME_IDX = 6;
    public static final String ENDTIME = "ENDTIME";
    public static final int ENDTIME_IDX = 7;
    public static final String EXTENDEDTO = "EXTENDEDTO";
    public static final int EXTENDEDTO_IDX = 8;
    public static final String RETURNEDON = "RETURNEDON";
    public static final int RETURNEDON_IDX = 9;
    /**
     * STATUS at 10 is a plain column name, whereas LICENSEAGREEMENT and MAINTENANCECONTRACT use
     * STATUSID; the strings differ and cannot be swapped.
     */
    public static final String STATUS = "STATUS";
    public static final int STATUS_IDX = 10;
    /**
     * ISESCALATED appears in LICENSEAGREEMENT and MAINTENANCECONTRACT too, at indexes 19 and 16,
     * against 11 here.
     */
    public static final String ISESCALATED = "ISESCALATED";
    public static final int ISESCALATED_IDX = 11;
    public static final String CREATEDBY = "CREATEDBY";
    public static final int CREATEDBY_IDX = 12;
    public static final String CREATEDON = "CREATEDON";
    public static final int CREATEDON_IDX = 13;
    public static final String COMMENTS = "COMMENTS";
    public static final int COMMENTS_IDX = 14;
    public static final String HELPDESKID = "HELPDESKID";
    public static final int HELPDESKID_IDX = 15;
    public static final String IS_ACCOUNT_ACTIVE = "IS_ACCOUNT_ACTIVE";
    public static final int IS_ACCOUNT_ACTIVE_IDX = 16;
}

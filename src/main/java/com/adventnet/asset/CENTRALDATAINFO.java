/*
 * Defines the "CentralDataInfo" table name and nine column names, each with an int index counting
 * 1 to 9 in the order written.
 */
package com.adventnet.asset;

public final  class CENTRALDATAINFO 
{
    private CENTRALDATAINFO(){};
    /**
     * The table string is mixed case, while every column string is upper case and identical to its
     * field name.
     */
    public static final String TABLE = "CentralDataInfo";
    public static final String CENTRALDATAID = "CENTRALDATAID";
    public static final int CENTRALDATAID_IDX = 1;
    public static final String DATA = "DATA";
    public static final int DATA_IDX = 2;
    public static final String SITEID = "SITEID";
    public static final int SITEID_IDX = 3;
    public static final String RECEIVEDTIME = "RECEIVEDTIME";
    public static final int RECEIVEDTIME_IDX = 4;
    public static final String IMPORTEDTIME = "IMPORTEDTIME";
    public static final int IMPORTEDTIME_IDX = 5;
    public static final String IMPORTSTATUS = "IMPORTSTATUS";
    public static final int IMPORTSTATUS_IDX = 6;
    public static final String COMMENTS = "COMMENTS";
    public static final int COMMENTS_IDX = 7;
    public static final String HELPDESKID = "HELPDESKID";
    public static final int HELPDESKID_IDX = 8;
    /**
     * HELPDESKID at 8 and IS_ACCOUNT_ACTIVE at 9 take the last two positions, as in several
     * sibling classes.
     */
    public static final String IS_ACCOUNT_ACTIVE = "IS_ACCOUNT_ACTIVE";
    public static final int IS_ACCOUNT_ACTIVE_IDX = 9;
}

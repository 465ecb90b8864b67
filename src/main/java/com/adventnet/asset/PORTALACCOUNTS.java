/*
 * Supplies the "PortalAccounts" table name and seven column names, pairing each with an int index
 * from 1 to 7 in declaration order.
 */
package com.adventnet.asset;

public final  class PORTALACCOUNTS 
{
    /**
     * Private constructor; only static constants are exposed.
     */
    private PORTALACCOUNTS(){};
    public static final String TABLE = "PortalAccounts";
    public static final String ID = "ID";
    public static final int ID_IDX = 1;
    public static final String ACCOUNTID = "ACCOUNTID";
    public static final int ACCOUNTID_IDX = 2;
    public static final String STATUSID = "STATUSID";
    public static final int STATUSID_IDX = 3;
    public static final String ARCHIVEDTIME = "ARCHIVEDTIME";
    public static final int ARCHIVEDTIME_IDX = 4;
    public static final String CIID = "CIID";
    public static final int CIID_IDX = 5;
    public static final String SALESREP_ID = "SALESREP_ID";
    public static final int SALESREP_ID_IDX = 6;
    /**
     * HELPDESKID at 7 ends the list; unlike most classes here, there is no IS_ACCOUNT_ACTIVE
     * column.
     */
    public static final String HELPDESKID = "HELPDESKID";
    public static final int HELPDESKID_IDX = 7;
}

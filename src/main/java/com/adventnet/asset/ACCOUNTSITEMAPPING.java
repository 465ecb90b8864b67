/*
 * Holds the table name "AccountSiteMapping" and three column names as string constants, each
 * followed by an int index; the indexes run 1 to 3 in declaration order.
 */
package com.adventnet.asset;

public final  class ACCOUNTSITEMAPPING 
{
    private ACCOUNTSITEMAPPING(){};
    public static final String TABLE = "AccountSiteMapping";
    public static final String ACCOUNTID = "ACCOUNTID";
    public static final int ACCOUNTID_IDX = 1;
    public static final String SITEID = "SITEID";
    public static final int SITEID_IDX = 2;
    public static final String IS_ACCOUNT_ACTIVE = "IS_ACCOUNT_ACTIVE";
    public static final int IS_ACCOUNT_ACTIVE_IDX = 3;
}

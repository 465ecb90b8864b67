/*
 * Supplies the "AssetReplenishments" table name and nine column names, each paired with a 1-based
 * int index in declaration order. All fields are static final literals, so Java inlines them into
 * code compiled against this class, and a changed value takes effect there only after that code is
 * recompiled.
 */
package com.adventnet.asset;

public final  class ASSETREPLENISHMENTS 
{
    private ASSETREPLENISHMENTS(){};
    public static final String TABLE = "AssetReplenishments";
    public static final String ASSETREPLENISHMENTID = "ASSETREPLENISHMENTID";
    public static final int ASSETREPLENISHMENTID_IDX = 1;
    public static final String CREATEDBY = "CREATEDBY";
    public static final int CREATEDBY_IDX = 2;
    public static final String SITEID = "SITEID";
    public static final int SITEID_IDX = 3;
    public static final String PRODUCTTYPEID = "PRODUCTTYPEID";
    public static final int PRODUCTTYPEID_IDX = 4;
    public static final String PRODUCTID = "PRODUCTID";
    public static final int PRODUCTID_IDX = 5;
    public static final String THRESHOLDCOUNT = "THRESHOLDCOUNT";
    public static final int THRESHOLDCOUNT_IDX = 6;
    public static final String ISNOTIFICATIONSENT = "ISNOTIFICATIONSENT";
    public static final int ISNOTIFICATIONSENT_IDX = 7;
    public static final String HELPDESKID = "HELPDESKID";
    public static final int HELPDESKID_IDX = 8;
    public static final String IS_ACCOUNT_ACTIVE = "IS_ACCOUNT_ACTIVE";
    /**
     * Index 9 here equals the column count, since the sequence has no gaps.
     */
    public static final int IS_ACCOUNT_ACTIVE_IDX = 9;
}

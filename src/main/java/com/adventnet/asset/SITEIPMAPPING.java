package com.adventnet.asset;

/**
 * This class holds the constants related to the SiteIPMapping table.
 */
public final class SITEIPMAPPING{
    /**
     * The class holds only static constants, and the private constructor keeps it from being
     * instantiated.
     */
    private SITEIPMAPPING(){}

    /**
     * The table name keeps its mixed case. Positions run from 1 to 6 without gaps.
     */
    public static final String TABLE = "SiteIPMapping";

    /**
     * The column name of the table.
     */
    public static final String ID = "ID";

    /**
     * The index position of the column ID in the table.
     */
    public static final int ID_IDX = 1;

    /**
     * The column name of the table.
     */
    public static final String SITEID = "SITEID";

    /**
     * The index position of the column SITEID in the table.
     */
    public static final int SITEID_IDX = 2;

    /**
     * The column name of the table.
     */
    public static final String IPADDRESS = "IPADDRESS";

    /**
     * The index position of the column IPADDRESS in the table.
     */
    public static final int IPADDRESS_IDX = 3;

    /**
     * The column name of the table.
     */
    public static final String UPDATEDBY = "UPDATEDBY";

    /**
     * The index position of the column UPDATEDBY in the table.
     */
    public static final int UPDATEDBY_IDX = 4;

    /**
     * The column name of the table.
     */
    public static final String HELPDESKID = "HELPDESKID";

    /**
     * The index position of the column HELPDESKID in the table.
     */
    public static final int HELPDESKID_IDX = 5;
    
    /**
     * IS_ACCOUNT_ACTIVE is the last column, at 6. A column added after it takes 7.
     */
    public static final String IS_ACCOUNT_ACTIVE = "IS_ACCOUNT_ACTIVE";
    
    /**
    * The index position of the column IS_ACCOUNT_ACTIVE in the table.
    */
    public static final int IS_ACCOUNT_ACTIVE_IDX = 6;
}

package com.adventnet.asset;

/**
 * This class holds the constants related to the SiteRoleToUserMapping table.
 */ 
public final class SITEROLETOUSERMAPPING{
    /**
     * The class holds only static constants, and the private constructor keeps it from being
     * instantiated.
     */
    private SITEROLETOUSERMAPPING(){}

    /**
     * Positions run from 1 to 7 without gaps, in the same order as REGIONROLETOUSERMAPPING, with
     * SITEID in place of REGIONID.
     */
    public static final String TABLE = "SiteRoleToUserMapping";

    /**
     * The column name of the table.
     */
    public static final String MAPPINGID = "MAPPINGID";

    /**
     * The index position of the column MAPPINGID in the table.
     */
    public static final int MAPPINGID_IDX = 1;

    /**
     * The column name of the table.
     */
    public static final String ORGROLEID = "ORGROLEID";

    /**
     * The index position of the column ORGROLEID in the table.
     */
    public static final int ORGROLEID_IDX = 2;

    /**
     * The column name of the table.
     */
    public static final String USERID = "USERID";

    /**
     * The index position of the column USERID in the table.
     */
    public static final int USERID_IDX = 3;

    /**
     * The column name of the table.
     */
    public static final String SITEID = "SITEID";

    /**
     * The index position of the column SITEID in the table.
     */
    public static final int SITEID_IDX = 4;

    /**
     * The column name of the table.
     */
    public static final String HELPDESKID = "HELPDESKID";

    /**
     * The index position of the column HELPDESKID in the table.
     */
    public static final int HELPDESKID_IDX = 5;
    
     /**
      * ACCOUNTID at 6 comes after HELPDESKID at 5.
      */
     public static final String ACCOUNTID = "ACCOUNTID";

    /**
     * The index position of the column ACCOUNTID in the table.
     */
     public static final int ACCOUNTID_IDX = 6;
     
     /**
      * IS_ACCOUNT_ACTIVE is the last column, at 7.
      */
     public static final String IS_ACCOUNT_ACTIVE = "IS_ACCOUNT_ACTIVE";
    
    /**
    * The index position of the column IS_ACCOUNT_ACTIVE in the table.
    */
    public static final int IS_ACCOUNT_ACTIVE_IDX = 7;
}

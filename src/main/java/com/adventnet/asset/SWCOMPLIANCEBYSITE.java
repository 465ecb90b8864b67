package com.adventnet.asset;

/**
 * Holds the name of the SWComplianceBySite table and, for each column, its name and its position.
 * Positions run from 1 to 14 without gaps.
 */
public final class SWCOMPLIANCEBYSITE{
    /**
     * The class holds only static constants, and the private constructor keeps it from being
     * instantiated.
     */
    private SWCOMPLIANCEBYSITE(){}

    /**
     * The table name is in mixed case, while the column names are in upper case.
     */
    public static final String TABLE = "SWComplianceBySite";

    /**
     * The column name of the table.
     */
    public static final String SWCOMPID = "SWCOMPID";

    /**
     * The index position of the column SWCOMPID in the table.
     */
    public static final int SWCOMPID_IDX = 1;

    /**
     * The column name of the table.
     */
    public static final String SOFTWAREID = "SOFTWAREID";

    /**
     * The index position of the column SOFTWAREID in the table.
     */
    public static final int SOFTWAREID_IDX = 2;

    /**
     * The column name of the table.
     */
    public static final String SITEID = "SITEID";

    /**
     * The index position of the column SITEID in the table.
     */
    public static final int SITEID_IDX = 3;

    /**
     * The column name of the table.
     */
    public static final String TOTALSITELICENSES = "TOTALSITELICENSES";

    /**
     * The index position of the column TOTALSITELICENSES in the table.
     */
    public static final int TOTALSITELICENSES_IDX = 4;

    /**
     * The column name of the table.
     */
    public static final String INSTALLED = "INSTALLED";

    /**
     * The index position of the column INSTALLED in the table.
     */
    public static final int INSTALLED_IDX = 5;

    /**
     * The column name of the table.
     */
    public static final String ALLOCATED = "ALLOCATED";

    /**
     * The index position of the column ALLOCATED in the table.
     */
    public static final int ALLOCATED_IDX = 6;

    /**
     * The column name of the table.
     */
    public static final String ALLOCATEDTODOWNGRADESW = "ALLOCATEDTODOWNGRADESW";

    /**
     * The index position of the column ALLOCATEDTODOWNGRADESW in the table.
     */
    public static final int ALLOCATEDTODOWNGRADESW_IDX = 7;

    /**
     * The column name of the table.
     */
    public static final String AVAILABLE = "AVAILABLE";

    /**
     * The index position of the column AVAILABLE in the table.
     */
    public static final int AVAILABLE_IDX = 8;

    /**
     * The column name of the table.
     */
    public static final String FREQUENTLYUSED = "FREQUENTLYUSED";

    /**
     * The index position of the column FREQUENTLYUSED in the table.
     */
    public static final int FREQUENTLYUSED_IDX = 9;

    /**
     * The column name of the table.
     */
    public static final String RARELYUSED = "RARELYUSED";

    /**
     * The index position of the column RARELYUSED in the table.
     */
    public static final int RARELYUSED_IDX = 10;

    /**
     * The column name of the table.
     */
    public static final String OCCASIONALLYUSED = "OCCASIONALLYUSED";

    /**
     * The index position of the column OCCASIONALLYUSED in the table.
     */
    public static final int OCCASIONALLYUSED_IDX = 11;

    /**
     * The column name of the table.
     */
    public static final String CALCOUNT = "CALCOUNT";

    /**
     * The index position of the column CALCOUNT in the table.
     */
    public static final int CALCOUNT_IDX = 12;

    /**
     * The column name of the table.
     */
    public static final String SWCOMPLIANCETYPEID = "SWCOMPLIANCETYPEID";

    /**
     * The index position of the column SWCOMPLIANCETYPEID in the table.
     */
    public static final int SWCOMPLIANCETYPEID_IDX = 13;
    
    /**
     * IS_ACCOUNT_ACTIVE is the last column, at 14. This table has no HELPDESKID column, so it
     * directly follows SWCOMPLIANCETYPEID at 13. A column added after it takes 15.
     */
    public static final String IS_ACCOUNT_ACTIVE = "IS_ACCOUNT_ACTIVE";
    
    /**
    * The index position of the column IS_ACCOUNT_ACTIVE in the table.
    */
    public static final int IS_ACCOUNT_ACTIVE_IDX = 14;
}

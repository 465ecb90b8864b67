package com.adventnet.asset;

/**
 * Holds the name of the SoftwareLicenses table and, for each column, its name and its position.
 * Positions run from 1 to 17 without gaps. The first column is RESOURCEID, the same name as the
 * first column of RESOURCES.
 */
public final class SOFTWARELICENSES{
    /**
     * The class holds only static constants, and the private constructor keeps it from being
     * instantiated.
     */
    private SOFTWARELICENSES(){}

    /**
     * The table name is in mixed case, while the column names are in upper case.
     */
    public static final String TABLE = "SoftwareLicenses";

    /**
     * The column name of the table.
     */
    public static final String RESOURCEID = "RESOURCEID";

    /**
     * The index position of the column RESOURCEID in the table.
     */
    public static final int RESOURCEID_IDX = 1;

    /**
     * The column name of the table.
     */
    public static final String LICENSEKEY = "LICENSEKEY";

    /**
     * The index position of the column LICENSEKEY in the table.
     */
    public static final int LICENSEKEY_IDX = 2;

    /**
     * The column name of the table.
     */
    public static final String LICENSETYPEID = "LICENSETYPEID";

    /**
     * The index position of the column LICENSETYPEID in the table.
     */
    public static final int LICENSETYPEID_IDX = 3;

    /**
     * The column name of the table.
     */
    public static final String LICENSEOPTIONID = "LICENSEOPTIONID";

    /**
     * The index position of the column LICENSEOPTIONID in the table.
     */
    public static final int LICENSEOPTIONID_IDX = 4;

    /**
     * The column name of the table.
     */
    public static final String DEPTID = "DEPTID";

    /**
     * The index position of the column DEPTID in the table.
     */
    public static final int DEPTID_IDX = 5;

    /**
     * The column name of the table.
     */
    public static final String PRODUCTID = "PRODUCTID";

    /**
     * The index position of the column PRODUCTID in the table.
     */
    public static final int PRODUCTID_IDX = 6;

    /**
     * The column name of the table.
     */
    public static final String INSTALLATIONSCOUNT = "INSTALLATIONSCOUNT";

    /**
     * The index position of the column INSTALLATIONSCOUNT in the table.
     */
    public static final int INSTALLATIONSCOUNT_IDX = 7;

    /**
     * The column name of the table.
     */
    public static final String UPGRADEDCOUNT = "UPGRADEDCOUNT";

    /**
     * The index position of the column UPGRADEDCOUNT in the table.
     */
    public static final int UPGRADEDCOUNT_IDX = 8;

    /**
     * The column name of the table.
     */
    public static final String ISUPGRADELICENSE = "ISUPGRADELICENSE";

    /**
     * The index position of the column ISUPGRADELICENSE in the table.
     */
    public static final int ISUPGRADELICENSE_IDX = 9;

    /**
     * The column name of the table.
     */
    public static final String ISDOWNGRADELICENSE = "ISDOWNGRADELICENSE";

    /**
     * The index position of the column ISDOWNGRADELICENSE in the table.
     */
    public static final int ISDOWNGRADELICENSE_IDX = 10;

    /**
     * The column name of the table.
     */
    public static final String ISPARTIALUPGRADE = "ISPARTIALUPGRADE";

    /**
     * The index position of the column ISPARTIALUPGRADE in the table.
     */
    public static final int ISPARTIALUPGRADE_IDX = 11;

    /**
     * The column name of the table.
     */
    public static final String ISRENEWED = "ISRENEWED";

    /**
     * The index position of the column ISRENEWED in the table.
     */
    public static final int ISRENEWED_IDX = 12;

    /**
     * The column name of the table.
     */
    public static final String ALLOCATED = "ALLOCATED";

    /**
     * The index position of the column ALLOCATED in the table.
     */
    public static final int ALLOCATED_IDX = 13;

    /**
     * The column name of the table.
     */
    public static final String STATUSID = "STATUSID";

    /**
     * The index position of the column STATUSID in the table.
     */
    public static final int STATUSID_IDX = 14;

    /**
     * The column name of the table.
     */
    public static final String DESCRIPTION = "DESCRIPTION";

    /**
     * The index position of the column DESCRIPTION in the table.
     */
    public static final int DESCRIPTION_IDX = 15;

    /**
     * The column name of the table.
     */
    public static final String HELPDESKID = "HELPDESKID";

    /**
     * The index position of the column HELPDESKID in the table.
     */
    public static final int HELPDESKID_IDX = 16;
    
    /**
     * IS_ACCOUNT_ACTIVE is the last column, at 17, directly after HELPDESKID at 16. ALLOCATED is
     * 13 here but 6 in SWCOMPLIANCEBYSITE, so indexes must come from this class.
     */
    public static final String IS_ACCOUNT_ACTIVE = "IS_ACCOUNT_ACTIVE";
    
    /**
    * The index position of the column IS_ACCOUNT_ACTIVE in the table.
    */
    public static final int IS_ACCOUNT_ACTIVE_IDX = 17;
}

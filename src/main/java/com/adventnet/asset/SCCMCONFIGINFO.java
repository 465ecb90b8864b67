package com.adventnet.asset;

/**
 * This class holds the constants related to the SCCMConfigInfo table.
 */
public final class SCCMCONFIGINFO{
    /**
     * The class holds only static constants, and the private constructor keeps it from being
     * instantiated.
     */
    private SCCMCONFIGINFO(){}

    /**
     * The table name keeps its mixed case. Positions run from 1 to 10 without gaps.
     */
    public static final String TABLE = "SCCMConfigInfo";

    /**
     * The column name of the table.
     */
    public static final String SCCMID = "SCCMID";

    /**
     * The index position of the column SCCMID in the table.
     */
    public static final int SCCMID_IDX = 1;

    /**
     * The column name of the table.
     */
    public static final String NAME = "NAME";

    /**
     * The index position of the column NAME in the table.
     */
    public static final int NAME_IDX = 2;

    /**
     * The column name of the table.
     */
    public static final String DESCRIPTION = "DESCRIPTION";

    /**
     * The index position of the column DESCRIPTION in the table.
     */
    public static final int DESCRIPTION_IDX = 3;

    /**
     * The column name of the table.
     */
    public static final String HOSTNAME = "HOSTNAME";

    /**
     * The index position of the column HOSTNAME in the table.
     */
    public static final int HOSTNAME_IDX = 4;

    /**
     * The column name of the table.
     */
    public static final String PORT = "PORT";

    /**
     * The index position of the column PORT in the table.
     */
    public static final int PORT_IDX = 5;

    /**
     * The column name of the table.
     */
    public static final String DBNAME = "DBNAME";

    /**
     * The index position of the column DBNAME in the table.
     */
    public static final int DBNAME_IDX = 6;

    /**
     * The column name of the table.
     */
    public static final String CREDENTIALID = "CREDENTIALID";

    /**
     * The index position of the column CREDENTIALID in the table.
     */
    public static final int CREDENTIALID_IDX = 7;

    /**
     * The column name of the table.
     */
    public static final String SCHEDULE_ID = "SCHEDULE_ID";

    /**
     * The index position of the column SCHEDULE_ID in the table.
     */
    public static final int SCHEDULE_ID_IDX = 8;

    /**
     * The column name of the table.
     */
    public static final String ASSOCIATEDTOSITE = "ASSOCIATEDTOSITE";

    /**
     * The index position of the column ASSOCIATEDTOSITE in the table.
     */
    public static final int ASSOCIATEDTOSITE_IDX = 9;
    
    /**
     * IS_ACCOUNT_ACTIVE is the last column, at 10. This table has no HELPDESKID column, so it
     * directly follows ASSOCIATEDTOSITE at 9.
     */
    public static final String IS_ACCOUNT_ACTIVE = "IS_ACCOUNT_ACTIVE";
    
    /**
    * The index position of the column IS_ACCOUNT_ACTIVE in the table.
    */
    public static final int IS_ACCOUNT_ACTIVE_IDX = 10;
}

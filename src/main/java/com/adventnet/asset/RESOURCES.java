package com.adventnet.asset;

/**
 * Holds the name of the Resources table and, for each column, its name and its position. Positions
 * run from 1 to 33 without gaps. Several names here also appear in other tables at other
 * positions: HELPDESKID, CREATEDBY, DESCRIPTION, SITEID, VENDORID and CIID. For example, CREATEDBY
 * is 30 here but 8 in PURCHASEREQUEST, so an index must never be taken from another table's class.
 */
public final class RESOURCES{
    /**
     * The class holds only static constants, and the private constructor keeps it from being
     * instantiated.
     */
    private RESOURCES(){}

    /**
     * The table name is in mixed case, while the column names are in upper case.
     */
    public static final String TABLE = "Resources";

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
    public static final String HELPDESKID = "HELPDESKID";

    /**
     * The index position of the column HELPDESKID in the table.
     */
    public static final int HELPDESKID_IDX = 2;

    /**
     * The column name of the table.
     */
    public static final String RESOURCENAME = "RESOURCENAME";

    /**
     * The index position of the column RESOURCENAME in the table.
     */
    public static final int RESOURCENAME_IDX = 3;

    /**
     * The column name of the table.
     */
    public static final String ACQUISITIONDATE = "ACQUISITIONDATE";

    /**
     * The index position of the column ACQUISITIONDATE in the table.
     */
    public static final int ACQUISITIONDATE_IDX = 4;

    /**
     * The column name of the table.
     */
    public static final String WARRANTYEXPIRY = "WARRANTYEXPIRY";

    /**
     * The index position of the column WARRANTYEXPIRY in the table.
     */
    public static final int WARRANTYEXPIRY_IDX = 5;

    /**
     * The column name of the table.
     */
    public static final String EXPIRYDATE = "EXPIRYDATE";

    /**
     * The index position of the column EXPIRYDATE in the table.
     */
    public static final int EXPIRYDATE_IDX = 6;

    /**
     * The column name of the table.
     */
    public static final String COMPONENTID = "COMPONENTID";

    /**
     * The index position of the column COMPONENTID in the table.
     */
    public static final int COMPONENTID_IDX = 7;

    /**
     * The column name of the table.
     */
    public static final String ASSETTAG = "ASSETTAG";

    /**
     * The index position of the column ASSETTAG in the table.
     */
    public static final int ASSETTAG_IDX = 8;

    /**
     * The column name of the table.
     */
    public static final String SERIALNO = "SERIALNO";

    /**
     * The index position of the column SERIALNO in the table.
     */
    public static final int SERIALNO_IDX = 9;

    /**
     * The column name of the table.
     */
    public static final String BARCODEID = "BARCODEID";

    /**
     * The index position of the column BARCODEID in the table.
     */
    public static final int BARCODEID_IDX = 10;

    /**
     * The column name of the table.
     */
    public static final String PURCHASELOTID = "PURCHASELOTID";

    /**
     * The index position of the column PURCHASELOTID in the table.
     */
    public static final int PURCHASELOTID_IDX = 11;

    /**
     * The column name of the table.
     */
    public static final String VENDORID = "VENDORID";

    /**
     * The index position of the column VENDORID in the table.
     */
    public static final int VENDORID_IDX = 12;

    /**
     * The column name of the table.
     */
    public static final String RESOURCESTATEID = "RESOURCESTATEID";

    /**
     * The index position of the column RESOURCESTATEID in the table.
     */
    public static final int RESOURCESTATEID_IDX = 13;

    /**
     * The column name of the table.
     */
    public static final String CIID = "CIID";

    /**
     * The index position of the column CIID in the table.
     */
    public static final int CIID_IDX = 14;

    /**
     * The column name of the table.
     */
    public static final String SITEID = "SITEID";

    /**
     * The index position of the column SITEID in the table.
     */
    public static final int SITEID_IDX = 15;

    /**
     * The column name of the table.
     */
    public static final String ISDEPRECIATIONCONFIGURED = "ISDEPRECIATIONCONFIGURED";

    /**
     * The index position of the column ISDEPRECIATIONCONFIGURED in the table.
     */
    public static final int ISDEPRECIATIONCONFIGURED_IDX = 16;

    /**
     * The column name of the table.
     */
    public static final String ISDEPRECIATIONCALCULATED = "ISDEPRECIATIONCALCULATED";

    /**
     * The index position of the column ISDEPRECIATIONCALCULATED in the table.
     */
    public static final int ISDEPRECIATIONCALCULATED_IDX = 17;

    /**
     * The column name of the table.
     */
    public static final String ISPERSONAL = "ISPERSONAL";

    /**
     * The index position of the column ISPERSONAL in the table.
     */
    public static final int ISPERSONAL_IDX = 18;

    /**
     * The column name of the table.
     */
    public static final String DESCRIPTION = "DESCRIPTION";

    /**
     * The index position of the column DESCRIPTION in the table.
     */
    public static final int DESCRIPTION_IDX = 19;

    /**
     * The column name of the table.
     */
    public static final String LOCATION = "LOCATION";

    /**
     * The index position of the column LOCATION in the table.
     */
    public static final int LOCATION_IDX = 20;

    /**
     * The column name of the table.
     */
    public static final String UPTIME = "UPTIME";

    /**
     * The index position of the column UPTIME in the table.
     */
    public static final int UPTIME_IDX = 21;

    /**
     * The column name of the table.
     */
    public static final String SYSNAME = "SYSNAME";

    /**
     * The index position of the column SYSNAME in the table.
     */
    public static final int SYSNAME_IDX = 22;

    /**
     * The column name of the table.
     */
    public static final String SCANSERIALNUMBER = "SCANSERIALNUMBER";

    /**
     * The index position of the column SCANSERIALNUMBER in the table.
     */
    public static final int SCANSERIALNUMBER_IDX = 23;

    /**
     * The column name of the table.
     */
    public static final String ISLOANABLE = "ISLOANABLE";

    /**
     * The index position of the column ISLOANABLE in the table.
     */
    public static final int ISLOANABLE_IDX = 24;

    /**
     * The column name of the table.
     */
    public static final String IPADDRESSES = "IPADDRESSES";

    /**
     * The index position of the column IPADDRESSES in the table.
     */
    public static final int IPADDRESSES_IDX = 25;

    /**
     * The column name of the table.
     */
    public static final String PRIMARYIPADDRESS = "PRIMARYIPADDRESS";

    /**
     * The index position of the column PRIMARYIPADDRESS in the table.
     */
    public static final int PRIMARYIPADDRESS_IDX = 26;

    /**
     * The column name of the table.
     */
    public static final String MACADDRESSES = "MACADDRESSES";

    /**
     * The index position of the column MACADDRESSES in the table.
     */
    public static final int MACADDRESSES_IDX = 27;

    /**
     * The column name of the table.
     */
    public static final String CREATEDTIME = "CREATEDTIME";

    /**
     * The index position of the column CREATEDTIME in the table.
     */
    public static final int CREATEDTIME_IDX = 28;

    /**
     * The column name of the table.
     */
    public static final String MODIFIEDTIME = "MODIFIEDTIME";

    /**
     * The index position of the column MODIFIEDTIME in the table.
     */
    public static final int MODIFIEDTIME_IDX = 29;

    /**
     * The column name of the table.
     */
    public static final String CREATEDBY = "CREATEDBY";

    /**
     * The index position of the column CREATEDBY in the table.
     */
    public static final int CREATEDBY_IDX = 30;

    /**
     * The column name of the table.
     */
    public static final String MODIFIEDBY = "MODIFIEDBY";

    /**
     * The index position of the column MODIFIEDBY in the table.
     */
    public static final int MODIFIEDBY_IDX = 31;

    /**
     * The column name of the table.
     */
    public static final String CHASSISTYPEID = "CHASSISTYPEID";

    /**
     * The index position of the column CHASSISTYPEID in the table.
     */
    public static final int CHASSISTYPEID_IDX = 32;
    
     /**
      * IS_ACCOUNT_ACTIVE is the last column, at 33. Unlike most tables here, HELPDESKID sits near
      * the front, at 2, rather than just before this column.
      */
     public static final String IS_ACCOUNT_ACTIVE = "IS_ACCOUNT_ACTIVE";
    
    /**
    * The index position of the column IS_ACCOUNT_ACTIVE in the table.
    */
    public static final int IS_ACCOUNT_ACTIVE_IDX = 33;
}

package com.adventnet.asset;

/**
 * Holds the name of the PurchaseRequest table and, for each column, its name and its position in
 * the table. Positions run from 1 to 20 with no gaps, in the same order as the columns of the
 * table.
 */
public final class PURCHASEREQUEST{
    /**
     * The class holds only static constants, and the private constructor keeps it from being
     * instantiated.
     */
    private PURCHASEREQUEST(){}

    /**
     * The table name is in mixed case, while the column names are in upper case.
     */
    public static final String TABLE = "PurchaseRequest";

    /**
     * The column name of the table.
     */
    public static final String REQUESTID = "REQUESTID";

    /**
     * The index position of the column REQUESTID in the table.
     */
    public static final int REQUESTID_IDX = 1;

    /**
     * The column name of the table.
     */
    public static final String SUBJECT = "SUBJECT";

    /**
     * The index position of the column SUBJECT in the table.
     */
    public static final int SUBJECT_IDX = 2;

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
    public static final String REQUESTEDDATE = "REQUESTEDDATE";

    /**
     * The index position of the column REQUESTEDDATE in the table.
     */
    public static final int REQUESTEDDATE_IDX = 4;

    /**
     * The column name of the table.
     */
    public static final String DATEREQUIRED = "DATEREQUIRED";

    /**
     * The index position of the column DATEREQUIRED in the table.
     */
    public static final int DATEREQUIRED_IDX = 5;

    /**
     * The column name of the table.
     */
    public static final String SHIPPING_DETAILS = "SHIPPING_DETAILS";

    /**
     * The index position of the column SHIPPING_DETAILS in the table.
     */
    public static final int SHIPPING_DETAILS_IDX = 6;

    /**
     * The column name of the table.
     */
    public static final String COMMENTS = "COMMENTS";

    /**
     * The index position of the column COMMENTS in the table.
     */
    public static final int COMMENTS_IDX = 7;

    /**
     * The column name of the table.
     */
    public static final String CREATEDBY = "CREATEDBY";

    /**
     * The index position of the column CREATEDBY in the table.
     */
    public static final int CREATEDBY_IDX = 8;

    /**
     * The column name of the table.
     */
    public static final String REQUESTEDBY = "REQUESTEDBY";

    /**
     * The index position of the column REQUESTEDBY in the table.
     */
    public static final int REQUESTEDBY_IDX = 9;

    /**
     * The column name of the table.
     */
    public static final String TECHNICIANID = "TECHNICIANID";

    /**
     * The index position of the column TECHNICIANID in the table.
     */
    public static final int TECHNICIANID_IDX = 10;

    /**
     * The column name of the table.
     */
    public static final String COSTCENTERID = "COSTCENTERID";

    /**
     * The index position of the column COSTCENTERID in the table.
     */
    public static final int COSTCENTERID_IDX = 11;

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
    public static final String PRIORITYID = "PRIORITYID";

    /**
     * The index position of the column PRIORITYID in the table.
     */
    public static final int PRIORITYID_IDX = 13;

    /**
     * The column name of the table.
     */
    public static final String SITEID = "SITEID";

    /**
     * The index position of the column SITEID in the table.
     */
    public static final int SITEID_IDX = 14;

    /**
     * The column name of the table.
     */
    public static final String STATUSID = "STATUSID";

    /**
     * The index position of the column STATUSID in the table.
     */
    public static final int STATUSID_IDX = 15;

    /**
     * The column name of the table.
     */
    public static final String TYPEID = "TYPEID";

    /**
     * The index position of the column TYPEID in the table.
     */
    public static final int TYPEID_IDX = 16;

    /**
     * The column name of the table.
     */
    public static final String CREATEDDATE = "CREATEDDATE";

    /**
     * The index position of the column CREATEDDATE in the table.
     */
    public static final int CREATEDDATE_IDX = 17;

    /**
     * The column name of the table.
     */
    public static final String ISOVERDUENOTIFIED = "ISOVERDUENOTIFIED";

    /**
     * The index position of the column ISOVERDUENOTIFIED in the table.
     */
    public static final int ISOVERDUENOTIFIED_IDX = 18;
	
     /**
      * HELPDESKID is at 19 in this table but at 37 in PURCHASEORDER. Use the index from the class
      * of the table being read.
      */
     public static final String HELPDESKID = "HELPDESKID";
    
   /**
    * The index position of the column HELPDESKID in the table.
    */
   public static final int HELPDESKID_IDX = 19;
   
    /**
     * IS_ACCOUNT_ACTIVE is the last column, at 20. A column added after it takes 21.
     */
    public static final String IS_ACCOUNT_ACTIVE = "IS_ACCOUNT_ACTIVE";
    
    /**
    * The index position of the column IS_ACCOUNT_ACTIVE in the table.
    */
    public static final int IS_ACCOUNT_ACTIVE_IDX = 20;
}

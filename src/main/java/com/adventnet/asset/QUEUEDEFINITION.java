package com.adventnet.asset;

/**
 * Holds the name of the QueueDefinition table and, for each column, its name and its position.
 * Positions run from 1 to 10 without gaps.
 */
public final class QUEUEDEFINITION{
    /**
     * The class holds only static constants, and the private constructor keeps it from being
     * instantiated.
     */
    private QUEUEDEFINITION(){}

    /**
     * The table name is in mixed case, while the column names are in upper case.
     */
    public static final String TABLE = "QueueDefinition";

    /**
     * The column name of the table.
     */
    public static final String QUEUEID = "QUEUEID";

    /**
     * The index position of the column QUEUEID in the table.
     */
    public static final int QUEUEID_IDX = 1;

    /**
     * The column name of the table.
     */
    public static final String QUEUENAME = "QUEUENAME";

    /**
     * The index position of the column QUEUENAME in the table.
     */
    public static final int QUEUENAME_IDX = 2;

    /**
     * The column name of the table.
     */
    public static final String QUEUEDESCRIPTION = "QUEUEDESCRIPTION";

    /**
     * The index position of the column QUEUEDESCRIPTION in the table.
     */
    public static final int QUEUEDESCRIPTION_IDX = 3;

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
    public static final String SENDERNAME = "SENDERNAME";

    /**
     * The index position of the column SENDERNAME in the table.
     */
    public static final int SENDERNAME_IDX = 5;

    /**
     * The column name of the table.
     */
    public static final String REPLYADDRESS = "REPLYADDRESS";

    /**
     * The index position of the column REPLYADDRESS in the table.
     */
    public static final int REPLYADDRESS_IDX = 6;

    /**
     * The column name of the table.
     */
    public static final String CIID = "CIID";

    /**
     * The index position of the column CIID in the table.
     */
    public static final int CIID_IDX = 7;

    /**
     * The column name of the table.
     */
     public static final String ISDELETED = "ISDELETED";

     /**
      * The index position of the column ISDELETED in the table.
      */
     public static final int ISDELETED_IDX = 8;
	 
	 /**
	  * The column name of the table, at position 9.
	  */
	 public static final String HELPDESKID = "HELPDESKID";
    
   /**
    * The index position of the column HELPDESKID in the table.
   */
   public static final int HELPDESKID_IDX = 9;
   
   /**
    * IS_ACCOUNT_ACTIVE is the last column, at 10.
    */
   public static final String IS_ACCOUNT_ACTIVE = "IS_ACCOUNT_ACTIVE";
    
    /**
    * The index position of the column IS_ACCOUNT_ACTIVE in the table.
    */
    public static final int IS_ACCOUNT_ACTIVE_IDX = 10;
}

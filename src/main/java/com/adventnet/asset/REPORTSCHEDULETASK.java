package com.adventnet.asset;

/**
 * Holds the name of the ReportScheduleTask table and, for each column, its name and its position.
 * Positions run from 1 to 11 without gaps.
 */
public final class REPORTSCHEDULETASK{
    /**
     * The class holds only static constants, and the private constructor keeps it from being
     * instantiated.
     */
    private REPORTSCHEDULETASK(){}

    /**
     * The table name is in mixed case, while the column names are in upper case.
     */
    public static final String TABLE = "ReportScheduleTask";

    /**
     * The column name of the table.
     */
    public static final String TASKID = "TASKID";

    /**
     * The index position of the column TASKID in the table.
     */
    public static final int TASKID_IDX = 1;

    /**
     * The column name of the table.
     */
    public static final String INSTANCE_ID = "INSTANCE_ID";

    /**
     * The index position of the column INSTANCE_ID in the table.
     */
    public static final int INSTANCE_ID_IDX = 2;

    /**
     * The column name of the table.
     */
    public static final String SCHEDULENAME = "SCHEDULENAME";

    /**
     * The index position of the column SCHEDULENAME in the table.
     */
    public static final int SCHEDULENAME_IDX = 3;

    /**
     * The column name of the table.
     */
    public static final String SCHEDULELOCATION = "SCHEDULELOCATION";

    /**
     * The index position of the column SCHEDULELOCATION in the table.
     */
    public static final int SCHEDULELOCATION_IDX = 4;

    /**
     * The column name of the table.
     */
    public static final String MAILID = "MAILID";

    /**
     * The index position of the column MAILID in the table.
     */
    public static final int MAILID_IDX = 5;

    /**
     * The column name of the table.
     */
    public static final String SUBJECT = "SUBJECT";

    /**
     * The index position of the column SUBJECT in the table.
     */
    public static final int SUBJECT_IDX = 6;

    /**
     * The column name of the table.
     */
    public static final String MESSAGE = "MESSAGE";

    /**
     * The index position of the column MESSAGE in the table.
     */
    public static final int MESSAGE_IDX = 7;

    /**
     * The column name of the table.
     */
    public static final String OWNERID = "OWNERID";

    /**
     * The index position of the column OWNERID in the table.
     */
    public static final int OWNERID_IDX = 8;

    /**
     * The column name of the table.
     */
    public static final String REPORT_TYPE = "REPORT_TYPE";

    /**
     * The index position of the column REPORT_TYPE in the table.
     */
    public static final int REPORT_TYPE_IDX = 9;
	 /**
	  * The column name of the table. HELPDESKID is at position 10, directly after REPORT_TYPE.
	  */
	 public static final String HELPDESKID = "HELPDESKID";
    
    /**
    * The index position of the column HELPDESKID in the table.
    */
    public static final int HELPDESKID_IDX = 10;
    
      /**
       * IS_ACCOUNT_ACTIVE is the last column, at 11. A column added after it takes 12.
       */
      public static final String IS_ACCOUNT_ACTIVE = "IS_ACCOUNT_ACTIVE";
    
    /**
    * The index position of the column IS_ACCOUNT_ACTIVE in the table.
    */
    public static final int IS_ACCOUNT_ACTIVE_IDX = 11;
}

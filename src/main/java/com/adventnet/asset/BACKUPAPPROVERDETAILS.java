/*
 * Lists the "BackupApproverDetails" table name and eleven column names, each with an int index
 * from 1 to 11 in declaration order.
 */
package com.adventnet.asset;

public final  class BACKUPAPPROVERDETAILS 
{
    /**
     * Private constructor; the class exists only for its static constants.
     */
    private BACKUPAPPROVERDETAILS(){};
    public static final String TABLE = "BackupApproverDetails";
    /**
     * Column strings in this class keep underscores between words, such as CREATED_BY, whereas
     * ASSETREPLENISHMENTS spells its matching column CREATEDBY, so the strings are not
     * interchangeable across classes.
     */
    public static final String BACKUP_CONFIG_ID = "BACKUP_CONFIG_ID";
    public static final int BACKUP_CONFIG_ID_IDX = 1;
    public static final String FROM_DATE = "FROM_DATE";
    public static final int FROM_DATE_IDX = 2;
    public static final String TO_DATE = "TO_DATE";
    public static final int TO_DATE_IDX = 3;
    public static final String USER_ID = "USER_ID";
    public static final int USER_ID_IDX = 4;
    public static final String BACKUP_APPROVERID = "BACKUP_APPROVERID";
    public static final int BACKUP_APPROVERID_IDX = 5;
    public static final String MOVE_PENDING_APPROVALS = "MOVE_PENDING_APPROVALS";
    public static final int MOVE_PENDING_APPROVALS_IDX = 6;
    public static final String IS_PENDING_MOVED = "IS_PENDING_MOVED";
    public static final int IS_PENDING_MOVED_IDX = 7;
    public static final String COMMENTS = "COMMENTS";
    public static final int COMMENTS_IDX = 8;
    public static final String CREATED_BY = "CREATED_BY";
    public static final int CREATED_BY_IDX = 9;
    public static final String CREATED_TIME = "CREATED_TIME";
    public static final int CREATED_TIME_IDX = 10;
    public static final String IS_ACCOUNT_ACTIVE = "IS_ACCOUNT_ACTIVE";
    public static final int IS_ACCOUNT_ACTIVE_IDX = 11;
}

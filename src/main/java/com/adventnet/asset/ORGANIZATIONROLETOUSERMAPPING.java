/*
 * Lists the "OrganizationRoleToUserMapping" table name and six column names, each with an int
 * index 1 to 6 in declaration order.
 */
package com.adventnet.asset;

public final  class ORGANIZATIONROLETOUSERMAPPING 
{
    /**
     * Private constructor keeps the class from being instantiated.
     */
    private ORGANIZATIONROLETOUSERMAPPING(){};
    public static final String TABLE = "OrganizationRoleToUserMapping";
    public static final String MAPPINGID = "MAPPINGID";
    public static final int MAPPINGID_IDX = 1;
    public static final String ORGROLEID = "ORGROLEID";
    public static final int ORGROLEID_IDX = 2;
    public static final String USERID = "USERID";
    public static final int USERID_IDX = 3;
    public static final String HELPDESKID = "HELPDESKID";
    public static final int HELPDESKID_IDX = 4;
    /**
     * ACCOUNTID sits at 5 here but at 6 in DEPTROLETOUSERMAPPING, which adds DEPTID before
     * HELPDESKID.
     */
    public static final String ACCOUNTID = "ACCOUNTID";
    public static final int ACCOUNTID_IDX = 5;
    public static final String IS_ACCOUNT_ACTIVE = "IS_ACCOUNT_ACTIVE";
    public static final int IS_ACCOUNT_ACTIVE_IDX = 6;
}

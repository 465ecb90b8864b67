/*
 * Names the "DepartmentDefinition" table and nine columns, giving each an int index 1 through 9 in
 * declaration order.
 */
package com.adventnet.asset;

public final  class DEPARTMENTDEFINITION 
{
    /**
     * Prevents instantiation; every member is a static constant.
     */
    private DEPARTMENTDEFINITION(){};
    public static final String TABLE = "DepartmentDefinition";
    public static final String DEPTID = "DEPTID";
    public static final int DEPTID_IDX = 1;
    public static final String DEPTNAME = "DEPTNAME";
    public static final int DEPTNAME_IDX = 2;
    public static final String DEPTHEADID = "DEPTHEADID";
    public static final int DEPTHEADID_IDX = 3;
    public static final String PHONENO = "PHONENO";
    public static final int PHONENO_IDX = 4;
    public static final String FAX = "FAX";
    public static final int FAX_IDX = 5;
    public static final String SITEID = "SITEID";
    public static final int SITEID_IDX = 6;
    public static final String DEPTDESC = "DEPTDESC";
    public static final int DEPTDESC_IDX = 7;
    /**
     * ISDELETED sits at 8, directly before IS_ACCOUNT_ACTIVE at 9; this class has no HELPDESKID
     * column, unlike DEPTROLETOUSERMAPPING, which also carries DEPTID.
     */
    public static final String ISDELETED = "ISDELETED";
    public static final int ISDELETED_IDX = 8;
    public static final String IS_ACCOUNT_ACTIVE = "IS_ACCOUNT_ACTIVE";
    public static final int IS_ACCOUNT_ACTIVE_IDX = 9;
}

/*
 * Provides the name "CI" and thirteen column names, each with an int index running 1 to 13 in
 * declaration order; the class name, the table string and the CIID column share the same two
 * letters.
 */
package com.adventnet.asset;

public final  class CI 
{
    /**
     * The private constructor keeps the class uninstantiable.
     */
    private CI(){};
    public static final String TABLE = "CI";
    public static final String CIID = "CIID";
    public static final int CIID_IDX = 1;
    public static final String CITYPEID = "CITYPEID";
    public static final int CITYPEID_IDX = 2;
    public static final String CINAME = "CINAME";
    public static final int CINAME_IDX = 3;
    public static final String DESCRIPTION = "DESCRIPTION";
    public static final int DESCRIPTION_IDX = 4;
    public static final String LABEL = "LABEL";
    public static final int LABEL_IDX = 5;
    public static final String CREATEDDATE = "CREATEDDATE";
    public static final int CREATEDDATE_IDX = 6;
    public static final String LASTMODIFIED = "LASTMODIFIED";
    public static final int LASTMODIFIED_IDX = 7;
    /**
     * VERSION and LASTMODIFIED are only column names here; nothing in this class tracks or
     * increments them.
     */
    public static final String VERSION = "VERSION";
    public static final int VERSION_IDX = 8;
    public static final String LIFECYCLEGROUPIDENTIFIER = "LIFECYCLEGROUPIDENTIFIER";
    public static final int LIFECYCLEGROUPIDENTIFIER_IDX = 9;
    public static final String SITEID = "SITEID";
    public static final int SITEID_IDX = 10;
    public static final String STATUSID = "STATUSID";
    public static final int STATUSID_IDX = 11;
    public static final String HELPDESKID = "HELPDESKID";
    public static final int HELPDESKID_IDX = 12;
    /**
     * As in most classes here, IS_ACCOUNT_ACTIVE takes the final index, 13 in this case.
     */
    public static final String IS_ACCOUNT_ACTIVE = "IS_ACCOUNT_ACTIVE";
    public static final int IS_ACCOUNT_ACTIVE_IDX = 13;
}

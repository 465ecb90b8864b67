/*
 * Names the "AccountStatus" table and its four columns, pairing each column string with an int
 * index numbered 1 to 4.
 */
package com.adventnet.asset;

public final  class ACCOUNTSTATUS 
{
    /**
     * Private, so nothing outside the class can instantiate it.
     */
    private ACCOUNTSTATUS(){};
    public static final String TABLE = "AccountStatus";
    public static final String ID = "ID";
    public static final int ID_IDX = 1;
    public static final String NAME = "NAME";
    public static final int NAME_IDX = 2;
    public static final String DESCRIPTION = "DESCRIPTION";
    public static final int DESCRIPTION_IDX = 3;
    public static final String IS_ACTIVE = "IS_ACTIVE";
    public static final int IS_ACTIVE_IDX = 4;
}

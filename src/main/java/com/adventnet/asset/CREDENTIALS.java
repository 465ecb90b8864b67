/*
 * Supplies the "Credentials" table name and eight column names, each paired with an int index from
 * 1 to 8 following declaration order.
 */
package com.adventnet.asset;

public final  class CREDENTIALS 
{
    /**
     * Private and empty, so the class serves only as a holder of static constants.
     */
    private CREDENTIALS(){};
    public static final String TABLE = "Credentials";
    public static final String CREDENTIALID = "CREDENTIALID";
    public static final int CREDENTIALID_IDX = 1;
    public static final String NAME = "NAME";
    public static final int NAME_IDX = 2;
    public static final String DESCRIPTION = "DESCRIPTION";
    public static final int DESCRIPTION_IDX = 3;
    public static final String PROTOCOLID = "PROTOCOLID";
    public static final int PROTOCOLID_IDX = 4;
    public static final String USERNAME = "USERNAME";
    public static final int USERNAME_IDX = 5;
    /**
     * PASSWORDID is a plain column-name constant; the class itself holds no data, only names and
     * positions.
     */
    public static final String PASSWORDID = "PASSWORDID";
    public static final int PASSWORDID_IDX = 6;
    public static final String HELPDESKID = "HELPDESKID";
    public static final int HELPDESKID_IDX = 7;
    public static final String IS_ACCOUNT_ACTIVE = "IS_ACCOUNT_ACTIVE";
    public static final int IS_ACCOUNT_ACTIVE_IDX = 8;
}

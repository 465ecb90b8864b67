/*
 * Supplies the "DomainInfo" table name and nine column names, pairing each with an int index from
 * 1 to 9 in declaration order.
 */
package com.adventnet.asset;

public final  class DOMAININFO 
{
    /**
     * Private constructor, so code outside the class cannot create an instance.
     */
    private DOMAININFO(){};
    public static final String TABLE = "DomainInfo";
    public static final String DOMAINID = "DOMAINID";
    public static final int DOMAINID_IDX = 1;
    public static final String DOMAINNAME = "DOMAINNAME";
    public static final int DOMAINNAME_IDX = 2;
    public static final String CANONICALNAME = "CANONICALNAME";
    public static final int CANONICALNAME_IDX = 3;
    public static final String DISCOVERYSTATUS = "DISCOVERYSTATUS";
    public static final int DISCOVERYSTATUS_IDX = 4;
    public static final String COMMENTS = "COMMENTS";
    public static final int COMMENTS_IDX = 5;
    public static final String LASTDISCOVEREDTIME = "LASTDISCOVEREDTIME";
    public static final int LASTDISCOVEREDTIME_IDX = 6;
    public static final String ISPUBLIC = "ISPUBLIC";
    public static final int ISPUBLIC_IDX = 7;
    /**
     * LASTSCANTOTALCOUNT at 8 is the only column name in this class with no counterpart among the
     * other classes shown.
     */
    public static final String LASTSCANTOTALCOUNT = "LASTSCANTOTALCOUNT";
    public static final int LASTSCANTOTALCOUNT_IDX = 8;
    public static final String IS_ACCOUNT_ACTIVE = "IS_ACCOUNT_ACTIVE";
    public static final int IS_ACCOUNT_ACTIVE_IDX = 9;
}

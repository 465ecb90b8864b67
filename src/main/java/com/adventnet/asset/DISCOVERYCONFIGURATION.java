/*
 * Defines the "DiscoveryConfiguration" table name and ten column names, each with an int index
 * numbered 1 to 10 in declaration order.
 */
package com.adventnet.asset;

public final  class DISCOVERYCONFIGURATION 
{
    /**
     * Private constructor, so the class cannot be instantiated from outside.
     */
    private DISCOVERYCONFIGURATION(){};
    public static final String TABLE = "DiscoveryConfiguration";
    public static final String NETWORKID = "NETWORKID";
    public static final int NETWORKID_IDX = 1;
    public static final String NETWORKADDRESS = "NETWORKADDRESS";
    public static final int NETWORKADDRESS_IDX = 2;
    public static final String FROMIPADDRESS = "FROMIPADDRESS";
    public static final int FROMIPADDRESS_IDX = 3;
    public static final String TOIPADDRESS = "TOIPADDRESS";
    public static final int TOIPADDRESS_IDX = 4;
    public static final String ISRANGESCAN = "ISRANGESCAN";
    public static final int ISRANGESCAN_IDX = 5;
    /**
     * DOMAININFO declares the same DISCOVERYSTATUS and LASTDISCOVEREDTIME strings at indexes 4 and
     * 6, against 6 and 7 here, so an index is valid only with its own class.
     */
    public static final String DISCOVERYSTATUS = "DISCOVERYSTATUS";
    public static final int DISCOVERYSTATUS_IDX = 6;
    public static final String LASTDISCOVEREDTIME = "LASTDISCOVEREDTIME";
    public static final int LASTDISCOVEREDTIME_IDX = 7;
    public static final String DESCRIPTION = "DESCRIPTION";
    public static final int DESCRIPTION_IDX = 8;
    public static final String WINDOWSAGENTSCAN = "WINDOWSAGENTSCAN";
    public static final int WINDOWSAGENTSCAN_IDX = 9;
    public static final String IS_ACCOUNT_ACTIVE = "IS_ACCOUNT_ACTIVE";
    public static final int IS_ACCOUNT_ACTIVE_IDX = 10;
}

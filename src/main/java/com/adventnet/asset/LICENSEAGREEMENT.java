/*
 * Gathers the "LicenseAgreement" table name and twenty-five column names, each followed by an int
 * index counting 1 to 25 in declaration order, the longest set among these classes. Because the
 * indexes are consecutive literals, inserting a column in the middle means renumbering every later
 * _IDX constant by hand; for example, a new column after EXPIRYDATE at 8 would push POCUSTOMID
 * from 9 to 10 and IS_ACCOUNT_ACTIVE from 25 to 26.
 */
package com.adventnet.asset;

public final  class LICENSEAGREEMENT 
{
    /**
     * Private constructor; the class has only static members.
     */
    private LICENSEAGREEMENT(){};
    public static final String TABLE = "LicenseAgreement";
    public static final String AGREEMENTID = "AGREEMENTID";
    public static final int AGREEMENTID_IDX = 1;
    public static final String AGREEMENTNUMBER = "AGREEMENTNUMBER";
    public static final int AGREEMENTNUMBER_IDX = 2;
    public static final String AUTHORIZATIONNUMBER = "AUTHORIZATIONNUMBER";
    public static final int AUTHORIZATIONNUMBER_IDX = 3;
    public static final String SWMANUFACTURERID = "SWMANUFACTURERID";
    public static final int SWMANUFACTURERID_IDX = 4;
    public static final String VENDORID = "VENDORID";
    public static final int VENDORID_IDX = 5;
    public static final String STATUSID = "STATUSID";
    public static final int STATUSID_IDX = 6;
    public static final String ACQUISITIONDATE = "ACQUISITIONDATE";
    public static final int ACQUISITIONDATE_IDX = 7;
    public static final String EXPIRYDATE = "EXPIRYDATE";
    public static final int EXPIRYDATE_IDX = 8;
    public static final String POCUSTOMID = "POCUSTOMID";
    public static final int POCUSTOMID_IDX = 9;
    public static final String PONAME = "PONAME";
    public static final int PONAME_IDX = 10;
    public static final String PURCHASEDATE = "PURCHASEDATE";
    public static final int PURCHASEDATE_IDX = 11;
    public static final String PODESCRIPTION = "PODESCRIPTION";
    public static final int PODESCRIPTION_IDX = 12;
    public static final String INVOICENUMBER = "INVOICENUMBER";
    public static final int INVOICENUMBER_IDX = 13;
    public static final String INVOICEDATE = "INVOICEDATE";
    public static final int INVOICEDATE_IDX = 14;
    public static final String TOTALPRICE = "TOTALPRICE";
    public static final int TOTALPRICE_IDX = 15;
    public static final String NOTIFYBEFORE = "NOTIFYBEFORE";
    public static final int NOTIFYBEFORE_IDX = 16;
    public static final String NOTIFYTOID = "NOTIFYTOID";
    public static final int NOTIFYTOID_IDX = 17;
    public static final String NOTIFICATIONID = "NOTIFICATIONID";
    public static final int NOTIFICATIONID_IDX = 18;
    public static final String ISESCALATED = "ISESCALATED";
    public static final int ISESCALATED_IDX = 19;
    /**
     * SITEID sits at 20 here, much later than in LOAN where it is 5, so one SITEID index cannot be
     * reused across classes.
     */
    public static final String SITEID = "SITEID";
    public static final int SITEID_IDX = 20;
    public static final String CREATEDBY = "CREATEDBY";
    public static final int CREATEDBY_IDX = 21;
    public static final String TERMS = "TERMS";
    public static final int TERMS_IDX = 22;
    public static final String DESCRIPTION = "DESCRIPTION";
    public static final int DESCRIPTION_IDX = 23;
    /**
     * HELPDESKID at 24 and IS_ACCOUNT_ACTIVE at 25 take the last two positions, as in several
     * other classes here.
     */
    public static final String HELPDESKID = "HELPDESKID";
    public static final int HELPDESKID_IDX = 24;
    public static final String IS_ACCOUNT_ACTIVE = "IS_ACCOUNT_ACTIVE";
    public static final int IS_ACCOUNT_ACTIVE_IDX = 25;
}

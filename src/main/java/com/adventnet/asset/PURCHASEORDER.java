package com.adventnet.asset;

/**
 * Holds the name of the PurchaseOrder table and, for each column, its name and its position in the
 * table. Positions start at 1 and run to 38 without gaps. Each _IDX value has to follow the column
 * order of the table, so a new column takes the next free number, 39.
 */
public final class PURCHASEORDER{
    /**
     * The class holds only static constants, and the private constructor keeps it from being
     * instantiated.
     */
    private PURCHASEORDER(){}

    /**
     * The table name is in mixed case, while the class name and every column name are in upper
     * case.
     */
    public static final String TABLE = "PurchaseOrder";

    /**
     * <p> </p>
     * <br>PURCHASEORDERID
     */
    public static final String PURCHASEORDERID = "PURCHASEORDERID";

    /**
     * The index position of the column PURCHASEORDERID in the table.
     */
    public static final int PURCHASEORDERID_IDX = 1;

    /**
     * <p> </p>
     * <br>REQUESTERID
     */
    public static final String REQUESTERID = "REQUESTERID";

    /**
     * The index position of the column REQUESTERID in the table.
     */
    public static final int REQUESTERID_IDX = 2;

    /**
     * <p> </p>
     * <br>VENDORID
     */
    public static final String VENDORID = "VENDORID";

    /**
     * The index position of the column VENDORID in the table.
     */
    public static final int VENDORID_IDX = 3;

    /**
     * <p> </p>
     * <br>STATUSID
     */
    public static final String STATUSID = "STATUSID";

    /**
     * The index position of the column STATUSID in the table.
     */
    public static final int STATUSID_IDX = 4;

    /**
     * <p> </p>
     * <br>DATEORDERED
     */
    public static final String DATEORDERED = "DATEORDERED";

    /**
     * The index position of the column DATEORDERED in the table.
     */
    public static final int DATEORDERED_IDX = 5;

    /**
     * <p> </p>
     * <br>DATEREQUIRED
     */
    public static final String DATEREQUIRED = "DATEREQUIRED";

    /**
     * The index position of the column DATEREQUIRED in the table.
     */
    public static final int DATEREQUIRED_IDX = 6;

    /**
     * <p> </p>
     * <br>DATERECEIVED
     */
    public static final String DATERECEIVED = "DATERECEIVED";

    /**
     * The index position of the column DATERECEIVED in the table.
     */
    public static final int DATERECEIVED_IDX = 7;

    /**
     * <p> </p>
     * <br>SHIPPINGPRICE
     */
    public static final String SHIPPINGPRICE = "SHIPPINGPRICE";

    /**
     * The index position of the column SHIPPINGPRICE in the table.
     */
    public static final int SHIPPINGPRICE_IDX = 8;

    /**
     * <p> </p>
     * <br>SALESTAX
     */
    public static final String SALESTAX = "SALESTAX";

    /**
     * The index position of the column SALESTAX in the table.
     */
    public static final int SALESTAX_IDX = 9;

    /**
     * <p> </p>
     * <br>PRICEADJUST
     */
    public static final String PRICEADJUST = "PRICEADJUST";

    /**
     * The index position of the column PRICEADJUST in the table.
     */
    public static final int PRICEADJUST_IDX = 10;

    /**
     * <p> </p>
     * <br>TOTALPRICE
     */
    public static final String TOTALPRICE = "TOTALPRICE";

    /**
     * The index position of the column TOTALPRICE in the table.
     */
    public static final int TOTALPRICE_IDX = 11;

    /**
     * <p> </p>
     * <br>PAYMENTTERMS
     */
    public static final String PAYMENTTERMS = "PAYMENTTERMS";

    /**
     * The index position of the column PAYMENTTERMS in the table.
     */
    public static final int PAYMENTTERMS_IDX = 12;

    /**
     * <p> </p>
     * <br>SHIPPINGINFO
     */
    public static final String SHIPPINGINFO = "SHIPPINGINFO";

    /**
     * The index position of the column SHIPPINGINFO in the table.
     */
    public static final int SHIPPINGINFO_IDX = 13;

    /**
     * <p> </p>
     * <br>COMMENTS
     */
    public static final String COMMENTS = "COMMENTS";

    /**
     * The index position of the column COMMENTS in the table.
     */
    public static final int COMMENTS_IDX = 14;

    /**
     * <p> </p>
     * <br>SHIPTO
     */
    public static final String SHIPTO = "SHIPTO";

    /**
     * The index position of the column SHIPTO in the table.
     */
    public static final int SHIPTO_IDX = 15;

    /**
     * <p> </p>
     * <br>BILLTO
     */
    public static final String BILLTO = "BILLTO";

    /**
     * The index position of the column BILLTO in the table.
     */
    public static final int BILLTO_IDX = 16;

    /**
     * <p> </p>
     * <br>ISPURCHASE
     */
    public static final String ISPURCHASE = "ISPURCHASE";

    /**
     * The index position of the column ISPURCHASE in the table.
     */
    public static final int ISPURCHASE_IDX = 17;

    /**
     * <p> </p>
     * <br>POCUSTOMID
     */
    public static final String POCUSTOMID = "POCUSTOMID";

    /**
     * The index position of the column POCUSTOMID in the table.
     */
    public static final int POCUSTOMID_IDX = 18;

    /**
     * <p> </p>
     * <br>PONAME
     */
    public static final String PONAME = "PONAME";

    /**
     * The index position of the column PONAME in the table.
     */
    public static final int PONAME_IDX = 19;

    /**
     * <p> </p>
     * <br>INCLUDESHIPPING
     */
    public static final String INCLUDESHIPPING = "INCLUDESHIPPING";

    /**
     * The index position of the column INCLUDESHIPPING in the table.
     */
    public static final int INCLUDESHIPPING_IDX = 20;

    /**
     * <p> </p>
     * <br>TERMS
     */
    public static final String TERMS = "TERMS";

    /**
     * The index position of the column TERMS in the table.
     */
    public static final int TERMS_IDX = 21;

    /**
     * <p> </p>
     * <br>REMARKS
     */
    public static final String REMARKS = "REMARKS";

    /**
     * The index position of the column REMARKS in the table.
     */
    public static final int REMARKS_IDX = 22;
    
    /**
     * The column name of the table. As with every name constant here, the string is the same text
     * as the constant's own identifier.
     */
    public static final String GLCODE = "GLCODE";

    /**
     * The index position of the column GLCODE in the table.
     */
    public static final int GLCODE_IDX = 23;
    
    /**
     * The column name of the table, at position 24.
     */
    public static final String COSTCENTER = "COSTCENTER";

    /**
     * The index position of the column COSTCENTER in the table.
     */
    public static final int COSTCENTER_IDX = 24;
    
    /**
     * The column name of the table, at position 25.
     */
    public static final String OWNERID = "OWNERID";

    /**
     * The index position of the column OWNERID in the table.
     */
    public static final int OWNERID_IDX = 25;
    
    /**
     * SALESTAXPERCENT at 26 is a separate column from SALESTAX at 9. Their names and indexes
     * cannot stand in for each other.
     */
    public static final String SALESTAXPERCENT = "SALESTAXPERCENT";
    
    /**
     * The index position of the column SALESTAXPERCENT in the table.
     */
     public static final int SALESTAXPERCENT_IDX = 26;

     /**
      * ADDITIONALTAX (27) and ADDITIONALTAXPERCENT (28) sit next to each other, unlike SALESTAX
      * and SALESTAXPERCENT.
      */
     public static final String ADDITIONALTAX = "ADDITIONALTAX";
    
    /**
     * The index position of the column ADDITIONALTAX in the table.
     */
     public static final int ADDITIONALTAX_IDX = 27;
     
     /**
      * The column name of the table, at position 28.
      */
     public static final String ADDITIONALTAXPERCENT = "ADDITIONALTAXPERCENT";
    
    /**
     * The index position of the column ADDITIONALTAXPERCENT in the table.
     */
     public static final int ADDITIONALTAXPERCENT_IDX = 28;
     /**
      * DISCOUNT (29) and DISCOUNTPERCENT (30) are adjacent columns.
      */
     public static final String DISCOUNT = "DISCOUNT";
    
    /**
     * The index position of the column DISCOUNT in the table.
     */
     public static final int DISCOUNT_IDX = 29;
     
     /**
      * The column name of the table, at position 30.
      */
     public static final String DISCOUNTPERCENT = "DISCOUNTPERCENT";
    
    /**
     * The index position of the column DISCOUNTPERCENT in the table.
     */
     public static final int DISCOUNTPERCENT_IDX = 30;
     
     /**
    * The column name of the table.
    */
    public static final String SIGNAUTHORITY = "SIGNAUTHORITY";
    /**
    * The index position of the column SIGNAUTHORITY in the table.
    */
    public static final int SIGNAUTHORITY_IDX = 31;

    /**
     * <p> </p>
     * <br>MULTIAPPROVAL_STATUS
     */
    public static final String MULTIAPPROVAL_STATUS = "MULTIAPPROVAL_STATUS";

    /**
     * The index position of the column MULTIAPPROVAL_STATUS in the table.
     */
    public static final int MULTIAPPROVAL_STATUS_IDX = 32;
    
    /**
     * The column name of the table, at position 33.
     */
    public static final String ISOVERDUENOTIFIED = "ISOVERDUENOTIFIED";
    
    /**
    * The index position of the column ISOVERDUENOTIFIED in the table.
    */
    public static final int ISOVERDUENOTIFIED_IDX = 33;

    
    /**
     * The column name of the table, at position 34.
     */
    public static final String ISAPPROVALENABLED = "ISAPPROVALENABLED";
    
    /**
     * The index position of the column ISAPPROVALENABLED in the table.
     */
     public static final int ISAPPROVALENABLED_IDX = 34;
    /**
     * ORDEREDDATE (35) and RECEIVEDDATE (36) are separate columns from DATEORDERED (5) and
     * DATERECEIVED (7). A lookup by index has to use the index that belongs to the exact name.
     */
    public static final String ORDEREDDATE = "ORDEREDDATE";
    
    /**
     * The index position of the column ORDEREDDATE in the table.
     */
     public static final int ORDEREDDATE_IDX = 35;
   
    /**
     * The column name of the table, at position 36.
     */
    public static final String RECEIVEDDATE = "RECEIVEDDATE";
    
    /**
     * The index position of the column RECEIVEDDATE in the table.
     */
     public static final int RECEIVEDDATE_IDX = 36;
	 
	 /**
	  * HELPDESKID is at 37 here. Other tables in this package hold the same column name at other
	  * positions, so an index only means something together with this class.
	  */
	 public static final String HELPDESKID = "HELPDESKID";
    
   /**
    * The index position of the column HELPDESKID in the table.
    */
   public static final int HELPDESKID_IDX = 37;
   
     /**
      * IS_ACCOUNT_ACTIVE is the last column, at 38. A column added after it takes 39.
      */
     public static final String IS_ACCOUNT_ACTIVE = "IS_ACCOUNT_ACTIVE";
    
    /**
    * The index position of the column IS_ACCOUNT_ACTIVE in the table.
    */
    public static final int IS_ACCOUNT_ACTIVE_IDX = 38;
    
}

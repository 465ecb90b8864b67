package com.adventnet.mspdesk;

public final class AZUREDOMAINACCOUNTMAPPING {
	
	/** Table Name : AzureDomainAccountMapping **/
    public static final String TABLE = "AzureDomainAccountMapping";

    /** Column Name : DOMAINID **/
    public static final String DOMAINID = "DOMAINID";
    /** Column Index : DOMAINID **/
    public static final int DOMAINID_IDX = 1;

    /** Column Name : ACCOUNTID **/
    public static final String ACCOUNTID = "ACCOUNTID";
    /** Column Index : ACCOUNTID **/
    public static final int ACCOUNTID_IDX = 2;
    
    private AZUREDOMAINACCOUNTMAPPING() {
    	
    }

}

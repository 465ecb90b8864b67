/*
 * Names the RequesterAccountMapping table and its USERID, ACCOUNTID and IS_ACCOUNT_ACTIVE columns
 * as String constants, with index constants numbered 1 to 3 in declaration order.
 */
package com.adventnet.mspdesk;

public final class REQUESTERACCOUNTMAPPING 
{
	/**
	 * Private constructor blocks instantiation.
	 */
	private REQUESTERACCOUNTMAPPING(){}
	/**
	 * Table name
	 */
	public static final String TABLE = "RequesterAccountMapping";

	/**
	 * Field 'USERID'
	 */
	public static final String USERID = "USERID";
	public static final int USERID_IDX = 1;

	/**
	 * Field 'ACCOUNTID'
	 */
	public static final String ACCOUNTID = "ACCOUNTID";
	public static final int ACCOUNTID_IDX = 2;

	/**
	 * Field 'IS_ACCOUNT_ACTIVE'
	 */
	public static final String IS_ACCOUNT_ACTIVE = "IS_ACCOUNT_ACTIVE";
	public static final int IS_ACCOUNT_ACTIVE_IDX = 3;

}

package com.adventnet.mspdesk;

/**
 * Names the SolutionAccountMapping columns. Each row links one SOLUTIONID to one ACCOUNTID.
 */
public final class SOLUTIONACCOUNTMAPPING 
{
	private SOLUTIONACCOUNTMAPPING(){}
	/**
	 * Table name
	 */
	public static final String TABLE = "SolutionAccountMapping";

	/**
	 * Field 'Solution Id'- Solution Id associated with this Account
	 */
	public static final String SOLUTIONID = "SOLUTIONID";
	public static final int SOLUTIONID_IDX = 1;

	/**
	 * Field 'ACCOUNTID'
	 */
	public static final String ACCOUNTID = "ACCOUNTID";
	public static final int ACCOUNTID_IDX = 2;

}

package com.adventnet.servicedesk.util;

/**
 * The MSP asset util as the platform's code sees it (MSPFactory.getMSPAssetUtil()): the accounts
 * of directory domains and organizational units.
 */
public interface MSPAssetUtilStub {

	/** The domain is shared by several accounts. */
	boolean isSharedDomain(Long domainId) throws Exception;

	/** The account of the user's organizational unit (by the user's distinguished name). */
	Long getAccIdFromOUname(String distinguishedName) throws Exception;

	/** The account the domain belongs to. */
	Long getAccountForDomain(Long domainId) throws Exception;
}

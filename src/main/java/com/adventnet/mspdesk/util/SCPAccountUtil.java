package com.adventnet.mspdesk.util;

/** Account helpers of the customer-portal edition. */
public class SCPAccountUtil {

	private static SCPAccountUtil scpAccountUtil = null;

	public static synchronized SCPAccountUtil getInstance() {
		if (scpAccountUtil == null) {
			scpAccountUtil = new SCPAccountUtil();
		}
		return scpAccountUtil;
	}

	/** The account is the MSP's own organization. */
	public Boolean isMSPOrganization(Long accountId) throws Exception {
		return accountId != null && accountId.equals(AccountUtil.getInstance().getMSPOrganization());
	}
}

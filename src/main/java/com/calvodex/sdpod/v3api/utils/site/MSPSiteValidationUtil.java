package com.calvodex.sdpod.v3api.utils.site;

import com.adventnet.mspdesk.util.AccountUtil;

/** Site checks of the V3 API: a site's name is unique within its account. */
public class MSPSiteValidationUtil {

	private static MSPSiteValidationUtil mspSiteValidationUtil = null;

	public static synchronized MSPSiteValidationUtil getInstance() {
		if (mspSiteValidationUtil == null) {
			mspSiteValidationUtil = new MSPSiteValidationUtil();
		}
		return mspSiteValidationUtil;
	}

	/** Whether another site of the account (not siteId, given as text, "" for a new site) has the name, in any case. */
	public boolean isDuplicateSiteName(String siteId, String siteName, Long accountId) throws Exception {
		Long existing = AccountUtil.getInstance().getSiteId(accountId, siteName);
		return existing != null && !existing.toString().equals(siteId);
	}
}

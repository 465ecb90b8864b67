package com.adventnet.servicedesk.utils;

import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.servicedesk.asset.util.MSPAssetUtil;
import com.adventnet.servicedesk.util.MSPAssetUtilStub;

/**
 * Hands out the MSP utils the platform asks for. The MSP asset util is
 * com.adventnet.servicedesk.asset.util.MSPAssetUtil (010_com).
 */
public class MSPFactory {

	public static AccountUtil getAccountUtil() {
		return AccountUtil.getInstance();
	}

	public static MSPAssetUtilStub getMSPAssetUtil() throws Exception {
		return MSPAssetUtil.getInstance();
	}

	public static com.adventnet.mspdesk.util.MSPDeskUtil getMSPDeskUtil() {
		return com.adventnet.mspdesk.util.MSPDeskUtil.getInstance();
	}
}

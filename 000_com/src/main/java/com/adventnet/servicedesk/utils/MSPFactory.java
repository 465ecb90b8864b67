package com.adventnet.servicedesk.utils;

import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.servicedesk.util.MSPAssetUtilStub;

/**
 * Hands out the MSP utils the platform asks for. The MSP asset util is the class
 * com.adventnet.servicedesk.asset.util.MSPAssetUtil, found by its name.
 */
public class MSPFactory {

	public static AccountUtil getAccountUtil() {
		return AccountUtil.getInstance();
	}

	public static MSPAssetUtilStub getMSPAssetUtil() throws Exception {
		return (MSPAssetUtilStub) Class.forName("com.adventnet.servicedesk.asset.util.MSPAssetUtil").getMethod("getInstance").invoke(null);
	}
}

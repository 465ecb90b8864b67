package com.adventnet.servicedesk.utils;

import com.adventnet.mspdesk.util.AccountUtil;

/** Hands out the MSP utils the platform asks for. */
public class MSPFactory {

	public static AccountUtil getAccountUtil() {
		return AccountUtil.getInstance();
	}
}

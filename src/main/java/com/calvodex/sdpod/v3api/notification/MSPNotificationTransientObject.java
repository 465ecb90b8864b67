package com.calvodex.sdpod.v3api.notification;

import org.json.JSONObject;

/** What the MSP notifications of one V3 call carry: why a mail goes from the address it does. */
public class MSPNotificationTransientObject {

	private JSONObject fromAddressReason;

	public void setFromAddressReason(JSONObject fromAddressReason) {
		this.fromAddressReason = fromAddressReason;
	}

	public JSONObject getFromAddressReason() {
		return fromAddressReason;
	}
}

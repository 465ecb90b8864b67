package com.calvodex.sdpod.v3api.notification.request;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.notification.MSPNotificationTransientObject;

/** The MSP notification state of a V3 call, kept as its transient value MSPNotificationTransientObject. */
public class MSPRequestNotificationAPIUtil {

	private static final String KEY = "MSPNotificationTransientObject";

	/** The call's notification state, made on first use. */
	public static MSPNotificationTransientObject getMSPNotificationTransientObject(APIRequest apiRequest) {
		MSPNotificationTransientObject transientObj = (MSPNotificationTransientObject) apiRequest.getTransientValue(KEY);
		if (transientObj == null) {
			transientObj = new MSPNotificationTransientObject();
			apiRequest.setTransientValue(KEY, transientObj);
		}
		return transientObj;
	}
}

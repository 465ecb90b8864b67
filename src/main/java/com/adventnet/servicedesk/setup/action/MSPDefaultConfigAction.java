package com.adventnet.servicedesk.setup.action;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/** The MSP notification settings: the request notifications whose templates are kept per account (NotifyRulesAccountMapping). */
public class MSPDefaultConfigAction {

	public static final List<String> NOTIFYLIST = new ArrayList<String>(Arrays.asList("REQREPLY", "REQFORWARD", "ADDCONVERSATION"));

	/** The MSP notifications that accounts turn on: internal name to the name shown. */
	public static final HashMap<String, String> NOTIFYHASH = new HashMap<String, String>();

	static {
		NOTIFYHASH.put("REQREPLY", "Reply to a request");
		NOTIFYHASH.put("REQFORWARD", "Forward of a request");
		NOTIFYHASH.put("ADDCONVERSATION", "Conversation added to a request");
		NOTIFYHASH.put("RequesterLogin_E-Mail", "Login details to a new requester");
	}
}

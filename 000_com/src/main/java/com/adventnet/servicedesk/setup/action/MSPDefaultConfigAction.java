package com.adventnet.servicedesk.setup.action;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The MSP notification settings: the request notifications whose templates are kept per account (NotifyRulesAccountMapping). */
public class MSPDefaultConfigAction {

	public static final List<String> NOTIFYLIST = new ArrayList<String>(Arrays.asList("REQREPLY", "REQFORWARD", "ADDCONVERSATION"));
}

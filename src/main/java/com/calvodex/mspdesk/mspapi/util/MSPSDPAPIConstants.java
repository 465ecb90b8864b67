package com.calvodex.mspdesk.mspapi.util;

/** Constants of the MSP servlet API. */
public class MSPSDPAPIConstants {

	/** What a request's conversation item is: the request itself, a conversation or a notification. */
	public enum ConversationType {
		request, conversation, notification
	}
}

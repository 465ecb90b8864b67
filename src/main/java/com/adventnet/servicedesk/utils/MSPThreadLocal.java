package com.adventnet.servicedesk.utils;

import java.util.HashMap;

/**
 * The MSP context of the current thread: a map of resources by key (for example "1" the
 * selected account id as text, "11" whether users are listed without the account context,
 * "15" the HTTP request, "17" its parameters as an SDRequestWrapper).
 * get() never answers null: a thread without a map gets an empty one.
 */
public class MSPThreadLocal {
	private static final ThreadLocal<HashMap> RESOURCES = new ThreadLocal<HashMap>();

	public static HashMap get() {
		HashMap resources = RESOURCES.get();
		if (resources == null) {
			resources = new HashMap();
			RESOURCES.set(resources);
		}
		return resources;
	}

	/** The selected account (key "1"), or null when none is set. */
	public static Long getAccountId() {
		String accountId = (String) get().get("1");
		return (accountId == null) ? null : Long.valueOf(accountId);
	}

	public static void set(HashMap resources) {
		RESOURCES.set(resources);
	}
}

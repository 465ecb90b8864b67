package com.adventnet.mspdesk.servlet;

import java.util.HashMap;

/**
 * Values kept for the current thread by key, for the code that runs later in the same request
 * (for example the billing context of a worklog: isAssociatedEntityInContract, nonBillable,
 * planType).
 */
public class MSPCustomThreadLocal {
	private static final ThreadLocal<HashMap<String, Object>> VALUES = ThreadLocal.withInitial(HashMap::new);

	public static void set(String key, Object value) {
		VALUES.get().put(key, value);
	}

	public static Object get(String key) {
		return VALUES.get().get(key);
	}

	/** Forgets the values, when the request is done. */
	public static void clear() {
		VALUES.remove();
	}
}

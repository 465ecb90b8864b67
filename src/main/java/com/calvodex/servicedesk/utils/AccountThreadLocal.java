package com.calvodex.servicedesk.utils;

/** The customer account the current thread works for (null or 0: none, all accounts). */
public class AccountThreadLocal {

	private static final ThreadLocal<Long> ACCOUNT = new ThreadLocal<Long>();

	public static Long getAccountId() {
		return ACCOUNT.get();
	}

	public static void setAccountId(Long accountId) {
		ACCOUNT.set(accountId);
	}
}

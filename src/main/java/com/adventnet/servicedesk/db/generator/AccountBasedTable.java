package com.adventnet.servicedesk.db.generator;

/** One account-scoping rule of a page: the tables its query must hold, and those it must not. */
public class AccountBasedTable {

	private String[] tablesToExist = null;
	private String[] tablesToNotExist = null;

	public AccountBasedTable(String[] tablesToExist, String[] tablesToNotExist) {
		this.tablesToExist = tablesToExist;
		this.tablesToNotExist = tablesToNotExist;
	}

	public String[] getTablesToExist() {
		return tablesToExist;
	}

	/** Null when no table is excluded. */
	public String[] getTablesToNotExist() {
		return tablesToNotExist;
	}
}

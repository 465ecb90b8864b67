/*
 * Holds at most 100 entries: when a put raises the size to 101, removeEldestEntry drops the eldest
 * entry, which is the least recently accessed one when accessOrder is true.
 */
package com.adventnet.mspdesk.util;

import java.util.LinkedHashMap;
import java.util.Map;

class AccountUtilLatestEntriesMap extends LinkedHashMap {    
	AccountUtilLatestEntriesMap(AccountUtil accountUtil, int initialCapacity, float loadFactor, boolean accessOrder)   
	{            
		super(initialCapacity, loadFactor, accessOrder);            
		this.accountUtil = accountUtil;   
	} 


    final AccountUtil accountUtil;

	@Override
	public boolean removeEldestEntry(Map.Entry eldest) {
		if (size() > 100) 
		{
			return true;
		}
		return false;
	}   
}

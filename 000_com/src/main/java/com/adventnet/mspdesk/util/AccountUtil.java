package com.adventnet.mspdesk.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.util.Iterator;
import java.util.logging.Logger;

/**
 * The customer accounts (AccountDefinition) and their sites (AccountSiteMapping, site names in
 * SDOrganization). The accounts of a portal are those of its PortalAccounts rows; with no portal
 * on the thread, all accounts. The MSP organization is the account marked IS_MSP_ORG.
 * Account lists are ordered by name.
 */
public class AccountUtil {

	private static Logger logger = Logger.getLogger(AccountUtil.class.getName());
	private static AccountUtil accountUtil = null;

	public static synchronized AccountUtil getInstance() {
		if (accountUtil == null) {
			accountUtil = new AccountUtil();
		}
		return accountUtil;
	}

	public String getAccountName(Long accountId) throws Exception {
		Row row = DataAccessUtil.getInstance().get("AccountDefinition", new Criteria(Column.getColumn("AccountDefinition", "ORG_ID"), accountId, Criteria.EQUAL)).getRow("AccountDefinition");
		return (row == null) ? null : (String) row.get("ORG_NAME");
	}

	public Long getAccountForSite(Long siteId) throws Exception {
		Row row = DataAccessUtil.getInstance().get("AccountSiteMapping", new Criteria(Column.getColumn("AccountSiteMapping", "SITEID"), siteId, Criteria.EQUAL)).getRow("AccountSiteMapping");
		return (row == null) ? null : (Long) row.get("ACCOUNTID");
	}

	public Long getMSPOrganization() throws Exception {
		Row row = DataAccessUtil.getInstance().get("AccountDefinition", new Criteria(Column.getColumn("AccountDefinition", "IS_MSP_ORG"), Boolean.TRUE, Criteria.EQUAL)).getRow("AccountDefinition");
		return (row == null) ? null : (Long) row.get("ORG_ID");
	}

	/** The account of the name, compared ignoring case, or null. */
	public Long getMSPAccountIdLowerCase(String accountName) throws Exception {
		Row row = DataAccessUtil.getInstance().get("AccountDefinition", new Criteria(Column.getColumn("AccountDefinition", "ORG_NAME"), accountName, Criteria.EQUAL, false)).getRow("AccountDefinition");
		return (row == null) ? null : (Long) row.get("ORG_ID");
	}

	/** The account's default site: its first site (lowest id), or null when it has none. */
	public Long getDefaultSiteForAccount(Long accountId) throws Exception {
		Long siteId = null;
		Iterator rows = DataAccessUtil.getInstance().get("AccountSiteMapping", new Criteria(Column.getColumn("AccountSiteMapping", "ACCOUNTID"), accountId, Criteria.EQUAL)).getRows("AccountSiteMapping");
		while (rows.hasNext()) {
			Long id = (Long) ((Row) rows.next()).get("SITEID");
			siteId = (siteId == null || id < siteId) ? id : siteId;
		}
		return siteId;
	}
}

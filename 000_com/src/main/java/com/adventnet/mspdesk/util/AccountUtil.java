package com.adventnet.mspdesk.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * The customer accounts: AccountDefinition (ORG_ID; IS_MSP_ORG marks the MSP's own
 * organization; LOGINURL and LOGINWEBURL the account's login address), the sites of each
 * (AccountSiteMapping) and the account of each requester (RequesterAccountMapping).
 */
public class AccountUtil {

	private static AccountUtil accountUtil = null;

	public static synchronized AccountUtil getInstance() {
		if (accountUtil == null) {
			accountUtil = new AccountUtil();
		}
		return accountUtil;
	}

	/** The account of the MSP's own organization, or null. */
	public Long getMSPOrganization() throws Exception {
		Row row = DataAccessUtil.getInstance().get("AccountDefinition", new Criteria(Column.getColumn("AccountDefinition", "IS_MSP_ORG"), Boolean.TRUE, Criteria.EQUAL)).getRow("AccountDefinition");
		return (row == null) ? null : (Long) row.get("ORG_ID");
	}

	/** The account a site belongs to, or null. */
	public Long getAccountForSite(Long siteId) throws Exception {
		Row row = DataAccessUtil.getInstance().get("AccountSiteMapping", new Criteria(Column.getColumn("AccountSiteMapping", "SITEID"), siteId, Criteria.EQUAL)).getRow("AccountSiteMapping");
		return (row == null) ? null : (Long) row.get("ACCOUNTID");
	}

	/** The account whose login web address (host, or host:port) this is, or null. */
	public Long getAccountForLoginWebUrl(String webUrl) throws Exception {
		Row row = DataAccessUtil.getInstance().get("AccountDefinition", new Criteria(Column.getColumn("AccountDefinition", "LOGINWEBURL"), webUrl, Criteria.EQUAL)).getRow("AccountDefinition");
		return (row == null) ? null : (Long) row.get("ORG_ID");
	}

	/** The account whose login path (the first segment of the address, as in /acme) this is, or null. */
	public Long getAccountForLoginUrl(String loginUrl) throws Exception {
		Row row = DataAccessUtil.getInstance().get("AccountDefinition", new Criteria(Column.getColumn("AccountDefinition", "LOGINURL"), loginUrl, Criteria.EQUAL)).getRow("AccountDefinition");
		return (row == null) ? null : (Long) row.get("ORG_ID");
	}

	/** The account of a requester, or null. */
	public Long getRequesterAccount(Long userId) throws Exception {
		Row row = DataAccessUtil.getInstance().get("RequesterAccountMapping", new Criteria(Column.getColumn("RequesterAccountMapping", "USERID"), userId, Criteria.EQUAL)).getRow("RequesterAccountMapping");
		return (row == null) ? null : (Long) row.get("ACCOUNTID");
	}
}

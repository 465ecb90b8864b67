/*
 * Pushes MSP accounts, their sites and the outgoing mail settings to a DC plugin servlet over
 * HTTP, and supplies query joins and criteria that scope workstation, user and menu lookups by
 * account. Each sender checks isCompatable, builds a servlet URL by appending action, format and
 * apiKey parameters plus JSON produced by addOrUpdateAccountJson, sends it (in the URL or as the
 * POST body), and returns the servlet's response status as a boolean. The JSON fields and where
 * the detail travels depend on the build number from UEMMetaDataUtil. syncronizeAllSitestoDC sends
 * all accounts first and sends sites only when that succeeds. Exceptions are logged and turned
 * into false rather than thrown, except in the private helpers, which let them reach their
 * callers.
 */
package com.adventnet.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.MailUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.helpdesk.util.UEMMetaDataUtil;
import com.calvodex.servicedesk.setup.util.MSPDCTechnicianUtil;

import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Extends DCCommonUtil, so isCompatable, getDCPluginServletURL, getDCApiKey, addRequestParameter
 * and getResponseStatus are sometimes called as inherited methods and sometimes through
 * DCCommonUtil.getInstance().
 */
public class MSPDCCommonUtil extends DCCommonUtil {

	private static Logger logger = Logger.getLogger(MSPDCCommonUtil.class.getName());

	/**
	 * Menu action names that excludeUnimplementedMenus removes with a NOT_LIKE criterion each.
	 */
	private static String[] unimplementedActions = new String[] { "Run Script" };

	/**
	 * Holds the instance handed out by getMSPInstance; it stays null until the first call.
	 */
	private static MSPDCCommonUtil accountUtil = null;

	/**
	 * Creates the instance on the first call and returns that same object on every later call.
	 */
	public static MSPDCCommonUtil getMSPInstance() {
		if (accountUtil == null) {
			accountUtil = new MSPDCCommonUtil();
		}
		return accountUtil;
	}

	/**
	 * Sends every DC/MDM-associated account in one addAccount request whose JSON array is written
	 * as the POST body. Status starts as true, so an incompatible setup or an empty account map
	 * returns true without any request being made. Any exception, including a failure while
	 * writing the body, is logged and turns the result into false.
	 */
	public boolean syncronizeAllAccountstoDC(HttpServletRequest request)
	{
		boolean status = true;
		try {
			if (DCCommonUtil.getInstance().isCompatable()) {
				String servletUrl = getDCPluginServletURL();
				servletUrl = getGetAccountsParams(servletUrl);

				// Copying into a TreeMap makes the accounts go out in ascending account-id order.
				Map accountMap = new TreeMap();
				accountMap.putAll(AccountUtil.getInstance().getDCMDMAssociatedAccounts());

				// With no associated accounts, no connection is opened at all.
				if (accountMap.size() > 0) {
					Iterator itr = accountMap.keySet().iterator();
					String customerArr = null;
					if (itr.hasNext()) {
						JSONArray accountsJSONArray = new JSONArray();
						int i = 0;
						while (itr.hasNext()) {
							Long accountId = (Long) itr.next();
							String accountName = (String) accountMap.get(accountId);
							String suppMail = AccountUtil.getInstance().getSupportEmailIdForAccount(accountId);
							// Bulk entries carry no old name and no site fields; addToJson drops
							// those null values, so the keys are left out rather than sent as
							// null.
							addOrUpdateAccountJson(accountsJSONArray, accountName, null, suppMail, null, null,
									null, String.valueOf(accountId), null, true);
							i++;
						}
						customerArr = accountsJSONArray.toString();
					}

					// The connection is opened before the body is written because the writer needs
					// its output stream.
					URL conn_url = new URL(servletUrl);
					String contentType = "text/xml; charset=\"UTF-8\"";
					URLConnection urlConn = DCCommonUtil.getInstance().createSDPURLConnection(
							conn_url.toString(), contentType, true, true, true, null);

					if (customerArr != null) {
						// The finally block closes the writer even if the write fails; that
						// exception still reaches the outer catch, and the method returns false.
						OutputStreamWriter wr = new OutputStreamWriter(urlConn.getOutputStream(), "UTF-8");
						try {
							wr.write(customerArr);
							wr.flush();
						}
						finally {
							wr.close();
						}
					}
					status = DCCommonUtil.getInstance().getResponseStatus(urlConn);
				}
			}
		}
		catch (Exception e) {
			logger.log(Level.WARNING, "syncronizeAllAccountstoDC() Exception : ", e);
			status = false;
		}
		return status;
	}

	/**
	 * Appends action=addAccount, format=json and the API key to the servlet URL. For builds below
	 * 100105 it also appends an accountDetail parameter built from getAllAccounts, meaning every
	 * account and not only the associated ones. The caller still writes its own body afterwards,
	 * so older builds receive both.
	 */
	private String getGetAccountsParams(String servletUrl) throws Exception
	{
		String apiKey = DCCommonUtil.getInstance().getDCApiKey();
		servletUrl = DCCommonUtil.getInstance().addRequestParameter(servletUrl, "action", "addAccount");
		servletUrl = DCCommonUtil.getInstance().addRequestParameter(servletUrl, "format", "json");
		servletUrl = DCCommonUtil.getInstance().addRequestParameter(servletUrl, "apiKey", apiKey);

		int dcBuild = UEMMetaDataUtil.getBuildNumber();
		if (dcBuild < 100105) { // older builds take the account details as a request parameter
			HashMap accountMap = AccountUtil.getInstance().getAllAccounts();
			Iterator itr = accountMap.keySet().iterator();
			if (itr.hasNext()) {
				JSONArray accountsJSONArray = new JSONArray();
				@SuppressWarnings("unused")
				int i = 0;
				while (itr.hasNext()) {
					Long accId = (Long) itr.next();
					String accountName = (String) accountMap.get(accId);
					String suppMail = AccountUtil.getInstance().getSupportEmailIdForAccount(accId);
					addOrUpdateAccountJson(accountsJSONArray, accountName, null, suppMail, null, null, null, String.valueOf(accId),
							null, true);
					i++;
				}

				servletUrl = DCCommonUtil.getInstance().addRequestParameter(servletUrl, "accountDetail",
						accountsJSONArray.toString());
			}
		}
		return servletUrl;
	}

	/**
	 * Sends one account with its previous name, which fills oldAccountName so the servlet can
	 * match the record under the old name.
	 */
	public static boolean addOrUpdateAccountsToDC(DataObject dataobject, String oldaccountName)
	{
		return sendAccountDetailsToDC(dataobject, oldaccountName);
	}

	/**
	 * Sends one account with no old name, so the oldAccountName key is left out of the JSON.
	 */
	public static boolean addOrUpdateAccountsToDC(DataObject dataobject)
	{
		return sendAccountDetailsToDC(dataobject, null);
	}

	/**
	 * Reads only the first AccountDefinition row in the data object. It puts a one-element JSON
	 * array (isBulkSync false) in the accountDetail URL parameter, and updateToDC then adds
	 * action, format and apiKey and sends it with no body. An empty data object returns true
	 * without a request.
	 */
	private static boolean sendAccountDetailsToDC(DataObject dataobject, String oldaccountName)
	{
		boolean status = true;
		try {
			if (DCCommonUtil.getInstance().isCompatable()) {
				Iterator itr = dataobject.getRows("AccountDefinition");
				if (itr.hasNext()) {
					Row accountRow = (Row) itr.next();
					String servletUrl = DCCommonUtil.getInstance().getDCPluginServletURL();
					JSONArray accountJSON = new JSONArray();
					// String.valueOf on a null column yields the text "null". Only the support
					// email is turned back into a real null on the next lines, so a missing
					// SUPPORT_EMAIL drops the supportEmail key, while a missing ORG_NAME would be
					// sent as the literal "null".
					String accountName = String.valueOf(accountRow.get("ORG_NAME"));
					String supportEmail = String.valueOf(accountRow.get("SUPPORT_EMAIL"));
					String orgId = String.valueOf(accountRow.get("ORG_ID"));
					supportEmail = supportEmail.equals("null") ? null : supportEmail;
					addOrUpdateAccountJson(accountJSON, accountName, oldaccountName, supportEmail, null, null,
							null, orgId, null, false);
					servletUrl = DCCommonUtil.getInstance().addRequestParameter(servletUrl, "accountDetail",
							accountJSON.toString());
					status = updateToDC(servletUrl);
				}
			}
		}
		catch (Exception e) {
			logger.log(Level.WARNING, "sendAccountDetailsToDC() Exception : ", e);
			status = false;
		}
		return status;
	}

	/**
	 * Places the addAccount, format and apiKey parameters on a PostMethod instead of a URL string
	 * and returns the HttpClient response status. It returns false when the setup is not
	 * compatible.
	 */
	private static boolean updateToDC(PostMethod method, HttpClient httpClient, Row accountRow) throws Exception
	{
		if (DCCommonUtil.getInstance().isCompatable()) {
			DCCommonUtil.getInstance().addRequestParameter(method, "action", "addAccount");
			DCCommonUtil.getInstance().addRequestParameter(method, "format", "json");
			String apiKey = DCCommonUtil.getInstance().getDCApiKey();
			DCCommonUtil.getInstance().addRequestParameter(method, "apiKey", apiKey);
			return DCCommonUtil.getInstance().getResponseStatus(httpClient, method);
		}
		return false;
	}

	/**
	 * Appends action=addAccount, format=json and the API key to an already-built URL and opens the
	 * connection without writing a body, so everything the servlet gets is in the query string.
	 * Exceptions propagate to the caller's catch.
	 */
	private static boolean updateToDC(String servletUrl) throws Exception
	{
		boolean status = false;
		if (DCCommonUtil.getInstance().isCompatable()) {
			servletUrl = DCCommonUtil.getInstance().addRequestParameter(servletUrl, "action", "addAccount");
			servletUrl = DCCommonUtil.getInstance().addRequestParameter(servletUrl, "format", "json");
			String apiKey = DCCommonUtil.getInstance().getDCApiKey();
			servletUrl = DCCommonUtil.getInstance().addRequestParameter(servletUrl, "apiKey", apiKey);

			URL conn_url = new URL(servletUrl);
			String contentType = "text/xml; charset=\"UTF-8\"";
			URLConnection urlConn = DCCommonUtil.getInstance().createSDPURLConnection(conn_url.toString(),
					contentType, true, true, true, null);
			status = DCCommonUtil.getInstance().getResponseStatus(urlConn);

			return status;
		}
		return false;
	}

	/**
	 * Enforces the order accounts-then-sites. If the account sync returns false, sites are not
	 * sent, so the servlet never receives sites for accounts it may not have.
	 */
	public boolean syncronizeAllSitestoDC(HttpServletRequest request)
	{
		try {
			if (!DCCommonUtil.getInstance().isCompatable()) {
				return false;
			}

			boolean accountStatus = syncronizeAllAccountstoDC(request);
			if (accountStatus) {
				accountStatus = syncronizeAllSites(request);
			}
			return accountStatus;
		}
		catch (Exception e) {
			logger.log(Level.WARNING, "syncronizeAllSitestoDC() Exception : ", e);
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Gathers the sites visible to the current user by passing account id 0 and the user id to
	 * getSitesForAccount. It keeps only sites whose account is DC/MDM-associated and sends them
	 * all as one bulk addRemoteOffice request. When no site matches, an empty JSON array is still
	 * sent.
	 */
	public boolean syncronizeAllSites(HttpServletRequest request)
	{
		boolean status = true;
		try {
			if (isCompatable()) {
				Long userId = ServiceDeskUtil.getInstance().getUserId();
				Map siteMap = new TreeMap();
				// The TreeMap copy makes sites go out in ascending site-id order.
				siteMap.putAll(AccountUtil.getInstance().getSitesForAccount( Long.valueOf(0L), userId, false));

				JSONArray sitesAccountsJSON = new JSONArray();

				HashMap accountDCMap = AccountUtil.getInstance().getDCMDMAssociatedAccounts();

				Iterator itr = siteMap.keySet().iterator();
				int i = 0;

				while (itr.hasNext()) {
					Long siteId = (Long) itr.next();
					Long accountID = AccountUtil.getInstance().getAccountForSite(siteId);
					// Sites of accounts that are not associated are skipped, though the loop
					// counter still advances.
					if (accountDCMap.containsKey(accountID)) {

						String accountName = AccountUtil.getInstance().getAccountName(
								AccountUtil.getInstance().getAccountForSite(siteId));
						String value = (String) siteMap.get(siteId);

						// The default flag compares ids by value. For example, site 7 with default
						// site 7 gives "true", site 8 gives "false", and a null site id keeps
						// "false".
						Long defaultSiteID = AccountUtil.getInstance().getDefaultSiteForAccountFromDB(accountID);
						String defaultSite = "false";
						if (siteId != null) {
							defaultSite = String.valueOf(siteId.equals(defaultSiteID));
						}

						String suppMail = AccountUtil.getInstance()
								.getSupportEmailIdForAccount(accountID.longValue());
						addOrUpdateAccountJson(sitesAccountsJSON, accountName, null, suppMail, value, null,
								defaultSite, String.valueOf(accountID),
								String.valueOf(siteId), true);
					}
					i++;
				}

				status = syncSiteToDC(sitesAccountsJSON);
			}
		}
		catch (Exception e) {
			logger.log(Level.WARNING, "syncronizeAllSites() Exception : ", e);
			status = false;
		}
		return status;
	}

	/**
	 * Syncs one site. For an associated account it sends addRemoteOffice with accountName,
	 * remoteOfficeName and a one-element remoteOfficeDetail, all as URL parameters with no body.
	 * For a non-associated account with an old site name it sends an updateMapping request
	 * instead, and this method returns true on that path. With neither, nothing is sent and it
	 * returns true.
	 */
	private boolean syncSiteToDC(Long accountID, String accountName, String siteName, String oldSiteName,
			String defaultSite) throws Exception
	{
		HashMap accountDCMap = AccountUtil.getInstance().getDCMDMAssociatedAccounts();
		boolean syncStatus = true;
		// The site id is resolved by account name and site name before the branch, so the site
		// must already exist under the new name for both paths to get an id.
		Long siteId = AccountUtil.getInstance().getSiteId(accountName, siteName);
		if (accountDCMap.containsKey(accountID)) {
			String servletUrl = DCCommonUtil.getInstance().getDCPluginServletURL();
			servletUrl = DCCommonUtil.getInstance().addRequestParameter(servletUrl, "action",
					"addRemoteOffice");
			JSONArray siteJson = new JSONArray();
			String suppMail = AccountUtil.getInstance().getSupportEmailIdForAccount(accountID.longValue());
			addOrUpdateAccountJson(siteJson, accountName, null, suppMail, siteName, oldSiteName, defaultSite,
					String.valueOf(accountID), String.valueOf(siteId), false);

			servletUrl = DCCommonUtil.getInstance().addRequestParameter(servletUrl, "accountName",
					accountName);
			servletUrl = DCCommonUtil.getInstance().addRequestParameter(servletUrl, "remoteOfficeName",
					siteName);
			servletUrl = DCCommonUtil.getInstance().addRequestParameter(servletUrl, "remoteOfficeDetail",
					siteJson.toString());
			String apiKey = DCCommonUtil.getInstance().getDCApiKey();
			servletUrl = DCCommonUtil.getInstance().addRequestParameter(servletUrl, "format", "json");
			servletUrl = DCCommonUtil.getInstance().addRequestParameter(servletUrl, "apiKey", apiKey);

			URL conn_url = new URL(servletUrl);
			String contentType = "text/xml; charset=\"UTF-8\"";
			URLConnection urlConn = DCCommonUtil.getInstance().createSDPURLConnection(conn_url.toString(),
					contentType, true, true, true, null);
			syncStatus = DCCommonUtil.getInstance().getResponseStatus(urlConn);
		}

		else if (oldSiteName != null) {
			// Loads the account's AccountDefinition row because updateMappingDetailsToDC reads the
			// name, support email and org id from it.
			Criteria crit = new Criteria(Column.getColumn("AccountDefinition", "ORG_ID"), accountID, Criteria.EQUAL);
			DataObject serverDO = DataAccessUtil.getInstance().get(
					"AccountDefinition", crit);
			updateMappingDetailsToDC(serverDO, siteName, siteId);
		}

		return syncStatus;
	}

	/**
	 * Sends every site of one account in a single addRemoteOffice request. Unlike
	 * syncronizeAllSites, it does not filter by DC/MDM association and marks entries isBulkSync
	 * false. The account name and default site are looked up again on each iteration.
	 */
	public boolean syncronizeSitesforAccount(Long accountID)
	{
		boolean status = true;
		try {
			if (isCompatable()) {
				Long userId = ServiceDeskUtil.getInstance().getUserId();
				Map siteMap = new TreeMap();
				siteMap.putAll(AccountUtil.getInstance().getSitesForAccount(accountID, userId, false));

				Iterator itr = siteMap.keySet().iterator();
				int i = 0;

				JSONArray sitesAccountsJSON = new JSONArray();
				while (itr.hasNext()) {
					Long siteId = (Long) itr.next();
					String accountName = AccountUtil.getInstance().getAccountName(accountID);
					String value = (String) siteMap.get(siteId);
					Long defaultSiteID = AccountUtil.getInstance().getDefaultSiteForAccountFromDB(accountID);
					String defaultSite = "false";
					if (siteId != null) {
						defaultSite = String.valueOf(siteId.equals(defaultSiteID));
					}

					String suppMail = AccountUtil.getInstance().getSupportEmailIdForAccount(accountID.longValue());
					addOrUpdateAccountJson(sitesAccountsJSON, accountName, null, suppMail, value, null,
							defaultSite, String.valueOf(accountID), String.valueOf(siteId),
							false);
					i++;
				}

				status = syncSiteToDC(sitesAccountsJSON);
			}
		}
		catch (Exception e) {
			logger.log(Level.WARNING, "syncronizeAllSites() Exception : ", e);
			status = false;
		}
		return status;
	}

	/**
	 * Sends a prepared site JSON array to addRemoteOffice. The array is always written as the POST
	 * body. Builds below 100105 also get it as the remoteOfficeDetail URL parameter, so they
	 * receive it twice. The API key is appended after the detail parameter.
	 */
	private boolean syncSiteToDC(JSONArray remoteOfficeDetail) throws Exception
	{
		String servletUrl = DCCommonUtil.getInstance().getDCPluginServletURL();
		servletUrl = DCCommonUtil.getInstance().addRequestParameter(servletUrl, "action", "addRemoteOffice");
		servletUrl = DCCommonUtil.getInstance().addRequestParameter(servletUrl, "format", "json");
		int dcBuild = UEMMetaDataUtil.getBuildNumber();
		if (dcBuild < 100105) { // older builds take the site details as a request parameter
			servletUrl = DCCommonUtil.getInstance().addRequestParameter(servletUrl, "remoteOfficeDetail",
					remoteOfficeDetail.toString());
		}
		String apiKey = DCCommonUtil.getInstance().getDCApiKey();
		servletUrl = DCCommonUtil.getInstance().addRequestParameter(servletUrl, "apiKey", apiKey);

		URL conn_url = new URL(servletUrl);
		String contentType = "text/xml; charset=\"UTF-8\"";
		URLConnection urlConn = DCCommonUtil.getInstance().createSDPURLConnection(conn_url.toString(),
				contentType, true, true, true, null);

		String customerArr = remoteOfficeDetail.toString();

		if (customerArr != null) {
			OutputStreamWriter wr = new OutputStreamWriter(urlConn.getOutputStream(), "UTF-8");
			try {
				wr.write(customerArr);
				wr.flush();
			}
			finally {
				wr.close();
			}
		}

		return DCCommonUtil.getInstance().getResponseStatus(urlConn);
	}

	/**
	 * Handles a site rename. It resolves the site's account, name and default flag, then passes
	 * the old name so syncSiteToDC either sends oldRemoteOfficeName or, for a non-associated
	 * account, falls back to an updateMapping request.
	 */
	public boolean updateSitesToDC(String newSiteName, String oldSiteName, Long siteId)
	{
		boolean status = true;
		try {
			Long accountID = AccountUtil.getInstance().getAccountForSite(siteId);
			String accountName = AccountUtil.getInstance().getAccountName(accountID);
			Long defaultSiteID = AccountUtil.getInstance().getDefaultSiteForAccountFromDB(accountID);
			String defaultSite = "false";
			if (siteId != null) {
				defaultSite = String.valueOf(siteId.equals(defaultSiteID));
			}

			// Exceptions from syncSiteToDC, such as a failed connection, are caught below and
			// reported as false.
			status = syncSiteToDC(accountID, accountName, newSiteName, oldSiteName, defaultSite);
		}
		catch (Exception e) {
			logger.log(Level.WARNING, "updateSitesToDC() Exception : ", e);
			status = false;
		}
		return status;
	}

	/**
	 * Syncs an account's default site, resolving its name from the default site id, so defaultSite
	 * is always sent as "true" and no old name is given.
	 */
	public boolean synchronizeSiteToDC(Long accID)
	{
		boolean status = true;
		try {
			String accountName = AccountUtil.getInstance().getAccountName(accID);
			Long defaultSiteID = AccountUtil.getInstance().getDefaultSiteForAccountFromDB(accID);
			String siteName = ServiceDeskUtil.getInstance().getSiteName(defaultSiteID);
			status = syncSiteToDC(accID, accountName, siteName, null, String.valueOf(true));
		}
		catch (Exception e) {
			logger.log(Level.WARNING, "synchronizeSiteToDC() Exception : ", e);
			status = false;
		}
		return status;
	}

	/**
	 * Syncs a newly named site with no old name. For an account that is not associated,
	 * syncSiteToDC therefore sends nothing and this returns true.
	 */
	public boolean syncronizeSiteToDC(String newSiteName, Long siteID)
	{
		boolean status = true;
		try {
			Long accountID = AccountUtil.getInstance().getAccountForSite(siteID);
			Long defaultSiteID = AccountUtil.getInstance().getDefaultSiteForAccountFromDB(accountID);
			String accountName = AccountUtil.getInstance().getAccountName(accountID);
			String defaultSite = "false";
			if (siteID != null) {
				defaultSite = String.valueOf(siteID.equals(defaultSiteID));
			}
			status = syncSiteToDC(accountID, accountName, newSiteName, null, defaultSite);
		}
		catch (Exception e) {
			logger.log(Level.WARNING, "syncronizeSiteToDC() Exception : ", e);
			status = false;
		}
		return status;
	}

	/**
	 * Builds one JSON object and appends it to the given array. Null values are skipped, and newer
	 * builds get more keys. For example, build 101214901 gets defaultSite but not the mapping ids,
	 * while build 101223201 or later gets both sets. put is the last step, so on an exception the
	 * entry is missing from the array and the caller still sends the rest.
	 */
	private static void addOrUpdateAccountJson(JSONArray accountsJSONArray, String accName, String oldAccName,
			String supEmail, String roName, String oldRoName, String defaultSite, String accountId,
			String siteId, Boolean isBulkSync)
	{
		try {
			JSONObject accJson = new JSONObject();
			addToJson(accJson, "accountName", accName);
			addToJson(accJson, "oldAccountName", oldAccName);
			addToJson(accJson, "supportEmail", supEmail);
			addToJson(accJson, "remoteOfficeName", roName);
			addToJson(accJson, "oldRemoteOfficeName", oldRoName);

			int dcBuild = UEMMetaDataUtil.getBuildNumber();
			if (dcBuild >= 101214901) { // default site property is sent only to newer builds
				addToJson(accJson, "defaultSite", defaultSite);
			}
			if (dcBuild >= 101223201) { // mapping details are sent only to newer builds
				// The ids arrive as strings made with String.valueOf, so a null Long arrives as
				// the text "null", which addToJson does not filter out.
				addToJson(accJson, "integratedROId", siteId);
				addToJson(accJson, "integratedCustomerId", accountId);
				addToJson(accJson, "productName", "SDP");
				addToJson(accJson, "isBulkSync", String.valueOf(isBulkSync));
			}
			accountsJSONArray.put(accJson);
		}
		catch (Exception e) {
			logger.log(Level.WARNING, "addOrUpdateAccountJson() Exception : ", e);
		}
	}
	
	/**
	 * Skips null values so the key is absent instead of holding a JSON null. Existing keys are
	 * overwritten by put.
	 */
	public static void addToJson(JSONObject json, String parameterName, String parameterValue) throws Exception {
		if (parameterValue != null) {
			json.put(parameterName, parameterValue);
		}
	}

	/**
	 * Adds inner joins from SystemInfo to ResourceLocation to AccountSiteMapping, so workstations
	 * without a located site that is mapped to an account drop out. The passed query is changed in
	 * place and returned.
	 */
	public SelectQueryImpl getWorkstationListQuery(SelectQueryImpl query)
	{
		query.addJoin(new Join("SystemInfo", "ResourceLocation", new String[] { "WORKSTATIONID" },
				new String[] { "RESOURCEID" }, Join.INNER_JOIN));
		query.addJoin(new Join("ResourceLocation", "AccountSiteMapping", new String[] { "SITEID" },
				new String[] { "SITEID" }, Join.INNER_JOIN));
		return query;
	}

	/**
	 * Chains inner joins from login to user, department, site mapping and account. A user missing
	 * any link in that chain is excluded from the results. The passed query is changed in place.
	 */
	public SelectQueryImpl getUserListquery(SelectQueryImpl query)
	{
		query.addJoin(new Join("AaaLogin", "AaaUser", new String[] { "USER_ID" }, new String[] { "USER_ID" }, Join.INNER_JOIN));

		query.addJoin(new Join("AaaUser", "UserDepartment", new String[] { "USER_ID" }, new String[] { "USERID" }, Join.INNER_JOIN));

		query.addJoin(new Join("UserDepartment", "DepartmentDefinition", new String[] { "DEPTID" },
				new String[] { "DEPTID" }, Join.INNER_JOIN));

		query.addJoin(new Join("DepartmentDefinition", "AccountSiteMapping", new String[] { "SITEID" },
				new String[] { "SITEID" }, Join.INNER_JOIN));

		query.addJoin(new Join("AccountSiteMapping", "AccountDefinition", new String[] { "ACCOUNTID" },
				new String[] { "ORG_ID" }, Join.INNER_JOIN));
		return query;
	}

	/**
	 * ANDs an equality on AccountSiteMapping.ACCOUNTID, taken from the request's account, in front
	 * of the given criteria. The query it is used with must join AccountSiteMapping, as the two
	 * join builders above do. On any exception the original criteria come back unchanged.
	 */
	public Criteria getAccountCrit(Criteria crit, Long requestID)
	{
		try {
			Long accountID = MSPFactory.getMSPDeskUtil().getWOAccountId(requestID);
			Criteria accountCrit = new Criteria(Column.getColumn("AccountSiteMapping", "ACCOUNTID"),
					accountID, Criteria.EQUAL);
			crit = accountCrit.and(crit);
		}
		catch (Exception e) {
			logger.log(Level.WARNING, "Exception while getting crit: ", e);
		}
		return crit;
	}

	/**
	 * Returns the account name of the request's account. If the id does not parse or the lookup
	 * fails, the request id itself is returned. For example, "abc" throws NumberFormatException
	 * and "abc" comes back.
	 */
	public String getAccountName(String requestId)
	{
		String customerName = requestId;
		try {
			Long accountID = MSPDeskUtil.getInstance().getWOAccountId(Long.parseLong(requestId));
			customerName = AccountUtil.getInstance().getAccountName(accountID);
		}
		catch (Exception e) {
			logger.log(Level.WARNING, "Exception while getting accont name : ", e);
		}
		return customerName;
	}

	/**
	 * Maps three known servlet messages, matched case-insensitively, to fixed tokens. For example,
	 * "CUSTOMER_NOT_AVAILABLE" becomes "customer_not_available". Any other text becomes "usernot
	 * available", and a null argument throws a NullPointerException.
	 */
	public String getSDPStatus(String sdpStatus)
	{
		String status = sdpStatus;
		if (sdpStatus.equalsIgnoreCase("adminusernot available")) {
			status = "adminusernot available";
		} else if (sdpStatus.equalsIgnoreCase("customer_not_available")) {
			status = "customer_not_available";
		} else if (sdpStatus.equalsIgnoreCase("Customer ID value is not Associated to this user")) {
			status = "Customer_ID_isnotassociated";
		} else {
			status = "usernot available";
		}
		return status;
	}

	/**
	 * Adds one NOT_LIKE condition on MenuAction.NAME per unimplemented action. A null criteria
	 * starts from the first condition, so with the current single entry a null input returns just
	 * that condition.
	 */
	public static Criteria excludeUnimplementedMenus(Criteria criteria)
	{
		for (int i = 0; i < unimplementedActions.length; i++) {
			Criteria tempCriteria = new Criteria(Column.getColumn("MenuAction", "NAME"),
					unimplementedActions[i], Criteria.NOT_LIKE);
			criteria = criteria == null ? tempCriteria : criteria.and(tempCriteria);
		}
		logger.log(Level.FINE, "Modified Criteria {0}", new Object[] { criteria });
		return criteria;
	}

	/**
	 * Delegates the check to whether the current technician has a DC role.
	 */
	public static boolean isUserPermittedToViewDcDashBoard() throws Exception
	{
		return MSPDCTechnicianUtil.getInstance().isDCRoleAvailable();
	}

	/**
	 * Sends action=updateMapping for the first AccountDefinition row with the site name and id,
	 * all in URL parameters with no body. The support email gets the same "null" handling as in
	 * sendAccountDetailsToDC. An empty data object returns true without a request.
	 */
	public static boolean updateMappingDetailsToDC(DataObject dataobject, String roName,
			Long siteId)
	{
		boolean status = true;
		try {
			if (DCCommonUtil.getInstance().isCompatable()) {
				Iterator itr = dataobject.getRows("AccountDefinition");
				if (itr.hasNext()) {
					Row accountRow = (Row) itr.next();
					String servletUrl = DCCommonUtil.getInstance().getDCPluginServletURL();
					JSONArray accountJSON = new JSONArray();
					String accountName = String.valueOf(accountRow.get("ORG_NAME"));
					String supportEmail = String.valueOf(accountRow.get("SUPPORT_EMAIL"));
					String orgId = String.valueOf(accountRow.get("ORG_ID"));
					supportEmail = supportEmail.equals("null") ? null : supportEmail;

					addOrUpdateAccountJson(accountJSON, accountName, null, supportEmail, roName, null, null,
							orgId, String.valueOf(siteId), false);
					servletUrl = DCCommonUtil.getInstance().addRequestParameter(servletUrl, "accountDetail",
							accountJSON.toString());
					servletUrl = DCCommonUtil.getInstance().addRequestParameter(servletUrl, "action",
							"updateMapping");
					servletUrl = DCCommonUtil.getInstance().addRequestParameter(servletUrl, "format", "json");
					String apiKey = DCCommonUtil.getInstance().getDCApiKey();
					servletUrl = DCCommonUtil.getInstance().addRequestParameter(servletUrl, "apiKey", apiKey);

					URL conn_url = new URL(servletUrl);
					String contentType = "text/xml; charset=\"UTF-8\"";
					URLConnection urlConn = DCCommonUtil.getInstance().createSDPURLConnection(
							conn_url.toString(), contentType, true, true, true, null);
					status = DCCommonUtil.getInstance().getResponseStatus(urlConn);
				}
			}
		}
		catch (Exception e) {
			logger.log(Level.WARNING, "sendAccountDetailsToDC() Exception : ", e);
			status = false;
		}
		return status;
	}

	/**
	 * Sends action=deleteMapping with only the account and site ids, since every name is null. On
	 * builds below 101223201 addOrUpdateAccountJson adds no id keys, so accountDetail becomes an
	 * array holding one empty object.
	 */
	public boolean deleteMappingDetailsToDC(Long accID, Long siteId)
	{
		boolean status = true;
		try {
			if (DCCommonUtil.getInstance().isCompatable()) {
				String servletUrl = DCCommonUtil.getInstance().getDCPluginServletURL();
				JSONArray accountJSON = new JSONArray();
				addOrUpdateAccountJson(accountJSON, null, null, null, null, null, null,
						String.valueOf(accID), String.valueOf(siteId), false);
				servletUrl = DCCommonUtil.getInstance().addRequestParameter(servletUrl, "accountDetail",
						accountJSON.toString());
				servletUrl = DCCommonUtil.getInstance().addRequestParameter(servletUrl, "action",
						"deleteMapping");
				servletUrl = DCCommonUtil.getInstance().addRequestParameter(servletUrl, "format", "json");
				String apiKey = getDCApiKey();
				servletUrl = DCCommonUtil.getInstance().addRequestParameter(servletUrl, "apiKey", apiKey);

				URL conn_url = new URL(servletUrl);
				String contentType = "text/xml; charset=\"UTF-8\"";
				URLConnection urlConn = DCCommonUtil.getInstance().createSDPURLConnection(
						conn_url.toString(), contentType, true, true, true, null);
				status = DCCommonUtil.getInstance().getResponseStatus(urlConn);
			}
		}
		catch (Exception e) {
			logger.log(Level.WARNING, "sendAccountDetailsToDC() Exception : ", e);
			status = false;
		}
		return status;
	}

	/**
	 * Assembles the mail settings as name=value pairs appended to a URL prefix, then posts them as
	 * a form body to the updateMailSettings URL. The API key is passed to the connection as well
	 * as being placed in the body.
	 */
	public boolean updateMailServerSettings(HttpServletRequest request)
	{
		boolean status = true;
		try {
			if (isCompatable()) {
				// Works only when the servlet URL has no query string of its own, because action
				// is added with a literal question mark.
				String servletUrl = getDCPluginServletURL();
				String apiKey = getDCApiKey();
				String url = servletUrl + "?action=updateMailSettings&";
				url = addRequestParameter(url, "apiKey", apiKey);

				url = getOutgoingMailServerDetails(url);

				// The settings, the SMTP password among them, go in the POST body, not in the URL
				URL conn_url = new URL(servletUrl + "?action=updateMailSettings");
				String contentType = "application/x-www-form-urlencoded; charset=\"UTF-8\"";
				URLConnection urlConn = DCCommonUtil.getInstance().createSDPURLConnection(
						conn_url.toString(), contentType, true, true, true, apiKey);
				OutputStreamWriter wr = new OutputStreamWriter(urlConn.getOutputStream(), "UTF-8");
				try {
					// Cuts off the connection URL plus the one character after it, the trailing
					// ampersand of the prefix, leaving only the appended parameters. This relies
					// on addRequestParameter keeping that prefix unchanged at the start of url.
					wr.write(url.substring(conn_url.toString().length() + 1));
					wr.flush();
				}
				finally {
					wr.close();
				}
				status = getResponseStatus(urlConn);
			}
		}
		catch (Exception e) {
			logger.log(Level.WARNING, "updateMailServerSettings() Exception : ", e);
			status = false;
		}
		return status;
	}

	/**
	 * Appends the SMTP host, port, TLS and SMTPS flags, the sender alias, the login name and the
	 * password. Each group is added only when its table is present in the outgoing server data
	 * object, while needAuthentication is always added. Casts assume Boolean and Long column
	 * values, so a null TLSENABLED or PORT throws, and updateMailServerSettings then returns
	 * false.
	 */
	public String getOutgoingMailServerDetails(String url)
	  throws Exception
	{
	  DataObject outgoing = MailUtilities.getInstance().getOutgoingJavaMailServer();

	  if (outgoing.containsTable("OutgoingMailServer"))
	  {
	    String serverName = (String)outgoing.getFirstValue("OutgoingMailServer", "HOSTNAME");

	    // Port, TLS and email type come from the port-details record referenced by the server's
	    // PORTID.
	    DataObject portDetDO = MailUtilities.getInstance().getPortDetails((Long)outgoing.getFirstValue("OutgoingMailServer", "PORTID"));

	    String emailType = (String)portDetDO.getFirstValue("MailPortDetails", "EMAILTYPE");
	    String isTLSEnabled = ((Boolean)portDetDO.getFirstValue("MailPortDetails", "TLSENABLED")).toString();
	    String port = ((Long)portDetDO.getFirstValue("MailPortDetails", "PORT")).toString();

	    url = addRequestParameter(url, "smtpHost", serverName);
	    url = addRequestParameter(url, "smtpPort", port);
	    url = addRequestParameter(url, "tlsEnabled", isTLSEnabled);

	    // Any email type other than "smtp", compared case-insensitively, counts as SMTPS. For
	    // example, "SMTPS" or a null type gives smtpsEnabled=true, and "SMTP" gives false.
	    if ((emailType == null) || (!(emailType.equalsIgnoreCase("smtp")))) {
	      url = addRequestParameter(url, "smtpsEnabled", "true");
	    }

	    else {
	      url = addRequestParameter(url, "smtpsEnabled", "false");
	    }
	  }
	  if (outgoing.containsTable("OutgoingMailAliases"))
	  {
	    String senderName = (String)outgoing.getFirstValue("OutgoingMailAliases", "SENDERNAME");

	    String senderAddress = (String)outgoing.getFirstValue("OutgoingMailAliases", "FROMEMAILID");

	    url = addRequestParameter(url, "senderName", senderName);

	    url = addRequestParameter(url, "senderAddress", senderAddress);
	  }

	  if (outgoing.containsTable("SMTPAuthLoginInfo")) {
	    String userName = (String)outgoing.getFirstValue("SMTPAuthLoginInfo", "LOGINNAME");

	    url = addRequestParameter(url, "smtpUserName", userName);
	  }

	  if (outgoing.containsTable("PasswordInfo")) {
	    String password = (String)outgoing.getFirstValue("PasswordInfo", "DOMAINPASSWORD");

	    url = addRequestParameter(url, "smtpPassword", password);
	  }

	  // Whether authentication is required comes from MailUtilities and not from whether login
	  // details were found above.
	  if (MailUtilities.getInstance().isSMTPAuthRequired(null)) {
	    url = addRequestParameter(url, "needAuthentication", "true");
	  }

	  else {
	    url = addRequestParameter(url, "needAuthentication", "false");
	  }

	  return url;
	}
}

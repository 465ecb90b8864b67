/*
 * Extends the base AJAX servlet so that its lookups (user search, reporting-to lists, login
 * domains, technicians per site) are limited to the sites of the current account or to the
 * managing organization's sites. Most queries are built from Criteria and Join objects and run
 * through the shared data-access utilities. The account comes from the requester's own account,
 * the persistentAccountId request parameter, the WF_ACCOUNTID session attribute, or a thread-local
 * slot. getReportingTOSQL reads the current request from MSPCustomThreadLocal, so
 * setMSPAjaxThreadLocal must have stored it earlier on the same thread. Domain lists and
 * technician maps are written back as pipe-joined strings or JSON.
 */
package com.adventnet.mspdesk.servlet;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPBillingUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.AlphabeticSortImpl;
import com.adventnet.servicedesk.servlet.AJaxServlet;
import com.adventnet.servicedesk.utils.ADAuthenticationUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.json.JSONObject;

public class MSPAjaxServlet extends AJaxServlet {


	private static Logger logger = Logger.getLogger(MSPAjaxServlet.class.getName());

	@Override
	protected Criteria getSiteCriteria(Long loggedUserID, HttpServletRequest req, String tableName, String columnName,
			String module) throws Exception
			{
		// A requester is limited to the account they belong to. Any other user type must send
		// persistentAccountId, and new Long throws if that parameter is missing or not numeric.
		Long accId = null;
		if("Requester".equals(ServiceDeskUtil.getInstance().getUserType())) 
		{
			accId = AccountUtil.getInstance().getRequesterAccount(loggedUserID);	
		}
		else 
		{
			accId = new Long(req.getParameter("persistentAccountId"));
		}
		// The site IDs are the keys of the returned map, so the criteria matches the column
		// against every site of the account that this user may see.
		Map sitesForAccount =  AccountUtil.getInstance().getSitesForAccount(accId,loggedUserID);
		Set sites = sitesForAccount.keySet();
		Criteria cri = new Criteria(Column.getColumn(tableName,columnName),sites.toArray(),Criteria.IN);
		// Only when searching editors on the department table does the filter widen with an OR to
		// the managing organization's sites. Those sites are fetched without the user ID, so the
		// OR is not narrowed to this user's visible sites.
		if("DEPARTMENTDEFINITION".equalsIgnoreCase(tableName) && "searchEditors".equals(req.getParameter("action"))){
			Long mspAccId = AccountUtil.getInstance().getMSPOrganization();
			Map mspSites = AccountUtil.getInstance().getSitesForAccount(mspAccId);
			Set mspSitesSet = mspSites.keySet();
			cri = cri.or(new Criteria(Column.getColumn(tableName,columnName),mspSitesSet.toArray(),Criteria.IN));
		}
		return cri;
	}

	@Override
	protected boolean isRestrictedAccess() throws Exception {

		// Always reports restricted access, so the base servlet applies site filtering for every
		// user.
		return true;
	}

	/**
	 * In a non-asset build the result is a JavaScript object literal string with single-quoted
	 * values, following the shape shown below. In an asset build it is just "true" or "false" for
	 * whether userID is non-null.
	 */
	protected String getValueForCheckUser(String search, Long userID, HttpServletRequest request) throws Exception
	{
		String value = null;
		if (!ServiceDeskUtil.getInstance().isAssetBuild()) 
		{
			//{ USER_PRESENT:'true',IN_SITE:'true/false',ADD_REQUESTER:'true/false' }
			StringBuffer result = new StringBuffer("{ ");
			if(userID != null)
			{	
				result.append("USER_PRESENT: 'true'");
				// Only technicians get a real site check. IN_SITE is true when the query from
				// getMatchingUsersSQL(search) returns at least one AaaUser row, and every other
				// user type is reported as in site.
				if("Technician".equals(ServiceDeskUtil.getInstance().getUserType()))
				{
					SelectQuery sq = getMatchingUsersSQL(search);
					DataObject reqDO = DataAccessUtil.getInstance().get(sq);
					if(reqDO.containsTable("AaaUser"))
					{
						result.append(", IN_SITE: 'true'");
					} 
					else 
					{
						result.append(", IN_SITE: 'false'");
					}
				}
				else 
				{
					result.append(", IN_SITE: 'true'");
				}
			}
			else 
			{
				result.append("USER_PRESENT: 'false'");
				// ADD_REQUESTER tells the caller whether the current user holds the
				// AddingRequester role and may therefore create the missing user.
				result.append(", ADD_REQUESTER: '"+ServiceDeskUtil.getInstance().isUserContainsRole("AddingRequester")+"'");
			}
			result.append(" }");
			value = result.toString();
		} 
		else 
		{
			if(userID != null)
			{
				value = "true";
			}
			else 
			{
				value = "false";
			}
		}
		return value;
	}

	/**
	 * Stores the request under the key "HttpServletRequest". getReportingTOSQL reads it back from
	 * there and calls getParameter on it, so it fails if this step has not run first on the same
	 * thread.
	 */
	private void setMSPAjaxThreadLocal(HttpServletRequest request)
	{
		MSPCustomThreadLocal.set("HttpServletRequest", request);
	}

	/**
	 * Builds, but does not run, the query for the active users offered in a "reporting to" picker,
	 * sorted ascending by first name. isFortech is not read here.
	 */
	protected SelectQuery getReportingTOSQL(String str,boolean isFortech) throws Exception{
		Criteria siteCriteria = null;
		Long loggedUserID = ServiceDeskUtil.getInstance().getUserId();
		Criteria c1 = new Criteria(Column.getColumn("SDUser", "STATUS"), "ACTIVE", Criteria.EQUAL);
		// A non-empty search term becomes a prefix pattern. For example, " jo " is trimmed and
		// given a trailing asterisk to give "jo*", which is matched against FIRST_NAME.
		if(str != null && !str.equals("")) 
		{
			str = str.trim();					
			str = str + "*";		
			Criteria c = new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), str, Criteria.LIKE, false);				
			c1 = c1.and(c);
		}			
		String[] joinCol1 = {"USER_ID"};
		String[] joinCol2 = {"USERID"};
		SelectQuery sq = new SelectQueryImpl(Table.getTable("AaaUser"));
		// The SDUser join is inner, so only users with a service-desk record are returned. The
		// contact and department joins are left joins, so users without an email or department
		// still appear, with nulls in those columns.
		Join j = new Join("AaaUser", "SDUser", joinCol1, joinCol2, Join.INNER_JOIN);		
		sq.addJoin(j);				
		String[] joinCol21 = {"USER_ID"};
		String[] joinCol22 = {"USER_ID"};
		Join j2 = new Join("AaaUser", "AaaUserContactInfo", joinCol21, joinCol22, Join.LEFT_JOIN);
		sq.addJoin(j2);			
		String[] joinCol31 = {"CONTACTINFO_ID"};
		String[] joinCol32 = {"CONTACTINFO_ID"};
		Join j3 = new Join("AaaUserContactInfo", "AaaContactInfo", joinCol31, joinCol32, Join.LEFT_JOIN);
		sq.addJoin(j3);
		String[] joinCol41 = {"USERID"};
		String[] joinCol42 = {"USERID"};
		Join j4 = new Join("SDUser","UserDepartment", joinCol41, joinCol42, Join.LEFT_JOIN);
		sq.addJoin(j4);
		String[] joinCol51 = {"DEPTID"};
		String[] joinCol52 = {"DEPTID"};
		Join j5 = new Join("UserDepartment","DepartmentDefinition", joinCol51, joinCol52, Join.LEFT_JOIN);
		sq.addJoin(j5);

		if(ServiceDeskUtil.getInstance().isRestrictedAccess("SDP_REQUEST")) {				
			siteCriteria = ServiceDeskUtil.getInstance().getSiteCriteria(loggedUserID,"DepartmentDefinition","SITEID","SDP_REQUEST");

			// Users with this role also see users whose department has a null site. That test is
			// ORed onto any site filter, or becomes the site filter when there is none.
			if(ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequestsNotInAnySite")){
				//Can see all the requester who is not associated to any site and requester associated site criteria.
				if (siteCriteria != null) {
					siteCriteria = siteCriteria.or(new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"),null,Criteria.EQUAL));
				}
				else{
					siteCriteria = new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"),null,Criteria.EQUAL);
				}
			}
			logger.log(Level.FINE, "siteCriteria added "+siteCriteria);
		}
		Criteria accountCriteria = null;
		HttpServletRequest req = (HttpServletRequest) MSPCustomThreadLocal.get("HttpServletRequest");
		String accountId = null;
		// When isTechReportingTo is set, the list is drawn from the managing organization.
		// Otherwise the account comes from the request parameter, falling back to the session
		// attribute.
		boolean isTechReportingTo = Boolean.valueOf(req.getParameter("isTechReportingTo"));
		if(isTechReportingTo){
			accountId = AccountUtil.getInstance().getMSPOrganization().toString();
		}
		else{
			accountId = req.getParameter("persistentAccountId");
			if(accountId == null){
				accountId = (String)req.getSession().getAttribute("WF_ACCOUNTID");
			}
		}

		Long accId  = null;
		try{
			accId = new Long(accountId);
		}catch(Exception ex){
			accId = new Long("0");
		}

		// The account's sites are skipped only for an SDAdmin with account 0. For example, an
		// admin with no account parameter and no session value sees every site allowed by the site
		// filter, while a non-admin in the same case is matched against the sites returned for
		// account 0.
		if((!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) || (accId.longValue() != 0)) {  
			// The account filter is ANDed with any site filter from above, so a user must pass
			// both the role-based site check and the account check.
			Map sites = AccountUtil.getInstance().getSitesForAccount(accId, loggedUserID);
			accountCriteria = new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"),sites.keySet().toArray(),Criteria.IN);
			if (siteCriteria != null) {
				siteCriteria = siteCriteria.and(accountCriteria);
			}
			else{
				siteCriteria = accountCriteria;
			}
		}

		if(ServiceDeskUtil.getInstance().isRestrictedAccess("SDP_REQUEST") && isTechReportingTo) { //Technicans under Assigned Group should be associated to the Reporting TO List 
			// For a technician list under restricted access, technicians associated through
			// "RequesterList" are ORed in, so they appear even outside the site filter. viewCrit
			// stays null when that list is empty.
			ArrayList techList = ServiceDeskUtil.getInstance().getAllAssociatedTechnicians((Long)null,"RequesterList");
			Criteria viewCrit = null;
			if(techList.size() != 0) {
				viewCrit = new Criteria(Column.getColumn("SDUser", "USERID"),  techList.toArray(),  Criteria.IN);	
			}
			if(siteCriteria != null){
				c1 = c1.and((siteCriteria.or(viewCrit)));
			}
			else{
				c1 = c1.and(viewCrit);
			}
		}
		else if(siteCriteria != null){
			c1 = c1.and(siteCriteria);
		}
		sq.setCriteria(c1);
		sq.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
		sq.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
		sq.addSelectColumn(Column.getColumn("AaaUserContactInfo", "USER_ID"));
		sq.addSelectColumn(Column.getColumn("AaaUserContactInfo", "CONTACTINFO_ID"));
		sq.addSelectColumn(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"));  
		sq.addSelectColumn(Column.getColumn("AaaContactInfo", "EMAILID"));
		sq.addSelectColumn(Column.getColumn("UserDepartment","USERID"));
		sq.addSelectColumn(Column.getColumn("UserDepartment","DEPTID"));
		sq.addSelectColumn(Column.getColumn("DepartmentDefinition","DEPTID"));
		sq.addSelectColumn(Column.getColumn("DepartmentDefinition","DEPTNAME"));	
		sq.addSortColumn(new SortColumn(Column.getColumn("AaaUser", "FIRST_NAME"), true));
		logger.log(Level.FINE,"getReportingTOSQL >>> Select query is " +sq);				
		return sq;			
	}

	/**
	 * Returns the AD domains, led by "Not in Domain", followed by the LDAP domains after a pipe.
	 * For example, one AD domain CORP and one LDAP domain DIR give "Not in Domain|CORP|DIR". The
	 * default entry makes the AD part non-null, so the join is never "null|...". An exception is
	 * logged, and whatever was built before it is returned, possibly null.
	 */
	private String getAllLocalAuthDomainsForAccount(Long accId) 
	{
		logger.log(Level.INFO, "Getting all Domains for account ID - {0}", accId);
		String strDomainList = null;
		try {			
			SelectQueryImpl sql = MSPDeskUtil.getInstance().getSqlToGetAllAdDomains(accId);
			DataObject daob = ResourcesUtil.getInstance().get(sql);				
			Iterator it = daob.getRows("DomainInfo");
			strDomainList = getLoginDomainsString(it, true);
			
			sql = getSqlToGetAllLdapDomains(accId);
			daob = ResourcesUtil.getInstance().get(sql);				
			it = daob.getRows("LDAPAdapter");
			String strDomainList1 = getLoginDomainsString(it, false);
			if(strDomainList1 != null) {
				strDomainList = strDomainList+"|"+strDomainList1;
			}
		}
		catch (Exception e)
		{
			logger.log(Level.SEVERE, "Exception while trying to get All Domains for Local Auth for an Account",e);
		}
		logger.log(Level.INFO, "Search Results - {0}", strDomainList);
		return strDomainList;
	}
	
	/**
	 * accId must be non-null because it is unboxed in the comparison with 0. For account 0, the
	 * account-mapping join is left out and only imported LDAP adapters are filtered on. The
	 * one-argument criteria call passes showDomain false, so it never refers to the mapping table
	 * that was not joined.
	 */
	private SelectQueryImpl getSqlToGetAllLdapDomains(Long accId) throws Exception
	{
		SelectQueryImpl sql = new SelectQueryImpl(new Table("LDAPAdapter"));    
		sql.addSelectColumn(new Column("LDAPAdapter","LDAP_ID"));
		sql.addSelectColumn(new Column("LDAPAdapter","DOMAINNAME"));				
		if(accId != 0)
		{				
			Join ldapAccJoin = new Join("LDAPAdapter","LDAPAccountMapping",new String[]{"LDAP_ID"},new String[]{"LDAPID"},Join.INNER_JOIN);					
			sql.addJoin(ldapAccJoin);					
		}				
		Criteria domainCri = getLdapLoginDomainsCriteria(accId);				
		sql.addSortColumn(new SortColumn(new Column("LDAPAdapter","DOMAINNAME"), true));				
		sql.setCriteria(domainCri);				
		logger.log(Level.FINE, " Query to fetch LDAP domain names {0} ",RelationalAPI.getInstance().getSelectSQL(sql));
		return sql;		
	}
	
	/**
	 * Returns a pipe-joined list of domain names for the login page, or null when nothing matches
	 * or an exception is caught and printed.
	 */
	private String searchDomainMSP(String name, Long accId) 
	{
		logger.log(Level.INFO, "Searching Domains for username - {0}", name);
		String strDomainList = null;
		try 
		{
			// When ShowFilteredDomainList is on, the domains come from the AaaLogin rows whose
			// NAME matches the typed user name. When it is off, every AD or LDAP domain of the
			// account is listed regardless of the name.
			boolean showFilteredList = ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("LoginInfo","ShowFilteredDomainList");
			logger.log(Level.FINE, "Show filtered list of domains: {0}",new Object[] { showFilteredList});
			SelectQueryImpl sql;				
			String getRowsOfColumn = null;
			// If the AD check throws, the message is logged and the LDAP branches are used as if
			// AD were disabled.
			boolean adAuthEnabled = false;
			try {
				adAuthEnabled = ADAuthenticationUtil.getInstance().isADAuthenticationEnabled();
			}
			catch (Exception e)
			{
				logger.info(e.getMessage());
			}
			// showDomain is true only when the SHOWDOMAIN setting for LOGINPAGE equals
			// "Non_Reference_Accounts". In that case the account-mapping tables are joined even
			// for account 0, so the criteria can restrict the result to accounts without a login
			// URL.
			boolean showDomain =  GlobalConfigUtil.getInstance().getGlobalConfigValue("SHOWDOMAIN", "LOGINPAGE").equals("Non_Reference_Accounts");
			if(showFilteredList) {				
				sql = new SelectQueryImpl(new Table("AaaLogin"));
				sql.addSelectColumn(new Column("AaaLogin", "*"));
				Join nameJoin = new Join("AaaLogin","SDUser",new String[]{"USER_ID"},new String[]{"USERID"},Join.INNER_JOIN);
				sql.addJoin(nameJoin);
				Criteria nameCri = new Criteria(new Column("AaaLogin","NAME"),name,Criteria.LIKE,false);
				Criteria domainCri;
				if (adAuthEnabled)
				{
					Join adJoin = new Join("SDUser","DomainInfo",new String[]{"DOMAIN_ID"},new String[]{"DOMAINID"},Join.INNER_JOIN);
					sql.addJoin(adJoin);
					if((accId != 0) || showDomain){
						// Both AD mapping joins are left joins, so domains that are not mapped to
						// an account are not dropped by the join itself. The criteria from
						// MSPDeskUtil decides which rows remain.
						Join domainAccJoin = new Join("DomainInfo","DomainAccountMapping",new String[]{"DOMAINID"},new String[]{"DOMAINID"},Join.LEFT_JOIN);
						sql.addJoin(domainAccJoin);

						Join sharedDomainAccJoin = new Join("DomainInfo","SharedDomainAccMapping",new String[]{"DOMAINID"},new String[]{"DOMAINID"}, Join.LEFT_JOIN);
						sql.addJoin(sharedDomainAccJoin);
					}
					domainCri = MSPDeskUtil.getInstance().getAdLoginDomainsCriteria(accId, showDomain);
				}
				else
				{
					Join ldapJoin = new Join("SDUser","LDAPAdapter",new String[]{"LDAP_ID"},new String[]{"LDAP_ID"},Join.INNER_JOIN);
					sql.addJoin(ldapJoin);
					if((accId != 0) || showDomain)
					{				
						Join ldapAccJoin = new Join("LDAPAdapter","LDAPAccountMapping",new String[]{"LDAP_ID"},new String[]{"LDAPID"},Join.INNER_JOIN);					
						sql.addJoin(ldapAccJoin);					
					}				
					domainCri = getLdapLoginDomainsCriteria(accId, showDomain);
				}
				sql.addSortColumn(new SortColumn(new Column("AaaLogin", "DOMAINNAME"), true));
				sql.setCriteria(nameCri.and(domainCri));
				// The rows to read depend on the branch: AaaLogin here, and DomainInfo or
				// LDAPAdapter in the unfiltered branches. All of these are read through the same
				// DOMAINNAME column in getLoginDomainsString.
				getRowsOfColumn = "AaaLogin";
			}
			else
			{
				if(adAuthEnabled)
				{
					sql = MSPDeskUtil.getInstance().getSqlToGetAllAdDomains(accId);
					getRowsOfColumn = "DomainInfo";
				}
				else
				{
					sql = getSqlToGetAllLdapDomains(accId);
					getRowsOfColumn = "LDAPAdapter";
				}
			}
			logger.log(Level.FINE, " Query to fetch domain name for given loginname {0} ",RelationalAPI.getInstance().getSelectSQL(sql));
			DataObject daob = ResourcesUtil.getInstance().get(sql);				
			Iterator it = daob.getRows(getRowsOfColumn);
			strDomainList = getLoginDomainsString(it, false);
		} catch (Exception e) {
			e.printStackTrace();
		}
		logger.log(Level.INFO, "Search Results - {0}", strDomainList);
		return strDomainList;
	}
	
	private Criteria getLdapLoginDomainsCriteria(Long accId)
	{
		return getLdapLoginDomainsCriteria(accId, false);
	}
	
	/**
	 * Always requires ISIMPORTED "true". A non-zero account must match the mapping's ACCOUNTID
	 * exactly. Account 0 with showDomain matches any account without a login URL. Account 0
	 * without showDomain adds no account test. Callers must join LDAPAccountMapping whenever
	 * either account branch can apply.
	 */
	private Criteria getLdapLoginDomainsCriteria(Long accId, boolean showDomain)
	{
		Criteria domainCri = new Criteria(new Column("LDAPAdapter","ISIMPORTED"),"true",Criteria.EQUAL);
		if(accId != 0)
		{
			domainCri = domainCri.and(new Criteria(new Column("LDAPAccountMapping","ACCOUNTID"),accId,Criteria.EQUAL));
		}
		else if(showDomain)
		{
			domainCri = domainCri.and(new Criteria(new Column("LDAPAccountMapping","ACCOUNTID"),AccountUtil.getInstance().getAccountsWithoutLoginUrl().toArray(),Criteria.IN));
		}
		return domainCri;
	}

	/**
	 * Joins each row's DOMAINNAME with '|' and shows "-" as "Not in Domain". For example, rows "-"
	 * and "CORP" with the default flag set give "Not in Domain|Not in Domain|CORP". With the flag
	 * off and no rows, the result is null.
	 */
	private String getLoginDomainsString(Iterator it, boolean addNotInDomainByDefault)
	{
		int intPos = 0;
		StringBuffer strDomainList = null;
		if(addNotInDomainByDefault)
		{
			strDomainList = new StringBuffer("Not in Domain");
			// Starting intPos at 1 makes the first row go through the append branch, so it comes
			// after the default entry instead of replacing it.
			intPos = 1;
		}
		while(it.hasNext())
		{
			Row r = (Row)it.next();
			String strData = null;
			strData = r.get("DOMAINNAME").toString();
			if((strData != null) && ("-".equals(strData)))
			{
				strData = "Not in Domain";
			}
			if(intPos == 0)
			{
				strDomainList = new StringBuffer(strData);
			}
			else
			{
				strDomainList.append('|');
				strDomainList.append(strData);
			}
			intPos++;
		}
		if(strDomainList != null)
		{
			return strDomainList.toString();
		}
		return null;
	}
	
	/**
	 * Reads the account from the thread-local slot. A non-zero account adds an ACCOUNTID match on
	 * AccountSiteMapping to the search, while account 0 returns the search criteria unchanged.
	 */
	protected Criteria getModifiedCriteriaForDeptSiteList(Criteria searchCri) throws Exception {

		Long accId = getAccIdFromCustomThreadLocal();
		Criteria finalCrit = searchCri;

		if (accId != 0)
		{//Criteria added to get the sites for given account.
			Criteria accCri = new Criteria(Column.getColumn("AccountSiteMapping", "ACCOUNTID"),accId,Criteria.EQUAL,false);
			searchCri = searchCri.and(accCri);
		}
		return searchCri;
	}
	
	/**
	 * Adds the contract's round-off flag and block value under fixed keys. The same JSONObject
	 * that was passed in is changed and returned.
	 */
	private JSONObject updateContractDetailsInJson(JSONObject detailsJson, Long contractId) throws Exception {
		detailsJson.put("ROUND_OFF_APPLICABLE", MSPBillingUtil.getInstance().isRoundOffApplicable(contractId));
		detailsJson.put("ROUND_OFF_BLOCK_VALUE", MSPBillingUtil.getInstance().getRoundOffBlockValue(contractId));	
		return detailsJson;
	}
	
	private void getTechsForSites(HttpServletRequest request, HttpServletResponse response) throws Exception 
	{
		Map techsMap = null;
		String strSiteId = request.getParameter("siteId");
		Long[] sites = null;
		// A positive siteId narrows the list to that one site. A missing value, the literal
		// "null", or a value of 0 or below falls back to every site of the request's account that
		// the current user can see. A non-numeric value makes new Long throw.
		if(strSiteId != null && !"null".equals(strSiteId) && (new Long(strSiteId).longValue() > 0))
		{
			techsMap = MSPDeskUtil.getInstance().getTechniciansForSite(new Long(strSiteId));
		}
		else
		{
			Object[] oSites = AccountUtil.getInstance().getSitesForAccount(getAccountId(request), ServiceDeskUtil.getInstance().getUserId()).keySet().toArray();
			sites = new Long[oSites.length];
			System.arraycopy(oSites, 0, sites, 0, oSites.length);
			techsMap = MSPDeskUtil.getInstance().getTechniciansForSites(Arrays.asList(sites), true);
		}
		// The map from the utility is inverted to name → ID in a TreeMap ordered by
		// AlphabeticSortImpl, so the JSON object is keyed and ordered by technician name. If two
		// technicians share a name, the later one iterated overwrites the earlier.
		TreeMap usersMap = new TreeMap(new AlphabeticSortImpl());
		if(techsMap != null) {
			Iterator techIter = techsMap.keySet().iterator();
			Long techId = null;
			String techName = null;
			while(techIter.hasNext()) {	
				techId = (Long)techIter.next();
				techName = (String)techsMap.get(techId);
				usersMap.put(techName, techId); 
			}
		}
		JSONObject usersObj = new JSONObject(usersMap);	
		response.setContentType("text/x-json");
		response.setCharacterEncoding("UTF-8");
		PrintWriter out = response.getWriter();
		usersObj.write(out);
		out.close();
	}

	/**
	 * Both unauthorized handlers log at SEVERE level and write a localized message from the
	 * request's resource bundle as plain UTF-8 text, then close the writer. This one is for a
	 * failed HTTP-origin check, and the next is for a missing permission.
	 */
	private void printUnauthorizedHTTPAccess(HttpServletRequest request, HttpServletResponse response) throws Exception {
		ResourceBundle bnd = ResourcesUtil.getInstance().getResourceBundle(request);
		logger.log(Level.SEVERE, "CSRF alert! Unauthorized HTTP access!");
		response.setContentType("text/plain");
		response.setCharacterEncoding("UTF-8");
		PrintWriter out = response.getWriter();
		out.print(bnd.getString("sdp.common.header.autherror"));
		out.close();
	}
	private void printUnauthorizedAccess(HttpServletRequest request, HttpServletResponse response) throws Exception {
		ResourceBundle bnd = ResourcesUtil.getInstance().getResourceBundle(request);
		logger.log(Level.SEVERE, "Unauthorized access by {0}", ServiceDeskUtil.getInstance().getUserId());
		response.setContentType("text/plain");
		response.setCharacterEncoding("UTF-8");
		PrintWriter out = response.getWriter();
		out.print(bnd.getString("sdp.api.operation.failure.permission"));
		out.close();
	}
}

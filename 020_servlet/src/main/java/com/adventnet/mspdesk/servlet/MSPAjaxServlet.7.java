package com.adventnet.mspdesk.servlet;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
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
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.security.XSSEncoder;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.json.JSONArray;
import org.json.JSONObject;

public class MSPAjaxServlet extends AJaxServlet 
{

	private static Logger logger = Logger.getLogger(MSPAjaxServlet.class.getName());
	protected SelectQuery getReportingTOSQL(String searchText, boolean isFortech) throws Exception 
	{			
		Long loggedUserID =ServiceDeskUtil.getInstance().getUserId();
		Criteria c1= new Criteria(Column.getColumn("SDUser", "STATUS"), "ACTIVE", QueryConstants.EQUAL);
		if((searchText!=null) && (!searchText.equals("")))
		{
			// The id is trimmed and "*" is appended so the first name is matched as a prefix, e.g.
			// " jo " becomes "jo*".
			searchText=searchText.trim()+"*";			
			Criteria c= new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), searchText , QueryConstants.LIKE,false);
			c1=c1.and(c);
		}

		String joinCol1 [] = {"USER_ID"};
		String joinCol2 [] = {"USERID"};
		SelectQuery sq = new SelectQueryImpl(Table.getTable("AaaUser"));
		Join j = new Join("AaaUser", "SDUser",joinCol1, joinCol2, Join.INNER_JOIN);			
		sq.addJoin(j);
		String joinCol21[] = {"USER_ID"};
		String joinCol22[] = {"USER_ID"};
		Join j2 = new Join("AaaUser", "AaaUserContactInfo",joinCol21, joinCol22, Join.LEFT_JOIN);
		sq.addJoin(j2);
		String joinCol31[] = {"CONTACTINFO_ID"};
		String joinCol32[] = {"CONTACTINFO_ID"};
		Join j3 = new Join("AaaUserContactInfo", "AaaContactInfo",joinCol31, joinCol32, Join.LEFT_JOIN);
		sq.addJoin(j3);
		String joinCol41[] = {"USERID"};
		String joinCol42[] = {"USERID"};
		Join j4 = new Join("SDUser", "UserDepartment",joinCol41, joinCol42, Join.LEFT_JOIN);
		sq.addJoin(j4);
		String joinCol51[] = {"DEPTID"};
		String joinCol52[] = {"DEPTID"};
		Join j5 = new Join("UserDepartment", "DepartmentDefinition",joinCol51, joinCol52, Join.LEFT_JOIN);
		sq.addJoin(j5);
		
		Criteria siteCriteria = null;
		if(ServiceDeskUtil.getInstance().isRestrictedAccess("SDP_REQUEST")){
		  	siteCriteria = ServiceDeskUtil.getInstance().getSiteCriteria(loggedUserID,"DepartmentDefinition","SITEID","SDP_REQUEST");
		  	// Users with this role also see users whose department has no site, or who have no
		  	// department at all, since the department joins are left joins.
		  	if(ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequestsNotInAnySite"))
		  	{
		  		if(siteCriteria != null)
		  		{
		  			siteCriteria =	siteCriteria.or(new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"),null,QueryConstants.EQUAL));
		  		}
		  		else
		  		{
		  			siteCriteria = new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"),null,QueryConstants.EQUAL);
		  		}
		  	}
	 		logger.log(Level.FINE, "siteCriteria added "+siteCriteria);
		  }
		//MSP Start : Add account criteria for MSP
		HttpServletRequest req = (HttpServletRequest) MSPCustomThreadLocal.get("HttpServletRequest");
		String accountId = null;
		// An absent parameter yields false, so the account then comes from the request or session
		// rather than the MSP organization.
		boolean isTechReportingTo = Boolean.valueOf(req.getParameter("isTechReportingTo"));
		if(isTechReportingTo)
		{
			accountId = AccountUtil.getInstance().getMSPOrganization().toString();
		}
		else
		{
			// The persistentAccountId request parameter takes precedence; the session's
			// WF_ACCOUNTID is used only when the parameter is absent.
			accountId = req.getParameter("persistentAccountId");
			if(accountId == null)
				accountId = (String)req.getSession().getAttribute("WF_ACCOUNTID");
		}
		
		Long accId = null;
		// A missing or non-numeric account id falls back to 0, which stands for "no account" in
		// the checks below.
		try{
			accId = new Long(accountId);
		}catch(Exception ex)
		{
			accId = new Long("0");
		}
		// An SDAdmin with no account (accId 0) sees users from every site; everyone else is
		// limited to the sites of the resolved account, and that limit is ANDed onto any site
		// restriction built above.
		if(!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") || accId != 0)
		{
			Map sites = AccountUtil.getInstance().getSitesForAccount(accId, loggedUserID);
			Criteria accountCriteria = new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"),sites.keySet().toArray(), QueryConstants.IN);

			if(siteCriteria != null)
			{
				siteCriteria = siteCriteria.and(accountCriteria);
			}
			else
			{
				siteCriteria = accountCriteria;
			}
		
		}
		// MSP end
		if(ServiceDeskUtil.getInstance().isRestrictedAccess("SDP_REQUEST") && isTechReportingTo)
		  {
		  	ArrayList techList = ServiceDeskUtil.getInstance().getAllAssociatedTechnicians((Long) null,"RequesterList");
		  	Criteria viewCrit = null;
		  	if(techList.size()!=0)
		  	{
		  		viewCrit = new Criteria(Column.getColumn("SDUser", "USERID"), techList.toArray(), QueryConstants.IN);
		  	}
		  	if(siteCriteria!=null)
		  		c1 = c1.and(siteCriteria.or(viewCrit));
		  	else
		  		c1 = c1.and(viewCrit);
		  	  
		  }
		 else if(siteCriteria != null)
		    	c1 = c1.and(siteCriteria);
		sq.setCriteria(c1);		
		sq.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
		sq.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
		sq.addSelectColumn(Column.getColumn("AaaUserContactInfo", "USER_ID"));
		sq.addSelectColumn(Column.getColumn("AaaUserContactInfo", "CONTACTINFO_ID"));
		sq.addSelectColumn(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"));
		sq.addSelectColumn(Column.getColumn("AaaContactInfo", "EMAILID"));
		sq.addSelectColumn(Column.getColumn("UserDepartment", "USERID"));
		sq.addSelectColumn(Column.getColumn("UserDepartment", "DEPTID"));
		sq.addSelectColumn(Column.getColumn("DepartmentDefinition", "DEPTID"));
		sq.addSelectColumn(Column.getColumn("DepartmentDefinition", "DEPTNAME"));
		// Results are ordered by first name, ascending.
		sq.addSortColumn(new SortColumn(Column.getColumn("AaaUser", "FIRST_NAME"), true));		
		
		logger.log(Level.FINE, "getReportingTOSQL >>> Select query is " + sq);		
		return sq;

	}
	/**
	 * Returns AD domains, led by "Not in Domain", then LDAP domains, all joined by "|", e.g. "Not
	 * in Domain|CORP|LDAPDOM". Because the AD part always starts with the default entry, it is
	 * never null when the LDAP part is appended. On an exception, whatever was built so far is
	 * returned.
	 */
	private String getAllLocalAuthDomainsForAccount(Long accId)
	{
		logger.log(Level.INFO, "Getting all Domains for account ID - {0}", accId);
		String strDomainList=null;
			
		try
		{
			//Getting the Active Directory domains
			SelectQueryImpl sql=MSPDeskUtil.getInstance().getSqlToGetAllAdDomains(accId);     
			DataObject daob = ResourcesUtil.getInstance().get(sql);
			Iterator it = daob.getRows("DomainInfo");

			strDomainList=getLoginDomainsString(it,true);

			//Getting the LDAP domains
			sql=getSqlToGetAllLdapDomains(accId);
			daob = ResourcesUtil.getInstance().get(sql);
			it = daob.getRows("LDAPAdapter");

			String strDomainList1=getLoginDomainsString(it,false);

			if(strDomainList1!=null) {
				strDomainList=strDomainList+"|"+strDomainList1;
			}
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE,"Exception while trying to get All Domains for Local Auth for an Account",e);
		}

		logger.log(Level.INFO, "Search Results - {0}", strDomainList);
		return strDomainList;		
	}
	private SelectQueryImpl getSqlToGetAllLdapDomains(Long accId)throws Exception
	{
		SelectQueryImpl sql=new SelectQueryImpl(new Table("LDAPAdapter"));
		sql.addSelectColumn(new Column("LDAPAdapter", "LDAP_ID"));
		sql.addSelectColumn(new Column("LDAPAdapter", "DOMAINNAME"));
		// LDAPAccountMapping is joined only for a nonzero account; the one-argument criteria below
		// refers to that table only in the same case.
		if(accId.longValue() != 0L)
		{
			Join ldapAccJoin = new Join("LDAPAdapter", "LDAPAccountMapping", new String[]{"LDAP_ID"}, new String[]{"LDAPID"}, Join.INNER_JOIN);
			sql.addJoin(ldapAccJoin);
		}
		Criteria domainCri = getLdapLoginDomainsCriteria(accId);
		sql.addSortColumn(new SortColumn(new Column("LDAPAdapter","DOMAINNAME"),true));
		sql.setCriteria(domainCri);
		logger.log(Level.FINE," Query to fetch LDAP domain names {0} " , RelationalAPI.getInstance().getSelectSQL(sql));
		return sql;
	}
    private String  searchDomainMSP(String name,Long accId)
    {
    	logger.log(Level.FINE, "Searching Domains for username - {0}", name);
        String strDomainList=null;              
		try
        {
        	
            boolean showFilteredList = ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("LoginInfo","ShowFilteredDomainList");
            logger.log(Level.FINE,"Show filtered list of domains: {0}",new Object[]{showFilteredList});
            
            SelectQueryImpl sql ;
            String getRowsOfColumn = null;
            
    		boolean adAuthEnabled = false;
			try{
				adAuthEnabled  = ADAuthenticationUtil.getInstance().isADAuthenticationEnabled();
			}catch(Exception e){
				logger.info(e.getMessage());
			}
            //Flag to restrict the domains to non-reference accounts
            boolean showDomain = GlobalConfigUtil.getInstance().getGlobalConfigValue("SHOWDOMAIN","LOGINPAGE").equals("Non_Reference_Accounts") ;
    
            // The filtered list returns only domains that hold a login with this name. Otherwise
            // every domain visible for the account is listed. The name is matched with LIKE
            // exactly as given; no wildcard is added here.
            if(showFilteredList)
            {
                sql = new SelectQueryImpl(new Table("AaaLogin"));
				sql.addSelectColumn(new Column("AaaLogin", "*"));
                Join nameJoin = new Join("AaaLogin", "SDUser", new String[] {"USER_ID"}, new String[] {"USERID"}, Join.INNER_JOIN);
                sql.addJoin(nameJoin);
                Criteria nameCri = new Criteria(new Column("AaaLogin", "NAME"), name, QueryConstants.LIKE, false);
                Criteria domainCri;
                
                if(adAuthEnabled)
                {
                	Join adJoin = new Join("SDUser", "DomainInfo", new String[] {"DOMAIN_ID"}, new String[] {"DOMAINID"}, Join.INNER_JOIN);
                	sql.addJoin(adJoin);
	                    
					// These are left joins so that a domain can match through either its own
					// account mapping or a shared mapping. The AD criteria built next may refer to
					// both tables.
					if(accId.longValue() != 0L || showDomain)
					{
						Join domainAccJoin = new Join("DomainInfo", "DomainAccountMapping", new String[]{"DOMAINID"}, new String[]{"DOMAINID"}, Join.LEFT_JOIN);
						sql.addJoin(domainAccJoin);
						
						Join sharedDomainAccJoin = new Join("DomainInfo", "SharedDomainAccMapping", new String[]{"DOMAINID"}, new String[]{"DOMAINID"}, Join.LEFT_JOIN);
						sql.addJoin(sharedDomainAccJoin);
					}
					domainCri = MSPDeskUtil.getInstance().getAdLoginDomainsCriteria(accId,showDomain);
                }
                else
                {
                    Join ldapJoin = new Join("SDUser", "LDAPAdapter", new String[] {"LDAP_ID"}, new String[] {"LDAP_ID"}, Join.INNER_JOIN);                
                    sql.addJoin(ldapJoin);
                    
                    if(accId.longValue() != 0L)
                    {
                        Join ldapAccJoin = new Join("LDAPAdapter", "LDAPAccountMapping", new String[] {"LDAP_ID"}, new String[] {"LDAPID"}, Join.INNER_JOIN);
                        sql.addJoin(ldapAccJoin);
                    }
                    domainCri = getLdapLoginDomainsCriteria(accId,showDomain);
                }
                sql.addSortColumn(new SortColumn(new Column("AaaLogin","DOMAINNAME"),true));
                sql.setCriteria(nameCri.and(domainCri));
                // This names the table whose rows are read from the result. It must match the base
                // table of the query built in the chosen branch.
                getRowsOfColumn = "AaaLogin";
            }
			else
            {
                if(adAuthEnabled)
                {
                    sql=MSPDeskUtil.getInstance().getSqlToGetAllAdDomains(accId); 
                    getRowsOfColumn = "DomainInfo";
                }
                else
                {
                    sql=getSqlToGetAllLdapDomains(accId);
                    getRowsOfColumn = "LDAPAdapter";
                }
            }
            
            logger.log(Level.FINE," Query to fetch domain name for given loginname {0} " , RelationalAPI.getInstance().getSelectSQL(sql));
			DataObject daob = ResourcesUtil.getInstance().get(sql);
			Iterator it = daob.getRows(getRowsOfColumn);
			strDomainList = getLoginDomainsString(it,false);
        }
		catch(Exception e)
        {
            e.printStackTrace();
        }
        logger.log(Level.INFO, "Search Results - {0}", strDomainList);
        return strDomainList;
    }
    private Criteria getLdapLoginDomainsCriteria(Long accId) {
        return getLdapLoginDomainsCriteria(accId,false);
    }
    
    /**
     * Only imported LDAP adapters are returned. A nonzero account restricts them to that account.
     * With account 0 and showDomain set, they are restricted to accounts without a login URL.
     */
    private Criteria getLdapLoginDomainsCriteria(Long accId,boolean showDomain) {
        Criteria domainCri = new Criteria(new Column("LDAPAdapter", "ISIMPORTED"), "true", QueryConstants.EQUAL);
        if(accId.longValue() != 0L)
        {
            domainCri = domainCri.and(new Criteria(new Column("LDAPAccountMapping", "ACCOUNTID"), accId, QueryConstants.EQUAL));
        }
		else if(showDomain)
        {
            domainCri = domainCri.and(new Criteria(new Column("LDAPAccountMapping", "ACCOUNTID"), AccountUtil.getInstance().getAccountsWithoutLoginUrl().toArray(), QueryConstants.IN));
        }
        return domainCri;
    }
    /**
     * Builds a "|"-separated list of DOMAINNAME values, where "-" is shown as "Not in Domain". For
     * example, rows "CORP" and "-" give "CORP|Not in Domain". Returns null only when there are no
     * rows and no default entry. intPos is 0 until the buffer exists.
     */
    private String getLoginDomainsString(Iterator it, boolean addNotInDomainByDefault){
        int intPos = 0;
        Row r;
        StringBuffer strDomainList=null;
        String strData;
        if(addNotInDomainByDefault){
            strDomainList = new StringBuffer("Not in Domain");
            intPos=1;
        }
        while(it.hasNext()){
            r = (Row) it.next();
            strData = null;
            strData=r.get("DOMAINNAME").toString();
            if(strData != null && "-".equals(strData))
                strData="Not in Domain";

            if(intPos==0){
               strDomainList = new StringBuffer(strData); 
            }else{
               strDomainList.append('|');
               strDomainList.append(strData); 
            }
            intPos++;
        }
        if(strDomainList != null){        
            return strDomainList.toString();
        }else{
            return null;
        }
    
    }
    /**
     * For a nonzero thread-local account, adds an AccountSiteMapping.ACCOUNTID filter. The query
     * this criteria is applied to must therefore include AccountSiteMapping. With account 0 the
     * criteria is returned unchanged.
     */
    protected  Criteria getModifiedCriteriaForDeptSiteList(Criteria searchCri) throws Exception{
		
		Criteria finalCrit = searchCri;
		Long accId = getAccIdFromCustomThreadLocal();
		if(accId.longValue() != 0L)
		{
			Criteria accCri = new Criteria(Column.getColumn("AccountSiteMapping", "ACCOUNTID"), accId, QueryConstants.EQUAL, false);
			searchCri = searchCri.and(accCri);
			finalCrit = searchCri;
		}
		
		return finalCrit;
	}

	/**
	 * Changes the given object in place and returns that same instance.
	 */
	private JSONObject updateContractDetailsInJson(JSONObject detailsJson , Long contractId) throws Exception{
		detailsJson.put("ROUND_OFF_APPLICABLE" , MSPBillingUtil.getInstance().isRoundOffApplicable(contractId));
		detailsJson.put("ROUND_OFF_BLOCK_VALUE" , MSPBillingUtil.getInstance().getRoundOffBlockValue(contractId));
		return detailsJson;
	}
		
	/**
	 * Returns the string "false" when no account name contains accountName (case-insensitive) or
	 * on error. Otherwise it returns an HTML list with one link per match, with each name
	 * HTML-encoded.
	 */
	private String checkAccountName(String accountName) throws Exception
	{
		String value="false";
		try
		{
			HashMap portalAccounts = AccountUtil.getInstance().getAllAccounts(false);
			HashMap allAccounts = AccountUtil.getInstance().getAllPortalAccounts();
			Set allAccIter = allAccounts.keySet();
			// Removing from the key set also removes those entries from allAccounts itself. Only
			// the ids that are not also in portalAccounts are searched.
			allAccIter.removeAll(portalAccounts.keySet());
			
			String accountDetails=null;
			Iterator itr = allAccIter.iterator();
			while(itr.hasNext())
			{
				Long accID = (Long) itr.next();
				String accName = (String)allAccounts.get(accID);
				if(accName.toLowerCase().contains(accountName.toLowerCase()))
				{
					if(accountDetails!=null)
					{
						accountDetails+=("<li><a class=\"text-link\" href='AccountDef.do?accountID="+accID+"&fromAccTab=true&mode=accEdit&subMode=suggest'/>" +
										 XSSEncoder.getInstance().encodeHTML(accName)+
										 "</li>");
					}
					else
					{
						accountDetails=("<ul><li><a class=\"text-link\" href='AccountDef.do?accountID="+accID+"&fromAccTab=true&mode=accEdit&subMode=suggest'/> " +
										XSSEncoder.getInstance().encodeHTML(accName)+
										"</li>");
					}

				}
			}
			if(accountDetails!=null)
			{
				accountDetails=accountDetails+"</ul>";
				value=accountDetails;
			}
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE, "Exception while fetching all account Names to suggest : "+e);
			value="false";
		}
		return value;
	}
	private void getTechsForSites(HttpServletRequest request, HttpServletResponse response) throws Exception {
		
		Map techsMap = null;
		String strSiteId = request.getParameter("siteId");
		Long[] sites = null;
		// The literal "null", a missing value or an id of 0 or less means "all sites of the
		// account". A non-numeric siteId throws NumberFormatException to the caller.
		if(strSiteId != null && !"null".equals(strSiteId) && new Long(strSiteId)>0)
		{
			techsMap = MSPDeskUtil.getInstance().getTechniciansForSite(new Long(strSiteId));
		}
		else
		{
			Object[] oSites = AccountUtil.getInstance().getSitesForAccount(getAccountId(request), ServiceDeskUtil.getInstance().getUserId()).keySet().toArray();
			sites = new Long[oSites.length];
			// The keys are copied into a Long[]; any key that is not a Long fails here with
			// ArrayStoreException.
			System.arraycopy(oSites, 0, sites, 0, oSites.length);
			techsMap = MSPDeskUtil.getInstance().getTechniciansForSites(Arrays.asList(sites), true);
		}

		// The map is keyed by technician name, so two technicians with the same name keep only the
		// id put last. The JSON output maps name to id.
		TreeMap usersMap = new TreeMap(new AlphabeticSortImpl());
		if(techsMap != null)
		{
			Iterator techIter = techsMap.keySet().iterator();
			Long techId = null;
			String techName = null;
			while(techIter.hasNext())
			{
				techId = (Long) techIter.next();
				techName = (String) techsMap.get(techId);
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
	 * The reply is a plain-text localized message, not JSON, so the client must handle both
	 * content types.
	 */
	protected void printUnauthorizedHTTPAccess(HttpServletRequest request, HttpServletResponse response) throws Exception{
		ResourceBundle bnd = ResourcesUtil.getInstance().getResourceBundle(request);
		logger.log(Level.SEVERE, "CSRF alert! Unauthorized HTTP access!");
		response.setContentType("text/plain");
                response.setCharacterEncoding("UTF-8");
		PrintWriter out = response.getWriter();
		out.print(bnd.getString("sdp.common.header.autherror"));
		out.close();
	}
    protected void printUnauthorizedAccess(HttpServletRequest request, HttpServletResponse response) throws Exception {

		ResourceBundle bnd = ResourcesUtil.getInstance().getResourceBundle(request);
		logger.log(Level.SEVERE, "Unauthorized access by {0}", ServiceDeskUtil.getInstance().getUserId());
		response.setContentType("text/plain");
	    response.setCharacterEncoding("UTF-8");
		PrintWriter out = response.getWriter();
		out.print(bnd.getString("sdp.api.operation.failure.permission"));
		out.close();
	}
	/**
	 * Writes {"sites":[{"siteid":"…","sitename":"…"}]} in the order given by getSortedHash. siteid
	 * is sent as a string.
	 */
	private void setSitesAsResponse(HttpServletResponse response, Map sites) throws Exception {
		
		LinkedHashMap sortedSites = ServiceDeskUtil.getInstance().getSortedHash(sites);
		Set set = sortedSites.keySet();
		Iterator itr = set.iterator();
		Long siteId = null;
		String siteName = null;
		JSONArray siteArr = new JSONArray();
		while(itr.hasNext())
		{
			JSONObject siteObject = new JSONObject();
			siteId=(Long)itr.next();
			siteObject.put("siteid",siteId.toString());
			siteObject.put("sitename",(String)sortedSites.get(siteId));
			siteArr.put(siteObject);
		}
		JSONObject outputJSON = new JSONObject();
		outputJSON.put("sites",siteArr);
		response.setContentType("text/x-json");
		response.setCharacterEncoding("UTF-8");
	    PrintWriter out = response.getWriter();
	    outputJSON.write(out);
		out.close();
	}

}

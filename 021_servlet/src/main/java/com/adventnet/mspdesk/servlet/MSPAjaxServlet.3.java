/*
 * Builds JSON option lists for Ajax dropdowns: user groups, sites, software compliance types,
 * technicians and change managers. It also narrows user search queries to the accounts and sites
 * the logged-in user may see. Handlers read account ids from request parameters, falling back to
 * session attributes or to a request held in a custom thread local. They check the caller's access
 * through the account utility, then write a JSON string to the response with every ampersand
 * turned into &amp;. The query helpers take a SelectQuery built by the parent servlet, add joins
 * to the account-site mapping tables, AND extra criteria onto the existing ones and set the result
 * back on the query.
 */
package com.adventnet.mspdesk.servlet;

import com.adventnet.client.util.web.WebClientUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.servlet.AJaxServlet;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.utils.MSPUserGroupUtil;
import com.calvodex.servicedesk.utils.UserGroupBean;
import com.calvodex.servicedesk.utils.UserGroupUtil;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Ajax handlers that build JSON option lists for user groups, sites and technicians,
 * plus the query-scoping helpers that restrict user searches to permitted accounts.
 */
public class MSPAjaxServlet  extends AJaxServlet{
		
	/**
	 * Expects persistentAccountId as a comma-separated list of account ids and selectUGs as group
	 * ids joined by "#----#". Every account must pass the authorization check before any output is
	 * written.
	 */
	private void getUserGroups(HttpServletRequest request,HttpServletResponse response) throws Exception{
		
		String accountIdStr = request.getParameter("persistentAccountId");
		String selectedUGs = request.getParameter("selectUGs");
		String[] selectedUG = new String[0];

		// An empty selectUGs leaves the array empty, so no groups are passed as preselected; for
		// example "4#----#9" yields the ids 4 and 9.
		if(!"".equals(selectedUGs)){
			selectedUG = selectedUGs.split("#----#");
		}
		String[] accountIdStrArr = accountIdStr.split(",");
		Long[] accountId = new Long[accountIdStrArr.length];
		Long[] annUGs = new Long[selectedUG.length];
		
		for(int i=0 ;i<accountIdStrArr.length ; i++){
			accountId[i] = new Long(accountIdStrArr[i].trim());
			// The first unauthorized account redirects to the error page and returns, so no
			// partial JSON is written.
			if(!AccountUtil.getInstance().isUserAuthorizedForAccount(String.valueOf(accountId[i]))){
        		   response.sendRedirect("/jsp/AuthError.jsp");
        		   return;
        	   }
		}
		
		for(int i=0 ;i<selectedUG.length ; i++){
			annUGs[i] = new Long(selectedUG[i].trim());
		}
		
		// The trailing space after "[" matters: when the map is empty, the later deleteCharAt
		// removes that space instead of the bracket, giving {"options": []}.
		StringBuffer output = new StringBuffer("{\"options\": [ ");
		MSPUserGroupUtil ugUtil = (MSPUserGroupUtil)UserGroupUtil.getInstance();
		// The map is keyed by group id strings, and each bean also carries its account id and name
		// so the client can tell which account a group belongs to.
		Map ugMap = ugUtil.getUsergroupsForAccounts(accountId,annUGs);
		
		Set keySet = ugMap.keySet();
		Iterator iterator = keySet.iterator();
	    while (iterator.hasNext()) {
	      String ugId = (String) iterator.next();
	      UserGroupBean ugbean = (UserGroupBean)ugMap.get(ugId);
	      String ugName = ugbean.getUserGroupName();
	      String title="";
	      output.append("{\"value\":\""+ ugId +"\", \"text\":\""+ ugName +"\", \"accountId\":\""+ ugbean.getAccountId() +"\", \"accountName\":\""+ ugbean.getAccountName() +"\"");
	      // The title repeats the group name.
	      title = ",\"title\":\""+ ugName  +"\"";
	      output.append(title);
	      output.append("},");
	    }
	    // Removes the comma after the last entry.
	    output = output.deleteCharAt(output.length()-1);
	    output.append( "]}" );
	    response.setContentType("text/x-json");
	    response.setCharacterEncoding("UTF-8");
	    PrintWriter out = response.getWriter();
	    // Every & in the finished JSON, names included, becomes &amp; before it is written.
	    out.print(output.toString().replaceAll("&","&amp;"));
	    out.close();
	}



	/**
	 * Writes a JSON object whose options array holds optional static entries followed by one entry
	 * per site. showTitle adds a title to each site entry, and setSession allows the account id to
	 * be stored in the session.
	 */
	private void renderSites(HttpServletRequest request,HttpServletResponse response, boolean showTitle, boolean setSession) throws Exception
	{
		String accountIdStr = request.getParameter("persistentAccountId");
		String optionValue = request.getParameter("dependentValue");
		String userIdStr = request.getParameter("userId");
		String includeReferSites = request.getParameter("includeReferSites");
		// Unless restrictUser is present with a value other than "true", the userId parameter is
		// ignored and the logged-in user's id is used.
		if(request.getParameter("restrictUser") == null || "true".equals(request.getParameter("restrictUser"))){
			userIdStr = ServiceDeskUtil.getInstance().getUserId().toString();
		}
		boolean setInSession = true;
		if("false".equals(request.getParameter("setInSession"))){
			setInSession = false;
		}
		HttpSession session = request.getSession();
		// A missing account, either null or the literal "null", is treated as "0", which the rest
		// of the method reads as all accounts.
		if(accountIdStr==null || "null".equals(accountIdStr))
		{
			accountIdStr = "0";
		}
		// Both the caller's flag and the setInSession parameter must allow it; setInSession=false
		// alone keeps the session unchanged.
		if(setSession && setInSession)
		{
		      session.setAttribute("persistentAccountId",accountIdStr);
		}
		String dependentDefaultSettings = request.getParameter("defaultSettings");
		String dependentAllSites = request.getParameter("allSites");
		ResourceBundle bnd = ResourcesUtil.getInstance().getResourceBundle(request);
		int configId = 0;
		if(request.getParameter("configId") !=null) {
			configId = Integer.parseInt(request.getParameter("configId"));
		}
		// SDAdmin always sees all sites, and so does HelpdeskConfig without SDSiteAdmin. A
		// HelpdeskConfig user who is also a site admin sees all sites only for config ids 5 or 6.
		boolean showAllSites = ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")
				|| (ServiceDeskUtil.getInstance().isUserContainsRole("HelpdeskConfig") && !ServiceDeskUtil.getInstance().isUserContainsRole("SDSiteAdmin"))
				|| (ServiceDeskUtil.getInstance().isUserContainsRole("HelpdeskConfig") && (configId == 5 || configId == 6));
		boolean addedStaticEntry = false;

		JSONObject object = new JSONObject();
		JSONArray optArr = new JSONArray();
		JSONObject optObj = new JSONObject();
		object.put("options", optArr);
		
		// A parameter value of "true" stands for the option value "null"; any other value is used
		// directly, so defaultSettings=12 gives the value "12".
		if("0".equals(accountIdStr) && showAllSites && dependentDefaultSettings!=null) {
			String value ="null";
			if(!dependentDefaultSettings.equalsIgnoreCase("true")){
				value = dependentDefaultSettings;
			}
			optObj.put("value",value);
			optObj.put("text", bnd.getString("sdp.common.defaultsetting"));
			addedStaticEntry = true;
			optArr.put(optObj);
		}
		// The select-site prompt uses the value -1.
		if(request.getParameter("selectSite") != null && request.getParameter("selectSite").equalsIgnoreCase("true")){
			String allAccMsg = "-- " + bnd.getString("sdp.inventory.detailAsset.sitedropdown.selectsitemsg") + " --";
			optObj.put("value","-1");
			optObj.put("text", allAccMsg);
			addedStaticEntry = true;
			optArr.put(optObj);
		}
		if(dependentAllSites!=null){
			String value ="null";
			if(!dependentAllSites.equalsIgnoreCase("true")){
				value = dependentAllSites;
			}
			optObj.put("value",value);
			optObj.put("text", bnd.getString("sdp.admin.org.technician.allsite"));
			addedStaticEntry = true;
			optArr.put(optObj);
		}
		// Account names are appended to site names when more than one account is requested, as in
		// "3,7", or when the first account is 0.
		boolean appendAccountName = (accountIdStr.contains(","))?true:false;
		String[] accountIdStrArr = accountIdStr.split(",");
		Long[] accountId = new Long[accountIdStrArr.length];
		for(int i=0 ;i<accountIdStrArr.length ; i++){
			accountId[i] = new Long(accountIdStrArr[i].trim());
		}
		Long userId = null;
		// A non-numeric or absent user id leaves userId null, and that null is passed on to the
		// site lookup.
		try {
			userId = new Long(userIdStr);
		} catch (Exception ex) {
			// user id is not a number
		}
		if (accountId[0].longValue() == 0) {
			appendAccountName = true;
		}
		// For users who see all sites, includeReferSites=true resets configId to 0 before the
		// lookup.
		if(showAllSites && includeReferSites != null && Boolean.parseBoolean(includeReferSites)) {
			configId = 0;
		}
		Map sitesMap = new HashMap();
		// There are three lookups. An admin-tab request from a HelpdeskConfig user uses the
		// requested accounts with no user filter. A nonzero first account keeps only the user's
		// own accounts: requesting "3,7" with user accounts [3] queries just 3. Otherwise account
		// 0 is passed together with the user id.
		if(request.getParameter("fromAdminTab") != null && request.getParameter("fromAdminTab").equals("true") && ServiceDeskUtil.getInstance().isUserContainsRole("HelpdeskConfig")){
			sitesMap = AccountUtil.getInstance().getSitesForAccounts(accountId,null,appendAccountName,configId);
		}
		else if(accountId[0].longValue() != 0){
			ArrayList<Long> accountIdList = new ArrayList<Long>();
			ArrayList userAccs = AccountUtil.getInstance().getUserAccounts();
			for(int i=0; i<accountIdStrArr.length ; i++){
				Long accID = new Long(accountIdStrArr[i].trim());
				if(userAccs.contains(accID)){
					accountIdList.add(accID);
				}
			}
			Long[] accIdArr = new Long[accountIdList.size()];
			for(int i = 0; i<accountIdList.size(); i++){
				accIdArr[i] = accountIdList.get(i);
			}
			sitesMap = AccountUtil.getInstance().getSitesForAccounts(accIdArr, userId, appendAccountName, configId);
		}
		else{
			sitesMap = AccountUtil.getInstance().getSitesForAccounts(accountId,userId,appendAccountName,configId);
		}
		if(!sitesMap.isEmpty())
		{
			Set keySet = sitesMap.keySet();
		    Iterator iterator = keySet.iterator();
			while(iterator.hasNext())
			{
				optObj = new JSONObject();
				Long siteId = (Long)iterator.next();
				String siteName = (String) sitesMap.get(siteId);
				// Each double quote in the site name gets a backslash placed before it.
				siteName = siteName.replaceAll("\"","\\\\\"");
				String title="";
				optObj.put( "value" , siteId );
				optObj.put( "text"  , siteName );
				if(showTitle){
					// The title keeps only the piece after the first ", ": "A, B" gives "B", and
					// "A, B, C" also gives "B".
					if(siteName.contains(", ")){
						optObj.put( "title" , siteName.split(", ")[1]  );
					}else{
						optObj.put( "title" , siteName  );
					}
				}
				// The site whose id matches dependentValue is marked selected.
				if(siteId.toString().equals(optionValue)){
					optObj.put( "selected" , "true"  );
				}
				optArr.put(optObj);
			}
		}
		response.setContentType("text/x-json");
		response.setCharacterEncoding("UTF-8");
		PrintWriter out = response.getWriter();
		out.print(object.toString().replaceAll("&","&amp;"));
		out.close();
		
    }
	/**
	 * Extends the parent's JSON user details with USER_ACCOUNTID and USER_ACCOUNTNAME, derived
	 * from the user's site. The parent's no-permission message is returned unchanged.
	 */
	@Override
	protected String getUserDetails(String user,String mappedId, String userID, boolean forOBOUser) throws Exception{

		Long accountId = null;
		String accountName = null;
		StringBuffer userDetails =  new StringBuffer(super.getUserDetails(user, mappedId, userID, forOBOUser));
		if(userDetails.indexOf("User does not have permissions to view.") != -1){
			return userDetails.toString();
		}
		// When the details contain NOT_IN_SITE, the account id and name stay null and are appended
		// as the text 'null'.
		if(userDetails.indexOf("NOT_IN_SITE") == -1)
		{
			JSONObject userJSON = new JSONObject(userDetails.toString());
			Long siteId = userJSON.getLong("USER_SITEID");
			accountId =  AccountUtil.getInstance().getAccountForSite(siteId);
			// If the logged-in user may not access the user's account, requesters get the
			// no-permission message. Technicians instead get details reduced to a NOT_IN_SITE
			// marker.
			if(AccountUtil.getInstance().isLoggedInUserPermittedForAccount(accountId.toString()))
			{
				accountName = AccountUtil.getInstance().getAccountName(accountId);
			}
			else
			{
				userDetails = new StringBuffer();
				accountId = null;
				if(!ServiceDeskUtil.getInstance().isTechnician())
				{
					return "User does not have permissions to view.";
				}
				userDetails.append("{USER_SITEID: \"NOT_IN_SITE\"}");
			}
		}
		// Drops the closing brace so the two account fields can be appended before a new one;
		// {...} becomes {..., USER_ACCOUNTID: '5', USER_ACCOUNTNAME: 'name'}.
		userDetails.deleteCharAt(userDetails.length()-1);
		userDetails.append(", USER_ACCOUNTID: '"+accountId+"'");
		userDetails.append(", USER_ACCOUNTNAME: '"+WebClientUtil.getEscapedString(accountName)+"'").append("}");
		return userDetails.toString();
	  }
	/**
	 * Reads the account id from the request stored in the custom thread local. With no request, no
	 * parameter and no session value, new Long(null) throws and the method returns 0, as it also
	 * does for any non-numeric value.
	 */
	private Long getAccIdFromCustomThreadLocal() throws Exception
	{
		HttpServletRequest req = (HttpServletRequest)MSPCustomThreadLocal.get("HttpServletRequest");
		String accountId = null;
		if (req != null)
		{
			accountId = req.getParameter("persistentAccountId");
			if(accountId == null)
			{
				// fall back to the workflow account kept in the session
				accountId=(String) req.getSession().getAttribute("WF_ACCOUNTID");
			}
		}
		Long accId = null;
		try {
			accId = new Long(accountId);
		}
		catch (Exception ex) {
			accId = new Long("0");
		}
		return accId;
	}
	/**
	 * ANDs the site criteria onto the query's criteria, then adds module-specific account
	 * restrictions; the caller's query is changed in place and also returned. The left join from
	 * SDUser to HelpDeskCrew keeps users who are not crew members.
	 */
	protected SelectQuery getModifiedQueryForUserSearch(SelectQuery sq,Criteria siteCriteria,Long loggedUserID, String module) throws Exception{
		Criteria c1 = sq.getCriteria();		
		String[] joinCol1 = { "USERID" };
		String[] joinCol2 = { "TECHNICIANID" };	
		Join j=new Join("SDUser","HelpDeskCrew", joinCol1,joinCol2, Join.LEFT_JOIN);    
		sq.addJoin(j);
		c1 = c1.and(siteCriteria);
		Long accId = getAccIdFromCustomThreadLocal();
		if("MSPPO".equals(module)){
			
			if(!AccountUtil.getInstance().getMSPOrganization().toString().equals(accId)){
				
				//For a non MSP Organization:
				// technicians mapped to the account's sites, or requesters whose department site
				// belongs to the account (AccountSiteMapping joined again as ACCOUNTSITEMAPPING_REQ)
					
				sq.addJoin(new Join("SDUser","UserSiteMapping", new String[] { "USERID" }, new String[] { "USERID" },Join.LEFT_JOIN));
				sq.addJoin(new Join("UserSiteMapping","AccountSiteMapping", new String[] { "SITEID" }, new String[] { "SITEID" },Join.LEFT_JOIN));
				 Criteria isTechInAccount = new Criteria(Column.getColumn("AccountSiteMapping", "ACCOUNTID"), accId,Criteria.EQUAL);
				 // AccountSiteMapping is joined a second time under the alias
				 // ACCOUNTSITEMAPPING_REQ through DepartmentDefinition. This way the requester's
				 // department site and the technician's mapped site are matched against separate
				 // rows.
				 sq.addJoin(new Join("DepartmentDefinition", "AccountSiteMapping", new String[] {"SITEID" }, new String[] { "SITEID" }, "DepartmentDefinition", "ACCOUNTSITEMAPPING_REQ" ,Join.INNER_JOIN));
				 sq.addJoin(new Join("SDUser","Technician", new String[] { "CIID" }, new String[] { "CIID" },Join.LEFT_JOIN));
				 // A null Technician CIID after the left join marks the user as a requester.
				 Criteria isRequester = new Criteria(Column.getColumn("Technician", "CIID"), null,Criteria.EQUAL);
				 Criteria isRequesterInAccounts	= new Criteria(Column.getColumn("ACCOUNTSITEMAPPING_REQ", "ACCOUNTID"), accId,Criteria.EQUAL);
				// A user passes if one of their mapped sites belongs to the account, or if they
				// are a requester whose department site belongs to it.
				c1 = c1.and(isTechInAccount.or(isRequester.and(isRequesterInAccounts)));
					}	
				}
		else if("Change".equals(module))
		{
			// SDAdmin with account 0 gets no extra restriction; everyone else is limited by
			// account.
			if(!(ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") && accId==0)) {
			sq.addJoin(new Join("DepartmentDefinition", "AccountSiteMapping", new String[] {  "SITEID" }, new String[] { "SITEID" }, Join.INNER_JOIN));
			Criteria accountCriteria=null;
			// Account 0 means all accounts of the logged-in user.
			if(accId==0){
				ArrayList userAccounts=AccountUtil.getInstance().getUserAccounts(ServiceDeskUtil.getInstance().getUserId());
				accountCriteria = new Criteria(Column.getColumn("AccountSiteMapping", "ACCOUNTID"),userAccounts.toArray(), Criteria.IN);
			}
			else{
				accountCriteria = new Criteria(Column.getColumn("AccountSiteMapping", "ACCOUNTID"),accId, Criteria.EQUAL);
			}
			// Technicians of the account are also allowed by user id, even when their department
			// sites lie outside it.
			Map techMap=AccountUtil.getInstance().getAccountTechs(accId,ServiceDeskUtil.getInstance().getUserId());
			Criteria crit = new Criteria(Column.getColumn("SDUser", "USERID"), techMap.keySet().toArray(), Criteria.IN);
			accountCriteria=accountCriteria.or(crit);
			c1 = c1.and(accountCriteria);
			}
		}
		else
		{
			// restrict to the sites of the selected account
			if(!(ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") && accId==0)) {
			// Keeps only users in departments at the account's sites that are visible to
			// loggedUserID.
			Map sites = AccountUtil.getInstance().getSitesForAccount(accId,loggedUserID);
			Criteria accountCriteria = new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"),sites.keySet().toArray(), Criteria.IN);
			c1 = c1.and(accountCriteria);
			}
		}
		sq.setCriteria(c1);
		return sq;
	}
	/**
	 * Acts only when the filter is "All", in any case, and restricts results to the sites of the
	 * requester's own account. Other filter values return the query unchanged. The query may carry
	 * no criteria yet, which is why the null check is needed.
	 */
	protected SelectQuery getModifiedQueryForOBOUserSearch(SelectQuery sq, Long loggedUserID,String userSearchFltr) throws Exception{
		if(userSearchFltr.equalsIgnoreCase("All")){
			Long reqAccId = AccountUtil.getInstance().getRequesterAccount(loggedUserID);
			Criteria c1 = sq.getCriteria();
			Map sites = AccountUtil.getInstance().getSitesForAccount(reqAccId,loggedUserID);			
			Criteria accountCriteria = new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"),sites.keySet().toArray(), Criteria.IN);
			if(c1!=null){
				c1 = c1.and(accountCriteria);
			}
			else
			{
				c1 =  accountCriteria;
			}
			sq.setCriteria(c1);
		}
		return sq;
	}
	/**
	 * Writes an options list that starts with an "All" entry valued 0, followed by one entry per
	 * compliance type row.
	 */
	private void getSWComplianceTypes(HttpServletRequest request,HttpServletResponse response) throws Exception{										
		ResourceBundle bnd = ResourcesUtil.getInstance().getResourceBundle(request);		
		StringBuffer output = new StringBuffer("{\"options\": [");
		output.append("{ \"value\":\"0\", \"text\":\""+bnd.getString("sdp.inventory.common.filter.all")+"\"},");			
		DataObject swComplianceDO = DataAccessUtil.getInstance().get("SWComplianceType", (Criteria)null);	
		String text = null;
		String value = null;				
		if(swComplianceDO.containsTable("SWComplianceType")){
			Iterator it = swComplianceDO.getRows("SWComplianceType");
			while(it.hasNext()){
				Row swComplianceRow = (Row)it.next();				
				text = (String) swComplianceRow.get("COMPLIANCETYPE");
				value = ((Long) swComplianceRow.get("SWCOMPLIANCETYPEID")).toString();												
				output.append("{ \"value\":\""+value+"\", \"text\":\""+text+"\"},");
			}
		}
		// Because the All entry always ends with a comma, this always removes a comma, even when
		// the table has no rows.
		output = output.deleteCharAt(output.length()-1);
		output.append("]}");			
		response.setContentType("text/html"); 
		response.setCharacterEncoding("UTF-8");
		PrintWriter out = response.getWriter();			
		out.print(output.toString().replaceAll("&","&amp;"));			
		out.close();		
	}
	//Restricts the query to active users of the accounts the logged-in user may access
		@Override
		public SelectQuery constructSQL(String str) throws Exception
		{
			// The current request is taken from the custom thread local, since this method
			// receives only a string.
			HttpServletRequest req = (HttpServletRequest)MSPCustomThreadLocal.get("HttpServletRequest");
			SelectQuery sq = super.constructSQL(str);
			Criteria criteria = sq.getCriteria();
			Object orgAccountId = null;
			Set accList=new HashSet();	
			
			// This chain of inner joins links each user to an account through their department's
			// site, so users with no department at a mapped site drop out.
			sq.addJoin(new Join("AaaUser", "UserDepartment", new String[] {"USER_ID"}, new String[] { "USERID" }, Join.INNER_JOIN));
			sq.addJoin(new Join("UserDepartment", "DepartmentDefinition", new String[] {"DEPTID"}, new String[] { "DEPTID" }, Join.INNER_JOIN));
			sq.addJoin(new Join("DepartmentDefinition", "AccountSiteMapping", new String[] {  "SITEID"  }, new String[] { "SITEID"}, Join.INNER_JOIN));
			// Requesters are limited to their own account.
			if("Requester".equals(ServiceDeskUtil.getInstance().getUserType())){			
				orgAccountId = AccountUtil.getInstance().getRequesterAccount(ServiceDeskUtil.getInstance().getUserId());
				accList.add(orgAccountId);
				}
			else{
				orgAccountId = ServiceDeskUtil.getInstance().getAvailableOrganization();
				if(req.getParameter("solId") != null){
					Long solId = Long.parseLong(req.getParameter("solId"));
					// When a solution id is given, the accounts linked to that solution template
					// are used, kept only where the logged-in user also has access.
					accList.addAll(AccountUtil.getInstance().getAccountsForTemplates(solId,"Solution"));
					accList.retainAll(AccountUtil.getInstance().getUserAccounts(ServiceDeskUtil.getInstance().getUserId()));
				}else{			
					// account id from the query string, then the request parameter,
					// then the workflow account and finally the session account
					String accountId = getFromParam(req.getQueryString(),"persistentAccountId");
					if(accountId == null)
					{
						accountId = req.getParameter("persistentAccountId");														
					}
					if(accountId == null){
						accountId = (String)req.getSession().getAttribute("WF_ACCOUNTID");
					}
					if(accountId==null){
						accountId = (String)req.getSession().getAttribute("persistentAccountId");
					}
					// "0" expands to all of the user's accounts. A specific id is added only if
					// the user is authorized for it; when no id was found at all, the null itself
					// is added.
					if("0".equals(accountId))
					{
						accList.addAll(AccountUtil.getInstance().getUserAccounts(ServiceDeskUtil.getInstance().getUserId()));
					}
					else if(accountId == null || AccountUtil.getInstance().isUserAuthorizedForAccount(accountId))
					{
						accList.add(accountId);
					}
				}
				// For technicians, the available organization account is always included.
				accList.add(orgAccountId);
			}  
			criteria = criteria.and(new Criteria(Column.getColumn("AccountSiteMapping", "ACCOUNTID"), accList.toArray(), Criteria.IN)); 
	   	  	// Only ACTIVE users are returned.
	   	  	criteria = criteria.and(new Criteria(Column.getColumn("SDUser", "STATUS"),"ACTIVE", Criteria.EQUAL));
	   	  	sq.setCriteria(criteria);
			return sq;
		}
		
		
		/**
		 * Writes the technicians of the account chosen by getAccountId, as visible to the
		 * logged-in user.
		 */
		private void getTechnicians(HttpServletRequest request, HttpServletResponse response) throws Exception
		{
			Map<Long, String> accountTechniciansMap =  MSPFactory.getAccountUtil().getAccountTechs(getAccountId(request),ServiceDeskUtil.getInstance().getUserId()); 
			setTechListAsResponse(response, accountTechniciansMap);
		}
		
		
		private void getChangeManagers(HttpServletRequest request, HttpServletResponse response) throws Exception
		{
			 Map techsMap = null;
	     	 String strSiteId = request.getParameter("siteID");
	    	 // Only a positive site id triggers the lookup, so "0" or "-1" skip it.
	    	 if(strSiteId!=null && !"null".equals(strSiteId) && (new Long (strSiteId)) > 0)
	    	 {
	    		 techsMap = MSPDeskUtil.getInstance().getTechniciansForSite(new Long(strSiteId));
	    		 // The logged-in user must be a technician of the site; otherwise an unauthorized
	    		 // response is written and the method returns.
	    		 if(!techsMap.containsKey(ServiceDeskUtil.getInstance().getUserId()))
	    		 {
	    			 printUnauthorizedAccess(request, response);
	    			 return;
	    		 }
	    		 Map changeMgrMap = MSPDeskUtil.getInstance().getTechsWithRole("SDChangeManager");
	    		 // retainAll on the key set removes from techsMap every technician who lacks the
	    		 // change manager role.
	    		 techsMap.keySet().retainAll(changeMgrMap.keySet());
	    	 }
			 setTechListAsResponse(response, techsMap);	
		}
		
		/**
		 * Writes {"techs": [...]} as text/html, with one techId and techName string pair per map
		 * entry.
		 */
		private void setTechListAsResponse(HttpServletResponse response, Map TechMap) throws Exception
		{
			 StringBuffer output = new StringBuffer("{\"techs\": [");
			 Iterator techIter = TechMap.keySet().iterator();
			 Long techId = null;
			 String techName = null;
			 while(techIter.hasNext())
			 {
				 techId = (Long)techIter.next();
				 techName = (String)TechMap.get(techId);
				 output.append("{ \"techId\":\""+techId+"\", \"techName\":\""+techName+"\"},");
			 }
			// drop the trailing comma only when entries were appended
			if(output.charAt(output.length()-1) == ','){
				output = output.deleteCharAt(output.length()-1);
			}
			output.append("]}");
			response.setContentType("text/html");
			response.setCharacterEncoding("UTF-8");
			PrintWriter out = response.getWriter();
			out.print(output.toString().replaceAll("&","&amp;")); 
			out.close();	
			 
		}
		
		/**
		 * Looks for the id in the request parameter, then the session, then the request attribute.
		 * Concatenating with "" turns an absent attribute into "null", which is mapped to 0 below.
		 * A non-numeric value makes new Long throw NumberFormatException.
		 */
		private Long getAccountId(HttpServletRequest request) throws Exception
		{
			String accountId = null;
			if(request.getParameter("persistentAccountId")!= null){
			accountId = request.getParameter("persistentAccountId");}
			if(accountId == null)
			{
				accountId = request.getSession().getAttribute("persistentAccountId")+"";
			}
			if(accountId == null)
			{
				accountId = request.getAttribute("persistentAccountId")+"";
			}
			if(accountId == null || "null".equals(accountId))
			{
				accountId = "0";
			}
			return new Long(accountId);
		}
	
}

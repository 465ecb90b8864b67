/*
 * Answers AJAX requests with XML or JSON listings of departments, site users, unlicensed or
 * installed software, technicians and requesters, and matching requester e-mail addresses, all
 * scoped to sites and accounts. Most handlers first resolve a set of site IDs. A single site is
 * used after a per-site permission check; otherwise every site of an account is used after an
 * account authorization check, and account 0 skips that check. They then query through utility
 * singletons or a hand-built SelectQuery and stream the DataObject as XML rooted at "data", or
 * write a JSON object. A failed check calls printUnauthorizedAccess and returns without writing
 * data. The session attributes persistentAccountId and WF_ACCOUNTID are written by the requester
 * handlers and read back as fallbacks by the e-mail search.
 */
package com.adventnet.mspdesk.servlet;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.xml.Do2XmlConverter;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.common.AlphabeticSortImpl;
import com.adventnet.servicedesk.servlet.AJaxServlet;
import com.adventnet.servicedesk.software.util.SoftwareUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.setup.action.ServiceSLAAction;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.json.JSONArray;
import org.json.JSONObject;

public class MSPAjaxServlet extends AJaxServlet {

	private static java.util.logging.Logger logger = java.util.logging.Logger.getLogger(MSPAjaxServlet.class.getName());

	/**
	 * Lists departments for one site or, when siteId is zero or negative, for all sites of the
	 * resolved account. If siteId is absent, sites stays null and is passed unchanged to
	 * getSiteDeptList. Nothing is written when the result is null or empty.
	 */
	private void renderSiteDepts(HttpServletRequest request,HttpServletResponse response) throws Exception{
		DataObject dObj = null;

		Object[] sites = null;

		boolean allSites = false;
		
		String restrictUser = request.getParameter("restrictUser");

		if(request.getParameter("siteId") != null) {
			Long siteId = new Long(request.getParameter("siteId"));
			if(siteId <= 0) {
				allSites = true;
				String accountId = null; 
				// The account comes from the parameter first and then from the request attribute.
				// Concatenating a missing attribute with "" yields the text "null", which the next
				// check maps to account "0".
				if(request.getParameter("persistentAccountId") != null){
					accountId = request.getParameter("persistentAccountId");
				}
				if(accountId == null){ 
					accountId = request.getAttribute("persistentAccountId")+"";
				}
				if(accountId == null || "null".equals(accountId) ){ 
					accountId = "0";
				}
				Long lAccountId = new Long(accountId);
				// Account 0 is never checked for authorization here; any other account must pass
				// isUserAuthorizedForAccount.
				if(0 != lAccountId && !AccountUtil.getInstance().isUserAuthorizedForAccount(accountId)){
					printUnauthorizedAccess(request,response);
		 			return;
				}
				// All sites of the account are used only when restrictUser is present and is not
				// "true". An absent value or "true" limits the list to sites of the current user.
				if(restrictUser != null && !"true".equals(restrictUser)) {
					sites = AccountUtil.getInstance().getSitesForAccount(lAccountId).keySet().toArray();
				}
				else {
					sites = AccountUtil.getInstance().getSitesForAccount(lAccountId,ServiceDeskUtil.getInstance().getUserId()).keySet().toArray();
				}
			} else {
				// A positive site must pass the per-site permission check and becomes the only
				// element of the site list.
				if(!ServiceDeskUtil.getInstance().isUserPermittedForSite(siteId+"",null)) {
					printUnauthorizedAccess(request,response);
		 			return;
				}
				sites = new Long[]{siteId};
			}
		}

			dObj = AssetUtil.getInstance().getSiteDeptList(sites);
		
		if(dObj != null && !dObj.isEmpty()){
			Iterator it = dObj.getRows("DepartmentDefinition");
			Row row = null;
			String deptName = "";
			// Each row is written back with updateRow so the XML shows the changed name. In the
			// all-sites case "Finance" becomes "Finance, " followed by that row's site name, so
			// departments with the same name in different sites can be told apart.
			while(it.hasNext()){
				row = (Row)it.next();
				deptName = (String)row.get("DEPTNAME");
				if(allSites) {
					deptName = deptName+", "+ServiceDeskUtil.getInstance().getSiteName((Long)row.get("SITEID"));
				}
				row.set("DEPTNAME",deptName);
				dObj.updateRow(row);
			}
			response.setContentType("text/xml");
			response.setCharacterEncoding("UTF-8");
			Do2XmlConverter.transform(dObj, response.getOutputStream(), "data",true);
		}
	}

	/**
	 * Finds unlicensed installations, or unlicensed users for per-seat-user licenses, of one
	 * software item within a department and set of sites. Plain text is returned for rejected
	 * server software or an empty result. licenseID is required: a missing value makes the Long
	 * constructor throw NumberFormatException.
	 */
	private void getUnlicensedSWInstallations(HttpServletRequest request, HttpServletResponse response) throws Exception{
		DataObject dObj = null;
		Long swId = null;
		Long siteId = null;
		Long[] siteIds = null;
		Long deptId = (request.getParameter("department") == null) ? null : new Long(request.getParameter("department"));
		Long licenseID = new Long( request.getParameter("licenseID"));
		if(request.getParameter("site") != null) {
			siteId = new Long(request.getParameter("site"));
			// Only positive sites are permission-checked here. A site of zero or less falls
			// through to the account branch below, which replaces siteIds with all of that
			// account's sites.
			if(siteId > 0 && !ServiceDeskUtil.getInstance().isUserPermittedForSite(siteId+"",null)) {
				printUnauthorizedAccess(request,response);
	 			return;
			}
			siteIds = new Long[]{siteId};
		}
		if(siteId == null || siteId <= 0){
			Long accID = new Long(request.getParameter("persistentAccountId"));
			if(0 != accID && !AccountUtil.getInstance().isUserAuthorizedForAccount(accID+"")){
				printUnauthorizedAccess(request,response);
	 			return;
			}
			// The keys are copied from Object[] into Long[], so every key returned by
			// getSitesForAccount must be a Long or arraycopy throws ArrayStoreException.
			Object[] oSiteIds = AccountUtil.getInstance().getSitesForAccount(accID).keySet().toArray();
			siteIds = new Long[oSiteIds.length];
			System.arraycopy(oSiteIds,0,siteIds,0,siteIds.length);
		}
		if(request.getParameter("swId") != null){
			// Server software is refused before any search, with a plain-text message instead of
			// XML.
			if(new SoftwareUtil().isServerSoftware(new Long(request.getParameter("swId")),new Long(request.getParameter("serverSWProduct")))){
				PrintWriter out = response.getWriter();
				out.print("Server software not allowed to search!!!");
				out.close();
				return;
			}
			swId = new Long( request.getParameter("swId"));
			if(request.getParameter("licenseOption") != null && swId != null){
				Long licenseOption = new Long(request.getParameter("licenseOption"));
				// The license option name picks the search: "Per Seat - User" looks up users
				// without a license, and any other option looks up installations.
				if("Per Seat - User".equals(new SoftwareUtil().getLicenseOptionName(licenseOption))){
					dObj = new SoftwareUtil().getUnLicensedUsers(swId,deptId,siteIds,licenseID,request.getParameter("searchText"));
				}
				else{
					dObj = new SoftwareUtil().getUnLicensedInstallations(swId,deptId,siteIds,licenseID,request.getParameter("searchText"));
				}
			}
			else if(swId != null){
				dObj = new SoftwareUtil().getUnLicensedInstallations(swId,deptId,siteIds,licenseID,request.getParameter("searchText"));
			}
		}
		else if(request.getParameter("compId") != null){
			// When only compId is given, it is first mapped to its software ID. No search runs if
			// that mapping returns null.
			swId = new SoftwareUtil().getSoftwareId(new Long(request.getParameter("compId")));
			if(swId != null){
				dObj = new SoftwareUtil().getUnLicensedInstallations(swId,deptId,siteIds,licenseID,request.getParameter("searchText"));
			}
		}

		if(dObj != null && !dObj.isEmpty()){
			response.setContentType("text/xml");
			response.setCharacterEncoding("UTF-8");
			// XML is sent only when the result holds user rows (AaaUser) or installation rows
			// (Resources); any other content is answered with the same plain-text message as an
			// empty result.
			if(dObj.containsTable("AaaUser") || dObj.containsTable("Resources")){
				Do2XmlConverter.transform(dObj, response.getOutputStream(), "data",true);
			}
			else{
				PrintWriter out = response.getWriter();
				out.print("No data found!!!");
				out.close();
			}
		}
		else{
			PrintWriter out = response.getWriter();
			out.print("No data found!!!");
			out.close();
		}
	}

	/**
	 * Lists users for one site, or for every site of the account that the current user may see,
	 * and writes nothing when the list is empty.
	 */
	private void getSiteUsers(HttpServletRequest request, HttpServletResponse response) throws Exception{
		DataObject dObj = null;
		Long siteId = null;
		Long[] siteIds = null;

		// Unlike renderSiteDepts, the permission check runs for any non-empty siteId, including
		// zero or negative values, before the account fallback is reached.
		if(request.getParameter("siteId") != null && !"".equals(request.getParameter("siteId"))) {
			siteId = new Long(request.getParameter("siteId"));
			if(!ServiceDeskUtil.getInstance().isUserPermittedForSite(siteId+"",null)) {
				printUnauthorizedAccess(request,response);
	 			return;
			}
			siteIds = new Long[]{siteId};
		}
		if(siteId == null || siteId <= 0){
			Long accID = new Long(request.getParameter("persistentAccountId"));
			if(0 != accID && !AccountUtil.getInstance().isUserAuthorizedForAccount(accID+"")){
				printUnauthorizedAccess(request,response);
	 			return;
			}
			// The account fallback passes the current user's ID, so only that user's sites of the
			// account are included.
			Object[] oSiteIds = AccountUtil.getInstance().getSitesForAccount(accID,ServiceDeskUtil.getInstance().getUserId()).keySet().toArray();
			siteIds = new Long[oSiteIds.length];
			System.arraycopy(oSiteIds,0,siteIds,0,siteIds.length);
		}

		dObj = AssetUtil.getInstance().getSiteUsersList(siteIds);

		if(dObj != null && !dObj.isEmpty()){
			response.setContentType("text/xml");
			response.setCharacterEncoding("UTF-8");

			Do2XmlConverter.transform(dObj, response.getOutputStream(), "data",true);
		}
	}
	/**
	 * Lists workstations that have a given product installed. productId and siteId are both
	 * required, because new Long on a missing parameter throws.
	 */
	private void getInstalledWorkstations(HttpServletRequest request, HttpServletResponse response) throws Exception{
		Long productId = new Long(request.getParameter("productId"));
		if(productId != null && productId > 0){

			Long siteId = new Long(request.getParameter("siteId"));
			Long[] siteIds = {siteId};
			// Only a negative siteId selects all sites of the account. Zero goes to the per-site
			// permission check like any other value.
			if(siteId == null || siteId < 0){
				Long accID = new Long(request.getParameter("persistentAccountId"));
				if(0 != accID && !AccountUtil.getInstance().isUserAuthorizedForAccount(accID+"")){
					printUnauthorizedAccess(request,response);
		 			return;
				}
				Object[] oSiteIds = AccountUtil.getInstance().getSitesForAccount(accID).keySet().toArray();
				siteIds = new Long[oSiteIds.length];
				System.arraycopy(oSiteIds,0,siteIds,0,siteIds.length);
			}
			else if(!ServiceDeskUtil.getInstance().isUserPermittedForSite(siteId+"",null)) {
				printUnauthorizedAccess(request,response);
	 			return;
			}
			DataObject dObj = new SoftwareUtil().getInstalledWorkstations(productId,siteIds);

			response.setContentType("text/xml");
			response.setCharacterEncoding("UTF-8");
			// XML is written only when the result contains Resources rows; otherwise the response
			// is left empty.
			if(dObj.containsTable("Resources")){
				Do2XmlConverter.transform(dObj, response.getOutputStream(), "data",true);
			}
		}
	}

	/**
	 * Builds a JSON object that maps display names to user IDs. It merges requesters from
	 * non-deleted departments of the chosen sites with the technicians returned for those sites.
	 */
	private void getTechsAndRequesters(HttpServletRequest request,HttpServletResponse response) throws Exception{
		Long accountId = new Long(request.getParameter("persistentAccountId"));
		Long[] sites = null;
		if(0 != accountId && !AccountUtil.getInstance().isUserAuthorizedForAccount(accountId+"")) {
			printUnauthorizedAccess(request,response);
 			return;
		}
		// With setInSession=true the account becomes the session's persistentAccountId for later
		// requests.
		if("true".equals(request.getParameter("setInSession"))){
			request.getSession().setAttribute("persistentAccountId",accountId.toString()); 
		}
		String strSiteId = request.getParameter("siteId");
		// A positive siteId selects that single site after a permission check. Otherwise the sites
		// come from the account, filtered by the userId parameter if present, or by the current
		// user when restrictUser is "true". If neither applies, userId stays null.
		if(strSiteId != null && !"null".equals(strSiteId) && new Long(strSiteId) > 0 ) {
			if(!ServiceDeskUtil.getInstance().isUserPermittedForSite(strSiteId,null)) {
				printUnauthorizedAccess(request,response);
	 			return;
			}
			sites = new Long[]{new Long(strSiteId)};			
		}
		else{
			Long userId = null;
			String strUserId = request.getParameter("userId");
			if(strUserId != null && !strUserId.trim().equals("") && !"null".equals(strUserId)){
				userId = new Long(strUserId);
			}
			else if("true".equals(request.getParameter("restrictUser"))) {
				userId = ServiceDeskUtil.getInstance().getUserId();
			}
			Object[] oSites = AccountUtil.getInstance().getSitesForAccount(accountId,userId).keySet().toArray();
			sites = new Long[oSites.length];
			System.arraycopy(oSites,0,sites,0,oSites.length);
		}

		Map techsMap = MSPDeskUtil.getInstance().getTechniciansForSites(Arrays.asList(sites),true);
		SelectQuery query = new SelectQueryImpl(Table.getTable("AaaUser"));
		query.addJoin(new Join("AaaUser","UserDepartment",new String[]{"USER_ID"},new String[]{"USERID"},Join.INNER_JOIN));
		query.addJoin(new Join("UserDepartment","DepartmentDefinition",new String[]{"DEPTID"},new String[]{"DEPTID"},Join.INNER_JOIN));
		// The filter keeps departments in the chosen sites whose ISDELETED is null or false, so a
		// null flag counts as not deleted.
		Criteria siteCriteria = new Criteria(Column.getColumn("DepartmentDefinition","SITEID"), sites, Criteria.IN);
		Criteria deptDeleted = new Criteria(Column.getColumn("DepartmentDefinition","ISDELETED"), null,Criteria.EQUAL);
		deptDeleted = deptDeleted.or(new Criteria(Column.getColumn("DepartmentDefinition","ISDELETED"), Boolean.FALSE,Criteria.EQUAL));
		siteCriteria = siteCriteria.and(deptDeleted);
		query.setCriteria(siteCriteria);
		query.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
		query.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
		DataObject dObj =  DataAccessUtil.getInstance().get(query);
		// Keys are names ordered by AlphabeticSortImpl, so users who share a name collapse to one
		// entry and the last put wins.
		java.util.TreeMap usersMap = new java.util.TreeMap( new AlphabeticSortImpl()); 
		if( dObj.containsTable("AaaUser")){
			java.util.Iterator requesterIter = dObj.getRows("AaaUser");
			Row userRow = null;
			java.lang.String name = null;
			java.lang.Long userId = null;
			while(requesterIter.hasNext()){	
				userRow = (Row)requesterIter.next();
				name = (String)userRow.get("FIRST_NAME");
				userId = (Long)userRow.get("USER_ID");
				usersMap.put(name, userId);
			}
		}

		// Technicians are added after requesters, so a technician replaces a requester with the
		// same name. For example, requester "Alex"→12 and technician "Alex"→40 give {"Alex":40}.
		Iterator techIter = techsMap.keySet().iterator();
		Long techId = null;
		String techName = null;
		while(techIter.hasNext()){
			techId = (Long)techIter.next();
			techName = (String)techsMap.get(techId);
			usersMap.put(techName, techId);
		}
			
		JSONObject usersObj = new org.json.JSONObject(usersMap);
		
		response.setContentType("text/x-json");
		response.setCharacterEncoding("UTF-8");
		PrintWriter out = response.getWriter();
		usersObj.write(out);
		out.close();

	}
	
	/**
	 * Lists requesters for an account's sites as XML sorted by first name. Optional filters
	 * require an e-mail address or an ACTIVE status, and the site list can be widened with the
	 * organization's own sites.
	 */
	private void getAccountRequesters(HttpServletRequest request, HttpServletResponse response) throws Exception{
		String accountId = null;
		String restrictUser = request.getParameter("restrictUser");
		if(request.getParameter("persistentAccountId") != null){
			accountId = request.getParameter("persistentAccountId");
		}
		if(accountId == null){
			accountId = request.getAttribute("persistentAccountId")+"";
		}
		if(accountId == null || "null".equals(accountId)) {
			accountId = "0";
		}
		Long lAccountId = new Long(accountId); 
		// With a nonzero account and a siteId, the site is permission-checked and lAccountId
		// becomes that site's account. The authorization call below still receives the accountId
		// string.
		if(!"0".equals(accountId) && request.getParameter("siteId") != null){
			Long siteId = new Long(request.getParameter("siteId"));
			if(!ServiceDeskUtil.getInstance().isUserPermittedForSite(siteId+"",null)) {
				printUnauthorizedAccess(request,response);
	 			return;
			}
			lAccountId = AccountUtil.getInstance().getAccountForSite(siteId);
		}
		if(0 != lAccountId && !AccountUtil.getInstance().isUserAuthorizedForAccount(accountId)) {
			printUnauthorizedAccess(request,response);
 			return;
		}
		if("true".equals(request.getParameter("setInSession"))){
			request.getSession().setAttribute("persistentAccountId",accountId); 
		}
		// WF_ACCOUNTID is set on every request that gets this far; getMatchingSecondaryEmailSQL
		// reads it as its first fallback.
		request.getSession().setAttribute("WF_ACCOUNTID", accountId);
		// Account 0 without a siteId overrides any restrictUser parameter.
		if(0 == lAccountId && request.getParameter("siteId") == null) {
			// User is restricted to view own site Requesters only
			restrictUser="true";
		}
		java.util.ArrayList sites= null;
		if(restrictUser != null && !"true".equals(restrictUser)) {
			sites = new java.util.ArrayList(AccountUtil.getInstance().getSitesForAccount(lAccountId).keySet());
		} else {
			sites = new java.util.ArrayList(AccountUtil.getInstance().getSitesForAccount(lAccountId,ServiceDeskUtil.getInstance().getUserId()).keySet());
		}
		
		// showMSPRequesters=true appends the sites of the organization returned by
		// getAvailableOrganization. Any site already in the list is repeated, which an IN
		// condition matches the same way.
		if("true".equals(request.getParameter("showMSPRequesters"))){
			sites.addAll(AccountUtil.getInstance().getSitesForAccount(ServiceDeskUtil.getInstance().getAvailableOrganization()).keySet());
		}
		
		SelectQuery query = new SelectQueryImpl(Table.getTable("AaaUser"));
		query.addJoin(new Join("AaaUser","UserDepartment",new String[]{"USER_ID"},new String[]{"USERID"},Join.INNER_JOIN));
		query.addJoin(new Join("UserDepartment","DepartmentDefinition",new String[]{"DEPTID"},new String[]{"DEPTID"},Join.INNER_JOIN));
		Criteria cri = new Criteria(Column.getColumn("DepartmentDefinition","SITEID"),sites.toArray(),Criteria.IN);
		Criteria tmp = new Criteria(Column.getColumn("DepartmentDefinition","ISDELETED"), null,Criteria.EQUAL);
		tmp = tmp.or(new Criteria(Column.getColumn("DepartmentDefinition","ISDELETED"), Boolean.FALSE,Criteria.EQUAL));
		cri = cri.and(tmp);
		// These are inner joins, so with emailMandatory=true, users without a contact-info row are
		// dropped as well as those whose EMAILID is empty.
		if("true".equals(request.getParameter("emailMandatory"))){
			query.addJoin(new Join("AaaUser","AaaUserContactInfo",new String[]{"USER_ID"},new String[]{"USER_ID"},Join.INNER_JOIN));
			query.addJoin(new Join("AaaUserContactInfo","AaaContactInfo",new String[]{"CONTACTINFO_ID"},new String[]{"CONTACTINFO_ID"},Join.INNER_JOIN));
			cri = cri.and(new Criteria(Column.getColumn("AaaContactInfo","EMAILID"), "",Criteria.NOT_EQUAL));
		}

        if("true".equals(request.getParameter("activeOnly"))){
        	// activeOnly=true keeps only users whose SDUser STATUS is "ACTIVE"; users without an
        	// SDUser row are dropped by the inner join.
        	query.addJoin(new Join("AaaUser","SDUser",new String[]{"USER_ID"},new String[]{"USERID"},Join.INNER_JOIN));
			cri = cri.and(new Criteria(Column.getColumn("SDUser","STATUS"), "ACTIVE",Criteria.EQUAL));
        }
		query.setCriteria(cri);
		query.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
		query.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
		query.addSortColumn(new SortColumn(Column.getColumn("AaaUser", "FIRST_NAME"),true));
		DataObject dObj =  DataAccessUtil.getInstance().get(query);
		if(dObj != null && !dObj.isEmpty()){
			response.setContentType("text/xml");
			response.setCharacterEncoding("UTF-8");
			// Uses the longer transform overload that ends with the "UTF-8" encoding, matching the
			// response's character encoding.
			Do2XmlConverter.transform(dObj, response.getOutputStream(), "data",true, null, true,"UTF-8");
		}
	}

	/**
	 * Writes a minimal XML document holding only a status number; status 1 yields
	 * <start><status>1</status></start> after the XML declaration.
	 */
	private void sendResponseAsXML(HttpServletResponse response, int status) throws Exception{
		response.setContentType("text/xml");
		response.setCharacterEncoding("UTF-8");
		PrintWriter out = response.getWriter();
		out.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		out.println("<start>");
		out.println("<status>"+status+"</status>");
		out.println("</start>");
		out.close();
	}
	
	/**
	 * Copies each JSON element as a string into an array of the same length, in order. Every
	 * element is logged at INFO.
	 */
	private String[] jsonArrayToStringArray (JSONArray jArray) throws Exception{
		String[] sArray = new String[jArray.length()];
		for (int sArrayIdx = 0; sArrayIdx < jArray.length(); sArrayIdx++ ) {
			logger.log(Level.INFO,"sslaId is::::" + jArray.getString(sArrayIdx));
			sArray[sArrayIdx] = jArray.getString(sArrayIdx);
	    }
		return sArray;		
	}
	
	/**
	 * Copies each service SLA named in the sslaIds parameter, a JSON array text such as ["3","7"],
	 * inside one user transaction. Success returns {"MESSAGE":"SUCCESS"}.
	 */
	private void copySSLAs(HttpServletRequest request, HttpServletResponse response) throws Exception {
		logger.log(Level.INFO,"copySSLAs called...");
		
		String sslaIdsStr = request.getParameter("sslaIds");
		logger.log(Level.INFO,"copySSLAs sslaIdsStr:: "+sslaIdsStr);
		// The parameter is parsed before the transaction starts, so a missing or malformed value
		// throws without beginning or rolling back anything.
		JSONArray sslaIdsJsonArray = new JSONArray (sslaIdsStr.toString());
		logger.log(Level.FINE,"copySSLAs sslaIdsJsonArray:::"+sslaIdsJsonArray);
		String[] sslaIdsArray = jsonArrayToStringArray(sslaIdsJsonArray); 
		logger.log(Level.FINE,"copySSLAs sslaIdsArray:::::"+sslaIdsArray);
		try {
			// Beginning before the loop makes all copies commit together, or none of them if an
			// exception is thrown.
			ResourcesUtil.getInstance().getUserTransaction().begin();
			StringBuffer errorMessage = new StringBuffer();
		    for(int i = 0 ; i < sslaIdsJsonArray.length(); i++) {
		    	// Each element must parse as a Long; a non-numeric entry throws
		    	// NumberFormatException, which the general catch below rolls back and rethrows.
		    	Long sslaId = new Long(sslaIdsJsonArray.getString(i));
		    	SelectQueryImpl sqiSLA = new ServiceSLAAction().createSLASelectQuery(sslaId);//Get the SLA details
		    	DataObject slaDO = ResourcesUtil.getInstance().get(sqiSLA);
		    	logger.log(Level.FINE,"copySSLAs +++++++++++++++++++++++++SLADO+++++++++++++++++++++++++++"+slaDO);
		    	// The boolean result is only logged; a false value does not stop the loop or the
		    	// commit.
		    	boolean copied = copySSLA(slaDO);
		    	logger.log(Level.FINE,"copied::::::::::::::::::::"+copied + "sslaId:"+sslaId );
		    }
		    ResourcesUtil.getInstance().getUserTransaction().commit();	
		    
		    HashMap<String, String> sslaHM = new HashMap<String, String> ();
		    sslaHM.put("MESSAGE", "SUCCESS");

			org.json.JSONObject sslaObj = new org.json.JSONObject(sslaHM);

			response.setContentType("text/x-json");
			response.setCharacterEncoding("UTF-8");
			PrintWriter out = response.getWriter();
			sslaObj.write(out);
			out.close();
		}
		catch (DataAccessException dae) {
                    // A DataAccessException is rolled back and answered with {"MESSAGE":"FAILURE"}
                    // instead of being rethrown.
                    ServiceDeskUtil.rollback("DataAccessException while Copying Service SLA. Hence rolling back transaction. The exception is: "+dae);
                    HashMap<String, String> sslaHM = new HashMap<String, String> ();
                    sslaHM.put("MESSAGE", "FAILURE");

                    org.json.JSONObject sslaObj = new org.json.JSONObject(sslaHM);

                    response.setContentType("text/x-json");
                    response.setCharacterEncoding("UTF-8");
                    PrintWriter out = response.getWriter();
                    sslaObj.write(out);
                    out.close();
		}
		catch (Exception e) {
                    // Any other exception also rolls back the whole batch but propagates to the
                    // caller, so no JSON body is written.
                    ServiceDeskUtil.rollback("Exception while Copying Service SLA. Hence rolling back transaction. The exception is: "+e);
                    throw e;
		}
	}
	

	/**
	 * Builds a query for requester e-mail addresses matching a LIKE pattern that belong to ACTIVE
	 * users in departments whose sites map to the resolved account.
	 */
	private SelectQuery getMatchingSecondaryEmailSQL(String search, HttpServletRequest request) throws Exception {
		SelectQuery sq = new SelectQueryImpl(Table.getTable("RequesterEMailIDs"));
		sq.addSelectColumn(Column.getColumn("RequesterEMailIDs", "*"));
		sq.addJoin(new Join("RequesterEMailIDs","SDUser",new String[]{"USERID"},new String[]{"USERID"},Join.INNER_JOIN));
		sq.addJoin(new Join("RequesterEMailIDs","UserDepartment",new String[]{"USERID"},new String[]{"USERID"},Join.INNER_JOIN));
		sq.addJoin(new Join("UserDepartment","DepartmentDefinition",new String[]{"DEPTID"},new String[]{"DEPTID"},Join.INNER_JOIN));
		sq.addJoin(new Join("DepartmentDefinition","AccountSiteMapping",new String[]{"SITEID"},new String[]{"SITEID"},Join.INNER_JOIN));
		String accountId = request.getParameter("persistentAccountId");
		// Only an account supplied as a request parameter, other than "0", is authorized here; a
		// refusal throws instead of writing a response.
		if(accountId != null && !"0".equals(accountId) && !AccountUtil.getInstance().isUserAuthorizedForAccount(accountId)) {
			throw new Exception("User not permitted for account " + accountId);
		}
		// Without the parameter the account falls back to session WF_ACCOUNTID, then to session
		// persistentAccountId. These stored values are used without another authorization call.
		if(accountId == null ) {
			accountId = (String) request.getSession().getAttribute("WF_ACCOUNTID");
		}
		if(accountId == null) {
			accountId= (String) request.getSession().getAttribute("persistentAccountId");
		}
		Criteria criteria = new Criteria(Column.getColumn("RequesterEMailIDs","EMAILID" ), search, Criteria.LIKE, false);			
		criteria = criteria.and(new Criteria(Column.getColumn("AccountSiteMapping","ACCOUNTID"),accountId,Criteria.EQUAL));
		criteria = criteria.and(new Criteria(Column.getColumn("SDUser","STATUS"),"ACTIVE",Criteria.EQUAL));
	    sq.setCriteria(criteria);
	    return sq;
	}
	
	/**
	 * Returns the inner list markup for up to ten e-mail addresses that start with the search
	 * text. With a null or empty search, an empty map is rendered.
	 */
	private String getMatchingSecondaryEmailId(String search, HttpServletRequest request) throws Exception {
		TreeMap mailIDMap = new TreeMap(new AlphabeticSortImpl());
		String eMailID = null;
		if(search != null && !search.equals("")) {
			// The trailing "*" turns the text into a prefix pattern, so "jo" becomes "jo*".
			search = search+"*";
			SelectQuery sq = getMatchingSecondaryEmailSQL(search, request);
			DataObject emailDO = DataAccessUtil.getInstance().get(sq);
			Iterator<Row> iter = emailDO.getRows("RequesterEMailIDs");
			Row row;
			int i=1;
			String val;
			// at most 10 matches are collected
			while (iter.hasNext()) {
				row= iter.next();
				val = (String) row.get("EMAILID");
				if(!mailIDMap.containsValue(val)) {
					mailIDMap.put(val, val);
				}
				// i starts at 1 and is raised before the test, so the loop stops after the tenth
				// row (i reaches 11). It counts rows rather than distinct addresses, so repeated
				// addresses leave fewer than ten entries.
				if(++i>10) {
					break;
				}
			}
		}
		// The map is rendered by the inherited getAsString. The substring then keeps only what
		// lies between "<ul>" and "</ul>", so the rendered text must contain both tags in that
		// order.
		eMailID = super.getAsString(mailIDMap);
		if(eMailID != null) {
			int startIndex = eMailID.indexOf("<ul>");
			int endIndex = eMailID.indexOf("</ul>");
			eMailID = eMailID.substring(startIndex+4,endIndex);
		}
		return eMailID;
	}

}

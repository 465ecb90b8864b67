package com.adventnet.mspdesk.servlet;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.servlet.AJaxServlet;
import com.adventnet.servicedesk.setup.util.AdminOperationalUtil;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.MSPWOTemplateUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.utils.MSPServiceCatalogUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeMap;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections.CollectionUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class  MSPAjaxServlet extends AJaxServlet
{

    private String getTemplatesForAccount(HttpServletRequest request) throws Exception 
    {
    	String action = request.getParameter("action");
    	String isPMTask = request.getParameter("isPMTask");
		JSONArray serviceArray = new JSONArray();
		JSONObject outPutJSON = new JSONObject();
		final DataObject allServiceDO = ServiceCatalogUtil.getInstance().getTemplatesDO4QC();
		
		// For PM tasks only templates without a service are returned, and the method returns
		// before any service is read.
		if (Boolean.parseBoolean(isPMTask)) {
			Criteria cr = MSPServiceCatalogUtil.getInstance().getTemplatesCriteria(null, false, true );
			cr = cr.and(new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATENAME"), "Default Service Item", 1));
			Iterator entries =allServiceDO.getRows("RequestTemplate_List",cr);
			while (entries.hasNext()) {
				Row row = (Row) entries.next();
				final Long tempId = (Long) row.get("TEMPLATEID");
				final String tempName = (String) row.get("TEMPLATENAME");
				final JSONObject tempJson = new JSONObject();
				tempJson.put("templateId", tempId);
				tempJson.put("templateName",tempName);
				serviceArray.put(tempJson);
			}
			// The selected template is searched in the whole data object, not the filtered list.
			// It is added with a separately fetched name only when it is missing there, so an
			// existing selection stays listed.
			if(request.getParameter("selectedTemplateId")!=null){
				final Long tempId = Long.valueOf(request.getParameter("selectedTemplateId"));
				cr = new Criteria(Column.getColumn("RequestTemplate_List","TEMPLATEID"), tempId, 0);
				Row templateRow = allServiceDO.getRow("RequestTemplate_List",cr);
				if(templateRow == null){
					final String tempName = MSPWOTemplateUtil.getInstance().getTemplateName(tempId);
					final JSONObject tempJson = new JSONObject();
					tempJson.put("templateId", tempId);
					tempJson.put("templateName",tempName);
					serviceArray.put(tempJson);
				}
			}
			outPutJSON.put("templates", serviceArray);
			return outPutJSON.toString();
		}
		
		
		Criteria serviceCrit = new Criteria(Column.getColumn("ServiceDefinition", "STATUS"), "ACTIVE", 0,Boolean.FALSE);
		serviceCrit = serviceCrit.and(Column.getColumn("ServiceDefinition", "ISDELETED"),false, 0);
		Criteria crit = null;
		JSONObject serviceJson;
		final Iterator iter = allServiceDO.getRows("ServiceDefinition", serviceCrit);
		while (iter.hasNext()) {
			final Row row = (Row) iter.next();
			final Long serviceID = (Long) row.get("SERVICEID");
			String serviceName = (String) row.get("NAME");
			// Names over 56 characters are cut at the last space within the first 56, then "..."
			// is added. A 70-character name whose last space in that range is at index 50 becomes
			// 50 characters plus "...", 53 in all. With no space, the cut is at 56. A leading
			// space gives index 0, so only "..." remains.
			if(serviceName != null && serviceName.length() > 56){
				int cutIndex = serviceName.substring(0, 56).lastIndexOf(' ');
				if(cutIndex < 0){
					cutIndex = 56;
				}
				serviceName = serviceName.substring(0, cutIndex).concat("...");
			}
			serviceJson = new JSONObject();
			serviceJson.put("serviceName", serviceName);
			serviceJson.put("serviceId", serviceID);
			String displayClass = null;
			
			if ("get_service_templates_for_account".equals(action)) {
				crit = MSPServiceCatalogUtil.getInstance().getTemplatesCriteria(serviceID, true, true);
			} 
			else if("get_templates_for_account".equals(action)){
				crit = MSPServiceCatalogUtil.getInstance().getTemplatesCriteria(serviceID, false, true );
			}
			else  if(ServiceDeskUtil.getInstance().isUserContainsRole("CreateRequests")) 
			{
			    crit = MSPServiceCatalogUtil.getInstance().getTemplatesCriteria(serviceID, false, true );
			    if(ServiceCatalogUtil.getInstance().isServiceCatalogModuleEnabled()){
			    	// display service templates
			    	crit = crit.or(MSPServiceCatalogUtil.getInstance().getTemplatesCriteria(serviceID, true, true) );
			    }
			} else	{
			    // This return happens inside the service loop, so it is reached only when at least
			    // one active service exists. The object returned then has no "templates" key.
			    return outPutJSON.toString();
			}
			
		    final Iterator it = allServiceDO.getRows("RequestTemplate_List", crit);
		    JSONArray array = new JSONArray();

		    while (it.hasNext()) {
			final JSONObject tempJson = new JSONObject();
			final Row tempRow = (Row) it.next();
			final Long tempID = (Long) tempRow.get("TEMPLATEID");
			final String tempName = (String) tempRow.get("TEMPLATENAME");
			String tempDesc = (String) tempRow.get("COMMENTS");
			
			// The Boolean is unboxed, so a null IS_CATALOG_TEMPLATE throws NullPointerException.
			if ((Boolean)tempRow.get("IS_CATALOG_TEMPLATE")) {
				displayClass = "iconservice";
			} else {
				displayClass = "iconincident2";
			}
			tempJson.put("templateId", tempID);
			tempJson.put("templateName",tempName);
			tempJson.put("displayClass", displayClass);
			tempJson.put("templateDesc", tempDesc);
			array.put(tempJson);
		    }
		    serviceJson.put("templateDetails", array);
		    serviceArray.put(serviceJson);
		}
		
		//get templates not associated to any service
	    if (!"get_service_templates_for_account".equals(action)) {
	    	crit = MSPServiceCatalogUtil.getInstance().getTemplatesCriteria(null, false, true );
		    final Iterator it = allServiceDO.getRows("RequestTemplate_List", crit);
		    serviceJson = new JSONObject();
		    // The literal string "null" as serviceName marks the group of templates that belong to
		    // no service.
		    serviceJson.put("serviceName", "null");
		    JSONArray array = new JSONArray();
		  //Default Request Template
		    if(!HdServiceDeskUtil.getInstance().isDefaultRequestTemplateDisabled()){
	    		ResourceBundle bnd = ResourcesUtil.getInstance().getResourceBundle(request);
			JSONObject newIncJson = new JSONObject();
			final Long templateId =  WOTemplateUtil.getInstance().getDefaultTemplateID();
			newIncJson.put("templateId",templateId );
			newIncJson.put("templateName", bnd.getString("sdp.header.menu.technician.newissue"));
			newIncJson.put("displayClass", "iconincident1");
			newIncJson.put("templateDesc", "");
			array.put(newIncJson);
		    }
		    while (it.hasNext()) {
			final JSONObject tempJson = new JSONObject();
			final Row tempRow = (Row) it.next();
			final Long tempID = (Long) tempRow.get("TEMPLATEID");
			final Long parentId = (Long) tempRow.get("PARENT_SERVICE");
			final String tempName =  (String) tempRow.get("TEMPLATENAME");
			final String tempDesc = (String) tempRow.get("COMMENTS");
			// The default request entry is added separately above, so the two named default
			// templates are skipped here to avoid listing them twice.
			if(parentId == null && !"Default Service Item".equals(tempName) && !"Default Request".equals(tempName)){
				tempJson.put("templateId", tempID);
				tempJson.put("templateName",tempName);
				tempJson.put("displayClass", "iconincident2");
				tempJson.put("templateDesc", tempDesc);
				array.put(tempJson);
			}
		    }
		    serviceJson.put("templateDetails", array);
		    serviceArray.put(serviceJson);
	    }
	    
	    outPutJSON.put("templates", serviceArray);
		return outPutJSON.toString();
	}
    
    /**
	 * Appends the requester's account name, and site if any, to the user details.
	 */
	@Override
	protected String getModifiedUserDetails(String userDetails, String usrName, String mail, String dept, Long userId) throws Exception{
		final AccountUtil accountUtil = AccountUtil.getInstance();
			
			userDetails = super.getModifiedUserDetails(userDetails, usrName, mail, dept, userId);
			
			String accountName = accountUtil.getRequesterAccountName(userId);
			if(accountName != null){
				// Account and site names are HTML-encoded before they are joined into the markup.
				accountName = XSSEncoder.getInstance().encodeHTML(accountName);
				final Long userSite = ServiceDeskUtil.getInstance().getRequesterSite(userId);
				String siteName = null;
				// -1 is treated as no site. A null site would fail on unboxing here.
				if(userSite!=-1)
				{
					siteName = ServiceDeskUtil.getInstance().getSiteName(userSite);
					siteName = XSSEncoder.getInstance().encodeHTML(siteName);
					accountName += ", "+siteName;//To show Account and site.
				}
				// Needs userDetails from the superclass to contain "</li>". Without it,
				// lastIndexOf gives -1 and substring throws. The span is placed inside that last
				// list item.
				userDetails = userDetails.substring(0,userDetails.lastIndexOf("</li>"));
				userDetails += "<span class=\"informal\">"+ accountName +"</span></li>";
			}
		return userDetails;
    }
    
	/**
	 * To associate support groups along with company
	 * @param request
	 * @param response
	 * @throws Exception
	 */
	private void handleAccountSupportGroups(HttpServletRequest request, HttpServletResponse response) throws Exception{
		final String accId = request.getParameter("accountids");
		final String tableName = "QueueDefinition";
		final String queueNameColumn = "QUEUENAME";
		final String siteIdColumn = "SITEID";
		final DataObject allQueueDO = QueueUtil.getInstance().getAllQueuesDO(-1L);
		
		JSONArray groupJsonArray;
		JSONObject outputJson = new JSONObject();
		Set grpReferSiteIds = ServiceDeskUtil.getInstance().getPureReferedSites(4).keySet();
		groupJsonArray = new JSONArray();
		Map<String, Long> assoAccGrps = new TreeMap<String, Long>();
		Iterator it;
		Row grpRow;
		String queName;
		Long queId;
		String accIdsRemove = request.getParameter("accToRemove");
		List<Long> accToRemove = new ArrayList<Long>();
		if(accIdsRemove!=null && !"".equals(accIdsRemove)){
			String[] accIdRemoveArr = accIdsRemove.split("#----#");
	    	for(int i=0;i<accIdRemoveArr.length;i++){
	    		// Ids are "#----#" separated. A non-numeric id throws NumberFormatException.
	    		accToRemove.add(Long.parseLong(accIdRemoveArr[i]));
	    	}
		}
		//getting sites of selected accounts
		Criteria cri = null;
		// "Global" skips the site filter, and "" means no accounts, so no query is run. A missing
		// accountids parameter reaches split and throws NullPointerException.
		if(!"Global".equals(accId) && !"".equals(accId)){
			String[] accIds = accId.split("#----#");
			List<Long> accIdsLong = new ArrayList<Long>(accIds.length);
			for(int i=0;i<accIds.length;i++){
				accIdsLong.add(Long.parseLong(accIds[i]));
			}
			// Accounts being removed are left out of the set whose groups are associated.
			accIdsLong.removeAll(accToRemove);
			 Map sitesMap = AccountUtil.getInstance().getSitesForAccounts(accIdsLong.toArray(new Long[0]),ServiceDeskUtil.getInstance().getUserId(),false);
			 Set siteIds = new HashSet(sitesMap.keySet());
			 // Relies on intersection returning an ArrayList; the cast fails otherwise.
			 ArrayList referSiteIds = (ArrayList)CollectionUtils.intersection(siteIds, grpReferSiteIds);
			 Boolean siteReferingdefaultSettings = false;
			 if(!referSiteIds.isEmpty()){
					 // A site listed in grpReferSiteIds takes its groups from another site, which
					 // is added to the set. A null referred site makes rows with a null SITEID
					 // match as well.
					 for(Iterator referSiteIdsItr = referSiteIds.iterator() ; referSiteIdsItr.hasNext() ;){
						 Long referSiteId = (Long) referSiteIdsItr.next();
						 Long referedSiteId = AdminOperationalUtil.getInstance().getReferedSiteID(referSiteId,4);
						 if(referedSiteId != null){
							 if(!siteIds.contains(referedSiteId)){
								 siteIds.add(referedSiteId);
							 }
						 }
						 else{
							 siteReferingdefaultSettings = true;
						 }
					 }
			 }
			 cri = new Criteria(Column.getColumn(tableName, siteIdColumn), siteIds.toArray(), 8);
			 if(siteReferingdefaultSettings){
				 cri = cri.or(new Criteria(Column.getColumn(tableName, siteIdColumn), null, 0));
			 }
		}
		if(!"".equals(accId)){//"" means no accounts are present
			//excluding the group names already available
			String availableGrps = request.getParameter("availableGrps");
			if(availableGrps!=null && !"".equals(availableGrps)){
				String[] availGrparr = availableGrps.split(",");
				Criteria crit = new Criteria(Column.getColumn(tableName, queueNameColumn), availGrparr, 9 );
				// cri is null when accId is "Global", so the name exclusion is the only filter.
				cri = cri==null?crit:cri.and(crit);
			}

			allQueueDO.sortRows( tableName,new SortColumn[]{new SortColumn( tableName,"QUEUEID",true)});
		
			Iterator iter = allQueueDO.getRows(tableName, cri);
			while (iter.hasNext()) {
				grpRow = (Row) iter.next();
				queName = (String) grpRow.get(queueNameColumn);
				queId = (Long) grpRow.get("QUEUEID");
				assoAccGrps.put(queName, queId);
			}
		}
		
		//to get dissociating groups
		if(accIdsRemove!=null && !"".equals(accIdsRemove)){
			//getting sites of accounts being removed
			Set dissociateAcSites = new HashSet(AccountUtil.getInstance().getSitesForAccounts(accToRemove.toArray(new Long[0]),ServiceDeskUtil.getInstance().getUserId(),false).keySet());
			 ArrayList referSiteIds = (ArrayList)CollectionUtils.intersection(dissociateAcSites, grpReferSiteIds);
			 Boolean siteReferingdefaultSettings = false;
			 if(!referSiteIds.isEmpty()){
					 for(Iterator referSiteIdsItr = referSiteIds.iterator() ; referSiteIdsItr.hasNext() ;){
						 Long referSiteId = (Long) referSiteIdsItr.next();
						 Long referedSiteId = AdminOperationalUtil.getInstance().getReferedSiteID(referSiteId,4);
						 if(referedSiteId != null){
							 if(!dissociateAcSites.contains(referedSiteId)){
								 dissociateAcSites.add(referedSiteId);
							 }
						 }
						 else{
							 siteReferingdefaultSettings = true;
						 }
					 }
			 }
			 Criteria cri1 = new Criteria(Column.getColumn(tableName, siteIdColumn), dissociateAcSites.toArray(), 8);
			 if(siteReferingdefaultSettings){
				 cri1 = cri1.or(new Criteria(Column.getColumn(tableName, siteIdColumn), null, 0));
			 }
			Iterator iter = allQueueDO.getRows(tableName, cri1);
			Set dissociatedGroups = new HashSet();
			while (iter.hasNext()) {
				grpRow = (Row) iter.next();
				dissociatedGroups.add(grpRow.get(queueNameColumn));
			}
			//removing available Groups
			dissociatedGroups.removeAll(assoAccGrps.keySet());
			it = dissociatedGroups.iterator();
			JSONObject groupJson; 
			while (it.hasNext()) {
				groupJson = new JSONObject();
				String groupName = (String) it.next();
		   	 	groupJson.put("groupName", XSSEncoder.getInstance().encodeHTML(groupName));
		   	 	groupJsonArray.put(groupJson);
			}
		}
		else{
			it = assoAccGrps.keySet().iterator();
			JSONObject groupJson; 
			while (it.hasNext()) {
				groupJson = new JSONObject();
				String groupName = (String) it.next();
				groupJson.put("groupId",assoAccGrps.get(groupName));
		   	 	groupJson.put("groupName", XSSEncoder.getInstance().encodeHTML(groupName));
		   	 	groupJsonArray.put(groupJson);
			}
		}
		
		outputJson.put("accountGroups", groupJsonArray);
		
		response.setContentType("text/x-json");
		response.setCharacterEncoding("UTF-8");
		
		final PrintWriter pOut = response.getWriter();
		pOut.print(outputJson.toString());
		pOut.close();
	} 
    
	   /**
	    * Requesters are limited to their own account. Other users pass persistentAccountId, and a
	    * missing or non-numeric value throws. Department searches from the editor lookup also
	    * match the MSP organization's sites.
	    */
	   protected Criteria getSiteCriteria(Long loggedUserID, HttpServletRequest req, String tableName, String columnName, String module) throws Exception
	   {
		  Long accId = null;
		  if("Requester".equals(ServiceDeskUtil.getInstance().getUserType())){
			  accId = AccountUtil.getInstance().getRequesterAccount(loggedUserID);
		  }
		  else{
			  accId = new Long(req.getParameter("persistentAccountId"));
		  }
		  Map sitesForAccount = AccountUtil.getInstance().getSitesForAccount(accId,loggedUserID);
		  Set sites = sitesForAccount.keySet();
		  Criteria crit = new Criteria( Column.getColumn( tableName, columnName ), sites.toArray(), 8 );
		  if("DEPARTMENTDEFINITION".equalsIgnoreCase(tableName) && "searchEditors".equals(req.getParameter("action"))){
			  Long mspAccId = AccountUtil.getInstance().getMSPOrganization();
			  Map mspSites = AccountUtil.getInstance().getSitesForAccount(mspAccId);
			  Set mspSitesSet = mspSites.keySet();
			  crit = crit.or(new Criteria( Column.getColumn( tableName, columnName ), mspSitesSet.toArray(), 8 ));
		  }
		  return crit;
	   }
	   
	   protected  boolean isRestrictedAccess(Long loggedUserID) throws Exception
	   {
		   // Site restriction is applied for every user in this servlet.
		   return true;
	   }
	   /**
	    * Builds the JSON by hand for non-asset builds and returns plain "true"/"false" otherwise.
	    */
	   protected String getValueForCheckUser( String search , Long userID, HttpServletRequest request) throws Exception
	   {
		    String value = null;
		    if(!ServiceDeskUtil.getInstance().isAssetBuild()){
		    	final StringBuffer result = new StringBuffer("{ ");
		    	if( userID != null ){
		    		result.append("\"USER_PRESENT\": \"true\"");
		    		// For technicians IN_SITE depends on whether the matching-user query returns
		    		// any AaaUser rows. Other user types always get "true".
		    		if("Technician".equals(ServiceDeskUtil.getInstance().getUserType())){
		    			final SelectQuery sq = getMatchingUsersSQL( search );
		    			final DataObject reqDO = DataAccessUtil.getInstance().get( sq );
		    			if( reqDO.containsTable("AaaUser") ){
		    				result.append(", \"IN_SITE\": \"true\"");
		    			}
		    			else{
		    				result.append(", \"IN_SITE\": \"false\"");
		    			}
		    		}else{
		    			result.append(", \"IN_SITE\": \"true\"");
		    		}
		    	}
		    	else{
		    		result.append("\"USER_PRESENT\": \"false\"");
		    		result.append(", \"ADD_REQUESTER\": \""+ServiceDeskUtil.getInstance().isUserContainsRole("CreateRequester")+"\"" );
		    		// ADD_ACCOUNT appears only under an SCP license.
		    		if(ServiceDeskUtil.isSCPLicense()){
		    			result.append(", \"ADD_ACCOUNT\": \""+ServiceDeskUtil.getInstance().isUserContainsRole("CreateAccounts")+"\"" );
		    		}
		    	}
		    	result.append(" }");
		    	value =  result.toString();
		    }
		    else{
		    	if( userID != null )
		    		value =  "true";
		    	else
		    		value =  "false";
		    }
		    return value;
	   }
	   
	private void setMSPAjaxThreadLocal(HttpServletRequest request)
	  {
		// Stores the request in a thread-local under the key "HttpServletRequest".
		MSPCustomThreadLocal.set("HttpServletRequest", request);
	  }	
}

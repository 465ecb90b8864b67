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
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mspdesk.mspapi.util.MSPAPIAdminUtil;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.utils.MSPUserGroupUtil;
import com.calvodex.servicedesk.utils.UserGroupBean;
import com.calvodex.servicedesk.utils.UserGroupUtil;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handles AJAX requests for user groups, sites, user details and software compliance types,
 * and adjusts user search queries by account and site.
 */
public class MSPAjaxServlet extends AJaxServlet {

	private static Logger logger = Logger.getLogger(MSPAjaxServlet.class.getName());
    
    private void getUserGroups(HttpServletRequest request, HttpServletResponse response) throws Exception {
        String accountIdStr     = request.getParameter("accId");
        String selectedUGs      = request.getParameter("selectUGs");
        String selectedUG[]   = new String[0];
        if (!"".equals(selectedUGs)) {
            selectedUG = selectedUGs.split("#----#");
        }
       
        String accountIdStrArr[] = accountIdStr.split(",");
        Long accountId[] = new Long[accountIdStrArr.length];        
        Long annUGs[]   = new Long[selectedUG.length];
        for (int i=0; i< accountIdStrArr.length; i++) {
            accountId[i] = new Long(accountIdStrArr[i].trim());
            // for security check user has any technician associated restrictions which prevents him from accessing this account
            if(AccountUtil.getInstance().isTechRestrictedForAccount(accountId[i], ServiceDeskUtil.getInstance().getUserId())) {
                response.sendRedirect("/jsp/AuthError.jsp");
                return;
            }
        }
        for (int i=0; i< selectedUG.length; i++) {
            annUGs[i] = new Long(selectedUG[i].trim());
        }
        
        StringBuffer output = new StringBuffer("{\"options\": [ ");
        MSPUserGroupUtil ugUtil = (MSPUserGroupUtil) UserGroupUtil.getInstance();
        Map ugMap = ugUtil.getUsergroupsForAccounts(accountId, annUGs);
        Set keySet = ugMap.keySet();
        Iterator iterator = keySet.iterator();
        while (iterator.hasNext()) {
            String ugId = (String) iterator.next();
            UserGroupBean ugbean = (UserGroupBean) ugMap.get(ugId);
            String ugName = ugbean.getUserGroupName();
            String title = "";
            output.append("{\"value\":\""+ugId+"\", \"text\":\""+XSSEncoder.getInstance().encodeHTML(ugName) +"\", \"accountId\":\""+ugbean.getAccountId()+"\", \"accountName\":\""+XSSEncoder.getInstance().encodeHTML(ugbean.getAccountName())+"\"");
            title = ",\"title\":\""+ XSSEncoder.getInstance().encodeHTML(ugName) +"\"";           
            output.append(title);
            output.append("},");
        }

        output = output.deleteCharAt(output.length() - 1);
        output.append("]}");
        
        response.setContentType("text/x-json");
        response.setCharacterEncoding("UTF-8");
        
        PrintWriter out = response.getWriter();
        
        out.print(output.toString().replaceAll("&", "&amp;"));;
        out.close();
    }
    
    
    private void renderSites(HttpServletRequest request, HttpServletResponse response, boolean showTitle, boolean setSession) throws Exception {
        String accountIdStr = request.getParameter("persistentAccountId");
        String optionValue  = request.getParameter("dependentValue");
        String userIdStr    = request.getParameter("userId");
        String includeReferSites    = request.getParameter("includeReferSites");

        if (request.getParameter("restrictUser") == null || "true".equals(request.getParameter("restrictUser"))) {
            userIdStr = ServiceDeskUtil.getInstance().getUserId().toString();
        }
        boolean setInSession = true;
        if ("false".equals(request.getParameter("setInSession"))) {
            setInSession = false;
        }
        HttpSession session = request.getSession();

        if (accountIdStr == null || "null".equals(accountIdStr))
            accountIdStr = "0";
        if(setSession && setInSession) {
            session.setAttribute("persistentAccountId", accountIdStr);
        }
        
        String dependentDefaultSettings = request.getParameter("defaultSettings");
        String dependentAllSites = request.getParameter("allSites");

        ResourceBundle bnd = ResourcesUtil.getInstance().getResourceBundle(request);
        
        int configId = 0;
        if (request.getParameter("configId")!=null) {
            configId = Integer.parseInt(request.getParameter("configId"));
        }
        boolean showAllSites = false;
        if (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") 
		|| (ServiceDeskUtil.getInstance().isUserContainsRole("HelpdeskConfig") && !ServiceDeskUtil.getInstance().isUserContainsRole("SDSiteAdmin"))
		|| (ServiceDeskUtil.getInstance().isUserContainsRole("HelpdeskConfig") && (configId==5 || configId==6))) {
            showAllSites = true;
        }
        
        boolean addedStaticEntry = false;
        JSONObject object = new JSONObject();
        JSONArray optArr = new JSONArray();
        JSONObject optObj = new JSONObject();
        object.put("options",optArr);
		
        if ("0".equals(accountIdStr) && showAllSites && dependentDefaultSettings!=null){
             String value = "null";
             if (!dependentDefaultSettings.equalsIgnoreCase("true")) {
                 value = dependentDefaultSettings;
             }
             optObj.put("value", value);
             optObj.put("text", bnd.getString("sdp.common.defaultsetting"));
             addedStaticEntry = true;
             optArr.put(optObj);
		}

        if (request.getParameter("selectSite")!=null && request.getParameter("selectSite").equalsIgnoreCase("true")) {
             String allAccMsg = "-- " + bnd.getString("sdp.inventory.detailAsset.sitedropdown.selectsitemsg")+" --"; 
             optObj = new JSONObject();
             optObj.put("value", "-1");
             optObj.put("text", allAccMsg);
             addedStaticEntry = true;
             optArr.put(optObj);
        }
        
        if (dependentAllSites != null) {
            String value = "null";
            if (!dependentAllSites.equalsIgnoreCase("true")) {
                value = dependentAllSites;
            }
            optObj = new JSONObject();
            optObj.put("value", value);
            optObj.put("text", bnd.getString("sdp.admin.org.technician.allsite"));
            addedStaticEntry = true;
            optArr.put(optObj);
        }

        boolean appendAccountName = false;
        if (accountIdStr.contains(",")) 
            appendAccountName = true;
        
        String accountIdStrArr[] = accountIdStr.split(",");
        Long accountId[] = new Long[accountIdStrArr.length];
        
            for (int i=0; i< accountIdStrArr.length; i++) {
                accountId[i] = new Long(accountIdStrArr[i].trim());
            }
        Long userId = null;
        try {
            userId = new Long(userIdStr);
        } catch (Exception ex) {}
        
        if (accountId[0] == 0) {
            appendAccountName = true;
        }
        
        if (showAllSites && includeReferSites!=null && Boolean.parseBoolean(includeReferSites))  {
            configId = 0;
        }
        Map sitesMap = new HashMap();
        if (request.getParameter("fromAdminTab")!=null && request.getParameter("fromAdminTab").equals("true") && ServiceDeskUtil.getInstance().isUserContainsRole("HelpdeskConfig")) {
            sitesMap = AccountUtil.getInstance().getSitesForAccounts(accountId, null, appendAccountName, configId);
            
        } else if(accountId[0] != 0) {
            ArrayList<Long> accountIdList = new ArrayList<Long>();
            ArrayList userAccs = AccountUtil.getInstance().getUserAccounts();
            
            for (int i=0; i< accountIdStrArr.length; i++) {
                boolean isLoggedInUserAssociateWithAccount = false;
                Long accID = new Long(accountIdStrArr[i].trim());
                if(userAccs.contains(accID)) {
                    isLoggedInUserAssociateWithAccount = true;
                }
                if(isLoggedInUserAssociateWithAccount){
                    accountIdList.add(accID);
                }
            }            

            Long accIdArr[] = new Long[accountIdList.size()];
            for (int i=0; i< accountIdList.size(); i++) {
                accIdArr[i] = (Long)accountIdList.get(i);
            }
            
            sitesMap = AccountUtil.getInstance().getSitesForAccounts(accIdArr, userId,appendAccountName, configId);
        } else {
            sitesMap = AccountUtil.getInstance().getSitesForAccounts(accountId, userId,appendAccountName, configId);            
        }

        if(!sitesMap.isEmpty()){
            Set keySet = sitesMap.keySet();
            Iterator iterator = keySet.iterator();
            while (iterator.hasNext()) {
                optObj = new JSONObject();                
                Long siteId = (Long) iterator.next();
                String siteName = (String) sitesMap.get(siteId);
                siteName=siteName.replaceAll("\"", "\\\\\"");
                String title="";
                optObj.put("value", siteId);
                optObj.put("text", siteName);
                if (showTitle) {
                    if(siteName.contains(", ")){
                        optObj.put("title", siteName.split(", ")[1]);
                    } else {
                        optObj.put("title", siteName);
                    }
                }
                if (siteId.toString().equals(optionValue)) {
                    optObj.put("selected", "true");
                }
                optArr.put(optObj);
            }
        }

        response.setContentType("text/x-json");
        response.setCharacterEncoding("UTF-8");

        PrintWriter out = response.getWriter();
        
        out.print(object.toString().replaceAll("&", "&amp;"));        
        out.close();
    }
    
    @Override
	protected String getUserDetails(String user, String mappedId, String userID,Long accountID,boolean fetchAll)throws Exception{
        Long reqAccountId = null;
        String reqAccountName = null;
        String userDetails = super.getUserDetails(user, mappedId, userID, accountID, fetchAll);
        JSONObject userDetailsJSON = null;

        try {
            userDetailsJSON = new JSONObject(userDetails);
        } catch (Exception ex)
        {
            if (!ServiceDeskUtil.getInstance().isSalesRepSDUserType()) {
                return "User does not have permission to view.";
            }
            logger.log(Level.FINE,"Unable to parse json, Hence going with no permission");
            userDetails = "{USER_SITEID: \"NOT_IN_SITE\"}";
        }
                
        if(  userDetailsJSON != null && userDetailsJSON.has("USER_USERID")) {
            Long accountId = null;
            Long fetchedUserId = userDetailsJSON.optLong("USER_USERID");
            accountId = AccountUtil.getInstance().getRequesterAccount(fetchedUserId);
            reqAccountId = accountId;

            if(!fetchedUserId.equals(ServiceDeskUtil.getInstance().getUserId())){
                if(accountId == null) {
                    if (!ServiceDeskUtil.getInstance().isTechnician()) {
                        return "User does not have permission to view.";
                    } else if( ServiceDeskUtil.getInstance().isMSPLicense() && !MSPAPIAdminUtil.getInstance().canUserViewAll() ) {
                        return "User does not have permission to view.";
					}
                }
                else{
                    if(AccountUtil.getInstance().isLoggedInUserPermittedForAccount(accountId.toString())){
                        reqAccountName = AccountUtil.getInstance().getAccountName(accountId);
                    }
                    else{
                        reqAccountId = null;
                        if(!ServiceDeskUtil.getInstance().isTechnician()){
                            return "User does not have permission to view.";
                        }
                        userDetails = "{USER_SITEID: \"NOT_IN_SITE\"}";
                    }
                }
            }else{
               reqAccountName = AccountUtil.getInstance().getAccountName(reqAccountId);
            }
        }

        StringBuffer userDetailsSB = new StringBuffer(userDetails);
        userDetailsSB.deleteCharAt(userDetailsSB.length() - 1);
        userDetailsSB.append(", USER_ACCOUNTID: '"+reqAccountId+"'");
        userDetailsSB.append(", USER_ACCOUNT_INACTIVE: '"+ AccountUtil.getInstance().isInactiveAccount(reqAccountId) +"'");
        userDetailsSB.append(", USER_ACCOUNTNAME: '"+WebClientUtil.getEscapedStringForForm(reqAccountName)+"'").append("}");
        return userDetailsSB.toString();
    }
    
    @Override
    protected Long getUserIdToFetchUserDetails(String user,Long accountID) throws Exception {
        Long userId = null;
        if(accountID == null || accountID != -1) {
            if(!ServiceDeskUtil.isSCPLicense() || accountID == null) {
    			return super.getUserIdToFetchUserDetails(user, accountID);
            }
            Long accountIdToGetUserIDFor = null;
			if(accountID != 0) {
				accountIdToGetUserIDFor = accountID;
			}
            userId = MSPDeskUtil.getInstance().getUserID(user, accountIdToGetUserIDFor);
        }
        return userId;
    }
    
    private Long getAccIdFromCustomThreadLocal() throws Exception{
        HttpServletRequest req = (HttpServletRequest)MSPCustomThreadLocal.get("HttpServletRequest");

        String accountId = null;
        if(req != null) {
            accountId = req.getParameter("persistentAccountId");
            if( accountId == null) {
                accountId = (String) req.getSession().getAttribute("WF_ACCOUNTID");
            }
        }

        Long accId=null;
        try
        {
            accId=new Long(accountId);
        }
        catch(Exception ex)
        {
            accId = new Long("0");
        }
        return accId;
    }
    
    protected SelectQuery getModifiedQueryForUserSearch(SelectQuery sq,Criteria siteCriteria,Long loggedUserID,String module,boolean isForTech) throws Exception{
    	Criteria c1=sq.getCriteria(); 
        
        sq.addJoin(new Join("PortalUsers","PortalTechnicians",new String[]{"ID"},new String[]{"ID"},1));
        c1=c1.and(siteCriteria);

        Long accId=getAccIdFromCustomThreadLocal();

        if("MSPPO".equals(module)){
            if(!AccountUtil.getInstance().getMSPOrganization().toString().equals(accId.toString())){
                sq.addJoin(new Join("SDUser","UserSiteMapping",new String[]{"USERID"},new String[]{"USERID"},1));
                sq.addJoin(new Join("UserSiteMapping","AccountSiteMapping",new String[]{"SITEID"},new String[]{"SITEID"},1));

                Criteria isTechInAccount=new Criteria(Column.getColumn("AccountSiteMapping", "ACCOUNTID"),accId,0);
                
               
                sq.addJoin(new Join("DepartmentDefinition","AccountSiteMapping",new String[]{"SITEID"},new String[]{"SITEID"},"DepartmentDefinition","ACCOUNTSITEMAPPING_REQ",2));
                Criteria isRequester=new Criteria(Column.getColumn("PortalTechnicians", "ID"),null,0);
                Criteria isRequesterInAccounts=new Criteria(Column.getColumn("ACCOUNTSITEMAPPING_REQ", "ACCOUNTID"),accId,0);
                
                
                sq.addJoin(new Join("SDUser","RequesterAccountMapping",new String[]{"USERID"},new String[]{"USERID"},1));
                Criteria reqAccCri=new Criteria(Column.getColumn("RequesterAccountMapping", "ACCOUNTID"),accId,0);
                if(ServiceDeskUtil.isSCPLicense()){
                    isRequesterInAccounts=reqAccCri;
                }else{
                    isRequesterInAccounts=isRequesterInAccounts.or(reqAccCri);
                }
               
                c1=c1.and(isTechInAccount.or(isRequester.and(isRequesterInAccounts)));
            }
        }else if("Change".equals(module)){
            if(!(ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")&&accId==0)){
                sq.addJoin(new Join("DepartmentDefinition","AccountSiteMapping",new String[]{"SITEID"},new String[]{"SITEID"},2));

                Criteria accountCriteria=null;
                if(accId==0){
                    ArrayList userAccounts=AccountUtil.getInstance().getUserAccounts(ServiceDeskUtil.getInstance().getUserId());
                    accountCriteria=new Criteria(Column.getColumn("AccountSiteMapping", "ACCOUNTID"),userAccounts.toArray(),8);
                }else{
                    accountCriteria=new Criteria(Column.getColumn("AccountSiteMapping", "ACCOUNTID"),accId,0);
                }
                Map techMap=AccountUtil.getInstance().getAccountTechs(accId,ServiceDeskUtil.getInstance().getUserId());
                Criteria crit=new Criteria(Column.getColumn("SDUser", "USERID"),techMap.keySet().toArray(),8);
                accountCriteria=accountCriteria.or(crit);
                
                c1=c1.and(accountCriteria);
            }
        }else{
            if(!(ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")&&accId==0)){
                sq.addJoin(new Join("SDUser","RequesterAccountMapping",new String[]{"USERID"},new String[]{"USERID"},1));
                Criteria reqAccCri=new Criteria(Column.getColumn("RequesterAccountMapping", "ACCOUNTID"),accId,0);
                if(!ServiceDeskUtil.isSCPLicense()){
                    Map sites=AccountUtil.getInstance().getSitesForAccount(accId,loggedUserID);
                    Criteria accountCriteria=new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"),sites.keySet().toArray(),8);
                    reqAccCri=reqAccCri.or(accountCriteria);
                }
                c1=c1.and(reqAccCri);
            }
        }
           
    	sq.setCriteria(c1);
    
    	return sq;
    }
    
    protected SelectQuery getModifiedQueryForOBOUserSearch(SelectQuery sq,Long loggedUserID,String userSearchFltr) throws Exception{
    	if(userSearchFltr.equalsIgnoreCase("All")){
    		Long reqAccId = AccountUtil.getInstance().getRequesterAccount(loggedUserID);
    		Criteria accountCriteria=null;
    		
    		Criteria c1=sq.getCriteria(); 
                Map sites=AccountUtil.getInstance().getSitesForAccount(reqAccId,loggedUserID);
                accountCriteria=new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"),sites.keySet().toArray(),8);

                sq.addJoin(new Join("SDUser","RequesterAccountMapping",new String[]{"USERID"},new String[]{"USERID"},1));
                Criteria reqAccCri=new Criteria(Column.getColumn("RequesterAccountMapping", "ACCOUNTID"),reqAccId,0);
                if(ServiceDeskUtil.isSCPLicense()){
                    accountCriteria = reqAccCri;
                }else {
                    accountCriteria=accountCriteria.or(reqAccCri);
                }

                if(c1!=null){
                        c1=c1.and(accountCriteria);
                }else{
                        c1=accountCriteria;
                }

                sq.setCriteria(c1);
    	}
    	return sq;
    } 	


    private void getSWComplianceTypes(HttpServletRequest request, HttpServletResponse response) throws Exception {
        ResourceBundle bnd = ResourcesUtil.getInstance().getResourceBundle(request);
        //Output Response string
        StringBuffer output = new StringBuffer("{\"options\": [");
        output.append("{ \"value\":\"" + 0 +"\", \"text\":\"" + bnd.getString("sdp.inventory.common.filter.all") + "\"},");
        DataObject swComplianceDO = DataAccessUtil.getInstance().get("SWComplianceType", (Criteria)null);
        String text = null;
        String value = null;
        if(swComplianceDO.containsTable("SWComplianceType")) {
            Iterator it = swComplianceDO.getRows("SWComplianceType");
            while(it.hasNext()) {
                Row swComplianceRow = (Row) it.next();
                text = (String) swComplianceRow.get("COMPLIANCETYPE");
                value = ((Long)swComplianceRow.get("SWCOMPLIANCETYPEID")).toString();
                output.append("{ \"value\":\"" + value+"\", \"text\":\"" + XSSEncoder.getInstance().encodeHTML(text) + "\"}"+",");
            }
        }
        output = output.deleteCharAt(output.length() - 1);
        output.append("]}");
        //Output Prepared
        //Set the response type to text/html and write the output
        response.setContentType("text/html");
        response.setCharacterEncoding("UTF-8");
        PrintWriter out = response.getWriter();
        out.print(output.toString().replaceAll("&", "&amp;"));
        out.close();
    }
}

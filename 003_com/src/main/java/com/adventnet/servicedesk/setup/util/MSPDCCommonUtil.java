/*
 * Pushes account and site (remote office) data from this desk to a DC plugin servlet, and scopes
 * DC links, request bodies, queries and criteria to the account that owns a request or
 * workstation. Each sync path builds a JSON array through addOrUpdateAccountJson. It then adds
 * action, format and apiKey parameters to the servlet URL, opens a connection with
 * createSDPURLConnection, writes the JSON as the body or a URL parameter, and reads the outcome
 * through getResponseStatus. The DC build number decides where the list travels and whether a
 * defaultSite flag is sent. Public sync methods catch every exception, log it and report false;
 * site sync runs only after account sync succeeds.
 */
package com.adventnet.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.setup.util.MSPDCTechnicianUtil;
import com.calvodex.servicedesk.utils.ApplicationsUtil;
import com.calvodex.servicedesk.utils.DCUtil;

import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;
import org.json.JSONArray;
import org.json.JSONObject;

public class MSPDCCommonUtil extends DCCommonUtil {
    private static Logger logger = Logger.getLogger(MSPDCCommonUtil.class.getName());
    /**
     * Menu action names that excludeUnimplementedMenus filters out with one NOT_LIKE condition
     * each.
     */
    private static String[] unimplementedActions = {"Run Script"};

    /**
     * Shared instance held in a static field; the name does not match its type, so refer to it by
     * getMSPInstance.
     */
    private static MSPDCCommonUtil accountUtil = null;
    /**
     * Creates the instance on the first call and hands back the same object on later calls; no
     * locking guards the null check.
     */
    public static MSPDCCommonUtil getMSPInstance(){
            if(accountUtil == null){
                    accountUtil = new MSPDCCommonUtil();
            }
            return accountUtil;
    }

    
    /**
     * Sends every DC/MDM-associated account to the plugin servlet as a JSON array in the request
     * body. Returns true without contacting the servlet when the setup is not compatible or no
     * account is associated. Returns false only when getResponseStatus reports failure or any step
     * throws.
     */
    public boolean syncronizeAllAccountstoDC (HttpServletRequest request){
        boolean status = true;
        try
        {
           if(DCCommonUtil.getInstance().isCompatable()){
                String servletUrl = getDCPluginServletURL();
                // Adds action=addAccount, format=json and apiKey. On older DC builds this also
                // puts the full account list into the URL, so the URL and the body may both carry
                // accounts.
                servletUrl = getGetAccountsParams(servletUrl);

                // Values are account names. syncronizeAllSites tests these keys against account
                // IDs, so the keys act as account IDs.
                HashMap accountMap = AccountUtil.getInstance().getDCMDMAssociatedAccounts();

                if(accountMap.size() > 0){
                    Iterator itr = accountMap.keySet().iterator();
                    String customerArr = null;
                    if(itr.hasNext()){
                        JSONArray accountsJSONArray = new JSONArray();
                        int i = 0;
                        while(itr.hasNext()){
                            String accountName = (String) accountMap.get(itr.next());
                            // Only the name is set; every other field is null and so is left out
                            // of the JSON object by addToJson.
                            addOrUpdateAccountJson(accountsJSONArray,accountName,null,null,null,null,null);
                            i++;
                        }
                        customerArr = accountsJSONArray.toString();
                    }

                    URL conn_url = new URL(servletUrl);
                    String contentType ="text/xml; charset=\"UTF-8\"";
                    // The connection is opened before the body is written, because the writer
                    // below needs its output stream.
                    URLConnection urlConn = DCCommonUtil.getInstance().createSDPURLConnection(conn_url, contentType, true, true, true);

                    if (customerArr != null) {
                        OutputStreamWriter wr = new OutputStreamWriter(urlConn.getOutputStream(), "UTF-8");
                        try {
                            wr.write(customerArr);  
                            wr.flush();
                        } finally {
                            // Closing in finally releases the stream even when write or flush
                            // throws; the exception still reaches the outer catch.
                            wr.close();
                        }
                    }
                    // The servlet's reply, not the write, decides the result.
                    status = DCCommonUtil.getInstance().getResponseStatus(urlConn);
                }
           }
        }
        catch(Exception e){
                logger.log(Level.WARNING,"syncronizeAllAccountstoDC() Exception : ",e);
                status = false;
        }
        return status;
    }

    /**
     * Builds the query string for a bulk account push. For builds below 100105 it also appends an
     * accountDetail parameter holding every account from getAllAccounts. That list can be wider
     * than the DC-associated set that syncronizeAllAccountstoDC sends in the body. Newer builds
     * get only the three fixed parameters.
     */
    private String getGetAccountsParams(String servletUrl) throws Exception{
        String apiKey = ApplicationsUtil.getInstance().getAppAPIKeyValue("DesktopCentral");
        servletUrl = DCCommonUtil.getInstance().addRequestParameter(servletUrl, "action", "addAccount");
        servletUrl = DCCommonUtil.getInstance().addRequestParameter(servletUrl, "format", "json");
        servletUrl = DCCommonUtil.getInstance().addRequestParameter(servletUrl, "apiKey", apiKey);

        int dcBuild = DCUtil.getInstance().getDCBuildNumber();
        // Older DC builds expect the account list as a request parameter
        if(dcBuild < 100105){
            HashMap accountMap = AccountUtil.getInstance().getAllAccounts();
            Iterator itr = accountMap.keySet().iterator();
            // An empty account map adds no accountDetail parameter at all, rather than an empty
            // array.
            if(itr.hasNext()){
                JSONArray accountsJSONArray = new JSONArray();
                int i = 0;
                while(itr.hasNext()){
                    String accountName = (String) accountMap.get(itr.next());
                    addOrUpdateAccountJson(accountsJSONArray,accountName,null,null,null,null,null);
                    i++;
                }                
                servletUrl = DCCommonUtil.getInstance().addRequestParameter(servletUrl, "accountDetail", accountsJSONArray.toString());
            }
        }
        return servletUrl;
    }

    /**
     * Variant used on rename: oldaccountName is sent as oldAccountName so the servlet can match
     * the existing record.
     */
    public static boolean addOrUpdateAccountsToDC(DataObject dataobject, String oldaccountName){
    
        return sendAccountDetailsToDC(dataobject,oldaccountName);
    }

    public static boolean addOrUpdateAccountsToDC(DataObject dataobject){
    
        return sendAccountDetailsToDC(dataobject,null);
    }

    /**
     * Sends the first AccountDefinition row of the DataObject as a one-element accountDetail array
     * in the URL. Later rows are ignored, and no request is made when there are no rows. Returns
     * true when the setup is not compatible, and false on any exception.
     */
    private static boolean sendAccountDetailsToDC(DataObject dataobject, String oldaccountName){
            boolean status = true;
            try
            {
                if(DCCommonUtil.getInstance().isCompatable()){
                    Iterator itr = dataobject.getRows("AccountDefinition");
                    if (itr.hasNext()) {
                        
                        Row accountRow = (Row) itr.next();
                        String servletUrl = DCCommonUtil.getInstance().getDCPluginServletURL();

                        JSONArray accountJSON = new JSONArray();
                        String accountName = String.valueOf(accountRow.get("ORG_NAME"));
                        // String.valueOf turns a missing value into the text "null". The next line
                        // maps that back to a real null, so supportEmail is left out of the JSON.
                        String supportEmail = String.valueOf(accountRow.get("SUPPORT_EMAIL"));
                        supportEmail = supportEmail.equals("null") ? null : supportEmail;
                        
                        addOrUpdateAccountJson(accountJSON,accountName,oldaccountName,supportEmail,null,null,null);

                        servletUrl = DCCommonUtil.getInstance().addRequestParameter(servletUrl,"accountDetail", accountJSON.toString());

                        // The servlet URL already carries accountDetail; updateToDC adds the
                        // action, format and key and sends no body.
                        status = updateToDC(servletUrl);
                    }
                }
            }
            catch(Exception e){
                logger.log(Level.WARNING,"sendAccountDetailsToDC() Exception : ",e);
                status = false;
            }
            return status;
    }

    /**
     * Adds the addAccount action, JSON format and API key as parameters on the POST method itself,
     * then executes it through httpClient via getResponseStatus. It returns false without sending
     * anything when the setup is not compatible.
     */
    private static boolean updateToDC(PostMethod method, HttpClient httpClient, Row accountRow) throws Exception{
        if(DCCommonUtil.getInstance().isCompatable()){
            DCUtil.getInstance().addRequestParameter(method, "action", "addAccount");
            DCUtil.getInstance().addRequestParameter(method, "format", "json");
            String apiKey = ApplicationsUtil.getInstance().getAppAPIKeyValue("DesktopCentral");
            DCUtil.getInstance().addRequestParameter(method, "apiKey", apiKey);

            boolean status = DCCommonUtil.getInstance().getResponseStatus(httpClient, method);
            return status;
        }
        return false;
    }

    /**
     * Sends a request whose parameters all sit in the URL and writes nothing to the output stream.
     * The result is whatever getResponseStatus reads from the reply, or false when the setup is
     * not compatible.
     */
    private static boolean updateToDC(String servletUrl) throws Exception{
        boolean status = false;
        if(DCCommonUtil.getInstance().isCompatable()){
            
            servletUrl = DCCommonUtil.getInstance().addRequestParameter(servletUrl,"action", "addAccount");
            servletUrl = DCCommonUtil.getInstance().addRequestParameter(servletUrl,"format", "json");

            String apiKey = ApplicationsUtil.getInstance().getAppAPIKeyValue("DesktopCentral");
            servletUrl = DCCommonUtil.getInstance().addRequestParameter(servletUrl, "apiKey", apiKey);

            URL conn_url = new URL(servletUrl);
            String contentType ="text/xml; charset=\"UTF-8\"";
            URLConnection urlConn = DCCommonUtil.getInstance().createSDPURLConnection(conn_url, contentType, true, true, true);

            status = DCCommonUtil.getInstance().getResponseStatus(urlConn);

            return status;
        }
        return false;
    }

    /**
     * Runs the account sync first and the site sync only when that returns true, so sites are
     * never pushed for accounts the servlet may not have. Unlike the other sync methods, it
     * returns false rather than true when the setup is not compatible.
     */
    public boolean syncronizeAllSitestoDC(HttpServletRequest request){
        try{
            if(!DCCommonUtil.getInstance().isCompatable()){
                return false;
            }
            boolean accountStatus = syncronizeAllAccountstoDC(request);
            if(accountStatus){
                accountStatus = syncronizeAllSites(request);
            }
            return accountStatus;
        }catch(Exception e){
            logger.log(Level.WARNING,"syncronizeAllSitestoDC() Exception : ",e);
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Collects every site visible to the current user, keeps those whose account is DC-associated,
     * and sends them in one addRemoteOffice call. The returned status stays true unless an
     * exception is thrown; the boolean from syncSiteToDC is not read.
     */
    public boolean syncronizeAllSites(HttpServletRequest request){
        boolean status  = true;
        try{
            if(isCompatable()){
                Long userId = ServiceDeskUtil.getInstance().getUserId();
                Map siteMap  = AccountUtil.getInstance().getSitesForAccount(new Long(0L),userId,false);
                HashMap accountDCMap  = AccountUtil.getInstance().getDCMDMAssociatedAccounts();

                Iterator itr = siteMap.keySet().iterator();
                JSONArray sitesAccountsJSON = new JSONArray();
                int i = 0;
                while(itr.hasNext()){
                    Long siteId = (Long) itr.next();
                    Long accountID = AccountUtil.getInstance().getAccountForSite(siteId);
                    // Sites of accounts with no DC association are skipped, so the servlet only
                    // receives remote offices for accounts it knows.
                    if(accountDCMap.containsKey(accountID)){
                        String accountName = AccountUtil.getInstance().getAccountName(AccountUtil.getInstance().getAccountForSite(siteId));
                        String value = (String) siteMap.get(siteId);
                        Long defaultSiteID = AccountUtil.getInstance().getDefaultSiteForAccountFromDB(accountID);
                        String defaultSite = "false";
                        if(siteId != null){
                            // The flag is text. For example, site 12 with default site 12 gives
                            // "true", and with default site 15 gives "false"; a null site ID keeps
                            // "false".
                            defaultSite = String.valueOf(siteId.equals(defaultSiteID));
                        }
                        addOrUpdateAccountJson(sitesAccountsJSON,accountName,null,null,value,null,defaultSite);
                    }
                    i++;
                }
                syncSiteToDC(sitesAccountsJSON);
            }
        }catch(Exception e){
            logger.log(Level.WARNING,"syncronizeAllSites() Exception : ",e);
            status = false;
        }
        return status;
    }

    /**
     * Pushes a single site for one account. It first checks that the account is in the
     * DC-associated map and returns true without any request when it is not. The site JSON, the
     * account name and the site name all go in the URL; no body is written.
     */
    private boolean syncSiteToDC(Long accountID, String accountName, String siteName, String oldSiteName, String defaultSite) throws Exception{

        HashMap accountDCMap  = AccountUtil.getInstance().getDCMDMAssociatedAccounts();
        boolean syncStatus = true;
        if(accountDCMap.containsKey(accountID)){
            String servletUrl = DCCommonUtil.getInstance().getDCPluginServletURL();
            servletUrl = DCCommonUtil.getInstance().addRequestParameter(servletUrl,"action", "addRemoteOffice");
            JSONArray siteJson = new JSONArray();
            // oldSiteName lets the servlet find and rename an existing remote office; null leaves
            // the field out.
            addOrUpdateAccountJson(siteJson,accountName,null,null,siteName,oldSiteName,defaultSite);
            servletUrl = DCCommonUtil.getInstance().addRequestParameter(servletUrl,"accountName",accountName);
            servletUrl = DCCommonUtil.getInstance().addRequestParameter(servletUrl,"remoteOfficeName",siteName);
            servletUrl = DCCommonUtil.getInstance().addRequestParameter(servletUrl,"remoteOfficeDetail",siteJson.toString());
            String apiKey = ApplicationsUtil.getInstance().getAppAPIKeyValue("DesktopCentral");
            servletUrl = DCCommonUtil.getInstance().addRequestParameter(servletUrl,"format", "json");
            servletUrl = DCCommonUtil.getInstance().addRequestParameter(servletUrl, "apiKey", apiKey);
            URL conn_url = new URL(servletUrl);
            String contentType ="text/xml; charset=\"UTF-8\"";
            URLConnection urlConn = DCCommonUtil.getInstance().createSDPURLConnection(conn_url, contentType, true, true, true);
            syncStatus = DCCommonUtil.getInstance().getResponseStatus(urlConn);
        }
        return syncStatus;
    }

    /**
     * Like syncronizeAllSites but for the sites of one account. It does not check the account
     * against the DC-associated map before sending. The account name and default site are looked
     * up again for every site in the loop.
     */
    public boolean syncronizeSitesforAccount(Long accountID){
        boolean status  = true;
        try{
            if(isCompatable()){
                Long userId = ServiceDeskUtil.getInstance().getUserId();
                Map siteMap  = AccountUtil.getInstance().getSitesForAccount(accountID,userId,false);

                Iterator itr = siteMap.keySet().iterator();
                JSONArray sitesAccountsJSON = new JSONArray();
                int i = 0;
                while(itr.hasNext()){
                    Long siteId = (Long) itr.next();
                    String accountName = AccountUtil.getInstance().getAccountName(accountID);
                    String value = (String) siteMap.get(siteId);
                    Long defaultSiteID = AccountUtil.getInstance().getDefaultSiteForAccountFromDB(accountID);
                    String defaultSite = "false";
                    if(siteId != null){
                        defaultSite = String.valueOf(siteId.equals(defaultSiteID));
                    }
                    addOrUpdateAccountJson(sitesAccountsJSON,accountName,null,null,value,null,defaultSite);
                    i++;
                }
                syncSiteToDC(sitesAccountsJSON);
            }
        }catch(Exception e){
            logger.log(Level.WARNING,"syncronizeAllSites() Exception : ",e);
            status = false;
        }
        return status;
    }

    /**
     * Bulk site push for addRemoteOffice. The JSON array is always written as the request body,
     * and on builds below 100105 it is also copied into a remoteOfficeDetail URL parameter. It
     * runs no compatibility check of its own, so callers do that first.
     */
    private boolean syncSiteToDC(JSONArray remoteOfficeDetail) throws Exception{
        String servletUrl = DCCommonUtil.getInstance().getDCPluginServletURL();
        servletUrl = DCCommonUtil.getInstance().addRequestParameter(servletUrl,"action", "addRemoteOffice");
        servletUrl = DCCommonUtil.getInstance().addRequestParameter(servletUrl,"format", "json");
        int dcBuild = DCUtil.getInstance().getDCBuildNumber();
        // Older DC builds expect the site list as a request parameter
        if(dcBuild < 100105){
            servletUrl = DCCommonUtil.getInstance().addRequestParameter(servletUrl,"remoteOfficeDetail",remoteOfficeDetail.toString());
        }
        String apiKey = ApplicationsUtil.getInstance().getAppAPIKeyValue("DesktopCentral");
        servletUrl = DCCommonUtil.getInstance().addRequestParameter(servletUrl, "apiKey", apiKey);
        URL conn_url = new URL(servletUrl);
        String contentType ="text/xml; charset=\"UTF-8\"";
        // The connection must be open before the writer below can obtain its output stream.
        URLConnection urlConn = DCCommonUtil.getInstance().createSDPURLConnection(conn_url, contentType, true, true, true);
        String customerArr = remoteOfficeDetail.toString();
        if (customerArr != null) {
            OutputStreamWriter wr = new OutputStreamWriter(urlConn.getOutputStream(), "UTF-8");
            try {
                wr.write(customerArr);
                wr.flush();
            } finally {
                wr.close();
            }
        }
        // The result is the servlet's reply status.
        return DCCommonUtil.getInstance().getResponseStatus(urlConn);
    }

    /**
     * Sends each SiteDefinition row in the DataObject as its own request through the five-argument
     * syncSiteToDC. The same oldSiteName is applied to every row, so it only makes sense when a
     * single site is being renamed.
     */
    public boolean updateSitesToDC(DataObject siteData, String oldSiteName){
        boolean status = true;
        try{
            if(isCompatable()){
                Iterator siteRowItr = siteData.getRows("SiteDefinition");
                while(siteRowItr.hasNext())
                {
                    Row siteDefRow = (Row) siteRowItr.next();
                    Long siteId = (Long)siteDefRow.get("SITEID");
                    Criteria sdDefCri = new Criteria(Column.getColumn("SDOrganization", "ORG_ID"), siteId, Criteria.EQUAL);
                    // The matching SDOrganization row must be in the same DataObject. If it is
                    // missing, the next line throws, the method returns false, and rows handled
                    // earlier have already been sent.
                    Row sitesRow = siteData.getRow("SDOrganization", sdDefCri);
                    String siteName =(String) sitesRow.get("NAME");

                    Long accountID = AccountUtil.getInstance().getAccountForSite(siteId);
                    String accountName = AccountUtil.getInstance().getAccountName(accountID);
                    Long defaultSiteID = AccountUtil.getInstance().getDefaultSiteForAccountFromDB(accountID);
                    String defaultSite = "false";
                    if(siteId != null){
                        defaultSite = String.valueOf(siteId.equals(defaultSiteID));
                    }
                    syncSiteToDC(accountID,accountName,siteName,oldSiteName,defaultSite);
                }
            }
        }catch(Exception e){
            logger.log(Level.WARNING,"updateSitesToDC() Exception : ",e);
            status = false;
        }
        return status;
    }
    
    /**
     * Pushes only the account's default site, always flagged "true". There is no compatibility
     * check here, and the boolean from syncSiteToDC is not read, so only an exception turns the
     * result false.
     */
    public boolean synchronizeSiteToDC(Long accID) {
        boolean status = true;
        try{
            String accountName = AccountUtil.getInstance().getAccountName(accID);
            Long defaultSiteID = AccountUtil.getInstance().getDefaultSiteForAccountFromDB(accID);
            String siteName = ServiceDeskUtil.getInstance().getSiteName(defaultSiteID);
            syncSiteToDC(accID, accountName, siteName, null, String.valueOf(true));
        }catch(Exception e){
            logger.log(Level.WARNING,"synchronizeSiteToDC() Exception : ",e);
            status = false;
        }
        return status;
    }

    /**
     * Pushes newly created sites. The account ID comes from the AccountSiteMapping row in the
     * passed DataObject, read as a String and parsed, and the account name is fetched with a fresh
     * AccountDefinition query. Each site is sent separately with a null old name.
     */
    public boolean syncronizeSiteToDC(DataObject siteData){
        boolean status = true;
        try{
            if(isCompatable()){
                Iterator siteRowItr = siteData.getRows("SiteDefinition");
                while(siteRowItr.hasNext())
                {
                    Row siteDefRow = (Row) siteRowItr.next();
                    Long siteId = (Long)siteDefRow.get("SITEID");
                    Criteria sdDefCri = new Criteria(Column.getColumn("SDOrganization", "ORG_ID"), siteId, Criteria.EQUAL);
                    Row sitesRow = siteData.getRow("SDOrganization", sdDefCri);
                    String siteName =(String) sitesRow.get("NAME");

                    Criteria accToSiteMappingsCri = new Criteria(Column.getColumn("AccountSiteMapping","SITEID"),siteId, Criteria.EQUAL);
                    Row accSiteMappingsRow = siteData.getRow("AccountSiteMapping", accToSiteMappingsCri); 
                    String accountIDStr = (String) accSiteMappingsRow.get("ACCOUNTID");
                    Long accountID = Long.parseLong(accountIDStr);
                    SelectQuery query = new SelectQueryImpl(Table.getTable("AccountDefinition")); 
                    query.addSelectColumn(Column.getColumn("AccountDefinition","ORG_ID"));
                    query.addSelectColumn(Column.getColumn("AccountDefinition","ORG_NAME"));
                    Criteria accountNameCrit = new Criteria(Column.getColumn("AccountDefinition","ORG_ID"),accountID, Criteria.EQUAL);
                    query.setCriteria(accountNameCrit);
                    // The query selects only ORG_ID and ORG_NAME filtered by that ID, so the same
                    // criterion finds the single row again in the result.
                    DataObject dObject = DataAccessUtil.getInstance().get(query);
                    Row accountRow = dObject.getRow("AccountDefinition",accountNameCrit);
                    String accountName = (String)accountRow.get("ORG_NAME");
                    Long defaultSiteID = AccountUtil.getInstance().getDefaultSiteForAccountFromDB(accountID);
                    String defaultSite = "false";
                    if(siteId != null){
                        defaultSite = String.valueOf(siteId.equals(defaultSiteID));
                    }                    
                    syncSiteToDC(accountID,accountName,siteName,null,defaultSite);
                }
            }
        }catch(Exception e){
            logger.log(Level.WARNING,"syncronizeSiteToDC() Exception : ",e);
            status = false;
        }
        return status;
    }
    
    /**
     * Appends one account or site object to the array; any null argument is left out of the
     * object. For example, name "North" with only a support email gives
     * {"accountName":"North","supportEmail":...}. A failure is logged and the object is not added,
     * so callers still send the rest of the array.
     */
    private static void addOrUpdateAccountJson(JSONArray accountsJSONArray, String accName, String oldAccName, String supEmail, String roName, String oldRoName, String defaultSite){
        try{
            JSONObject accJson = new JSONObject(); 
            addToJson(accJson,"accountName",accName);
            addToJson(accJson,"oldAccountName",oldAccName);
            addToJson(accJson,"supportEmail",supEmail);
            addToJson(accJson,"remoteOfficeName",roName);
            addToJson(accJson,"oldRemoteOfficeName",oldRoName);
            
            int dcBuild = DCUtil.getInstance().getDCBuildNumber();
            // Only newer DC builds understand the default site flag
            if(dcBuild >= 101214901){
                addToJson(accJson,"defaultSite",defaultSite);
            }
            accountsJSONArray.put(accJson);
        }catch(Exception e){
            logger.log(Level.WARNING,"addOrUpdateAccountJson() Exception : ",e);
        }
    }

    /**
     * Null values are skipped, so a key is present only when its value exists; no empty or null
     * entries are written.
     */
    public static void addToJson(JSONObject json, String parameterName, String parameterValue) throws Exception{
        if(parameterValue != null){
            json.put(parameterName,parameterValue);
        }		
    }
    
    /**
     * Adds inner joins SystemInfo to ResourceLocation to AccountSiteMapping so that account
     * criteria can filter workstations. The query must already include SystemInfo, and
     * workstations with no location or site mapping drop out of the result.
     */
    public SelectQueryImpl getWorkstationListQuery(SelectQueryImpl query)
    {
    	query.addJoin(new Join("SystemInfo","ResourceLocation",new String[]{"WORKSTATIONID"},new String[]{"RESOURCEID"},Join.INNER_JOIN));
    	query.addJoin(new Join("ResourceLocation","AccountSiteMapping",new String[]{"SITEID"},new String[]{"SITEID"},Join.INNER_JOIN));
    	return query;
    } 
    
    /**
     * Chains inner joins from AaaLogin through the user, department and site mapping to
     * AccountDefinition, so a user list can be limited by account. Users without a department
     * linked to a mapped site are dropped.
     */
    public SelectQueryImpl getUserListquery(SelectQueryImpl query)
    {
    	
    	query.addJoin(new Join("AaaLogin","AaaUser",new String[]{"USER_ID"},new String[]{"USER_ID"},Join.INNER_JOIN));
    	query.addJoin(new Join("AaaUser","UserDepartment",new String[]{"USER_ID"},new String[]{"USERID"},Join.INNER_JOIN));
    	query.addJoin(new Join("UserDepartment","DepartmentDefinition",new String[]{"DEPTID"},new String[]{"DEPTID"},Join.INNER_JOIN));
    	query.addJoin(new Join("DepartmentDefinition","AccountSiteMapping",new String[]{"SITEID"},new String[]{"SITEID"},Join.INNER_JOIN));
    	query.addJoin(new Join("AccountSiteMapping","AccountDefinition",new String[]{"ACCOUNTID"},new String[]{"ORG_ID"},Join.INNER_JOIN));
    	
    	return query;
    }

	/**
	 * ANDs a condition on the request's account ID onto crit. If the account lookup fails, crit
	 * comes back unchanged and the result is not limited by account.
	 */
	public Criteria getAccountCrit(Criteria crit,Long requestID) {
		try
		{
		Long accountID = MSPFactory.getMSPDeskUtil().getWOAccountId(requestID);
                Criteria accountCrit = new Criteria(Column.getColumn("AccountSiteMapping", "ACCOUNTID"),accountID, Criteria.EQUAL);
                crit = accountCrit.and(crit);
		}
		catch(Exception e)
		{
                    logger.log(Level.WARNING, "Exception while getting crit: ",e);
		}
		return crit;
	}
    
    /**
     * Appends the encoded name of the request's account as customerName to the URL built by the
     * parent. With firstParameter true no separator is added, so the parent URL must already end
     * where a parameter can start, such as after "?". On any failure, including a null account
     * name, the parent's URL is returned as is.
     */
    @Override    
    public String getServletURL(String servleturl, Long requestid, Boolean firstParameter){
        servleturl = super.getServletURL(servleturl, requestid, firstParameter);
        try{
            Long accountID = MSPDeskUtil.getInstance().getWOAccountId(requestid);
            String customerName = AccountUtil.getInstance().getAccountName(accountID);
            
            if(firstParameter){
                 servleturl = servleturl + "customerName=" + URLEncoder.encode(customerName, "UTF-8");
            }
            else{
                 servleturl = servleturl + "&customerName=" + URLEncoder.encode(customerName, "UTF-8");
            }
        }
        catch(Exception e){
            logger.log(Level.WARNING, "Exception while updating serverurl : ",e);
        }
        return servleturl;
    }
    
    /**
     * Same as getServletURL but the account comes from the workstation. The name is always joined
     * with "&", so the parent URL built with firstParameter false is expected to carry parameters
     * already.
     */
    public String getServletURLForAsset(String servleturl,Long wsId){
        servleturl = super.getServletURL(servleturl, wsId, false);
        try{
            Long accountID = MSPDeskUtil.getInstance().getAssetAccountID(wsId);
            String customerName = AccountUtil.getInstance().getAccountName(accountID);
            servleturl = servleturl + "&customerName=" + URLEncoder.encode(customerName, "UTF-8");
        }
        catch(Exception e){
            logger.log(Level.WARNING, "Exception while updating serverurl : ",e);
        }
        return servleturl;
    }
    
    /**
     * Returns true only when the request's account and the workstation's account differ. The
     * parent's result is discarded, and a lookup failure or a null request account yields false.
     */
    @Override
    public boolean needMspCheck(Long woID,Long wsId){
        super.needMspCheck(woID, wsId);
        try{
            Long accountID = MSPDeskUtil.getInstance().getWOAccountId(woID);
            Long assetAccountID = MSPDeskUtil.getInstance().getAssetAccountID(wsId);
            
            if(accountID.equals(assetAccountID)){
                return false;
            }
            else{
                return true;
            }
            
        }
        catch(Exception e){
            logger.log(Level.WARNING, "Exception while updating serverurl : ",e);
        }
        return false;
    }
    
    /**
     * Replaces the parent's body with one that also carries customerName. resourceId is inserted
     * as raw JSON, so "101,102" becomes "resource_ids": [101,102]. JSONObject.quote escapes the
     * account name. If the lookup fails, the parent's body is returned.
     */
    @Override
    public String setDCRequestBody(String requestId,String resourceId){
        String requestBody = super.setDCRequestBody(requestId, resourceId);
        try{
            Long accountID = MSPDeskUtil.getInstance().getWOAccountId(Long.parseLong(requestId));
            String customerName = AccountUtil.getInstance().getAccountName(accountID);
            requestBody = "{\"resource_ids\": ["+resourceId+"],\"customerName\":"+JSONObject.quote(customerName)+" }";            
        }
        catch(Exception e){
            logger.log(Level.WARNING, "Exception while updating serverurl : ",e);
        }
        return requestBody;
    }
    
    /**
     * Falls back to returning the request ID text itself when it cannot be parsed or its account
     * cannot be resolved.
     */
    public String getAccountName(String requestId){
        String customerName = requestId;
        try{
            Long accountID = MSPDeskUtil.getInstance().getWOAccountId(Long.parseLong(requestId));
            customerName = AccountUtil.getInstance().getAccountName(accountID);
        }
        catch(Exception e){
            logger.log(Level.WARNING, "Exception while getting accont name : ",e);
        }
        return customerName;
    }
    
     /**
      * Maps three known servlet messages, matched without regard to case, to fixed keys; every
      * other text becomes "usernot available". For example, "CUSTOMER_NOT_AVAILABLE" gives
      * "customer_not_available". A null argument throws, because nothing guards the first
      * comparison.
      */
     public String getSDPStatus(String sdpStatus){
        String status  =  sdpStatus;
        if(sdpStatus.equalsIgnoreCase("adminusernot available")){
           status = "adminusernot available"; 
        }
        else if(sdpStatus.equalsIgnoreCase("customer_not_available")){
            status = "customer_not_available";
        }
        else if(sdpStatus.equalsIgnoreCase("Customer ID value is not Associated to this user")){
            status = "Customer_ID_isnotassociated";
        }
        else{
            status = "usernot available";
        }
        return status;
    }
     
     /**
      * ANDs a MenuAction NAME NOT_LIKE condition for each entry of unimplementedActions. A null
      * input starts from the first such condition, so the result is never null while the array has
      * entries.
      */
     public static Criteria excludeUnimplementedMenus(Criteria criteria){
        for(int i=0;i<unimplementedActions.length;i++){
        	Criteria tempCriteria = new Criteria(Column.getColumn("MenuAction", "NAME"),unimplementedActions[i],Criteria.NOT_LIKE);
        	criteria = criteria == null ? tempCriteria : criteria.and(tempCriteria);
        }
        logger.log(Level.FINE, "Modified Criteria {0}", new Object[]{criteria});
    	return criteria;
     }

    /**
     * Permission rests solely on whether MSPDCTechnicianUtil reports the DC role for the current
     * user.
     */
    public static boolean isUserPermittedToViewDcDashBoard() throws Exception{
        return MSPDCTechnicianUtil.getInstance().isDCRoleAvailable(); 
    }
     
}

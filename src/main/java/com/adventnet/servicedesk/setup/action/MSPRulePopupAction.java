/*
 * Builds the list of values offered in the criteria popups of rules and auto actions, scoped by
 * account. execute turns selVal into a numeric option code, or matches an "ACC_" prefix against
 * account additional fields, and fills a map of choices. It turns that map into the request
 * attribute "itemArrayList" and picks a textBox or selectBox forward. In forautoaction mode it
 * forwards to "ruleDiv" with its values gathered in a "values" map. The account scope is one of
 * three: the account of siteID, the list in accountsList, or all accounts when
 * customtriggerAllAccounts is non-null. Codes it does not mark handled fall through to the parent
 * RulePopUpAction. The archive case, and the category case of technician auto-assign, call the
 * parent with MSPThreadLocal cleared and restore it afterwards.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPBillingUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.cmdb.util.MSPCMDBUtil;
import com.adventnet.servicedesk.setup.form.RulePopUpForm;
import com.adventnet.servicedesk.setup.util.SiteUtil;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.servicedesk.utils.ChangeTemplateUtil;
import com.calvodex.servicedesk.utils.HdCMDBUtil;
import com.calvodex.servicedesk.utils.MSPTechAutoAssignUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class MSPRulePopupAction extends RulePopUpAction {
    private static final Logger LOGGER = Logger.getLogger(MSPRulePopupAction.class.getName());
    private AssetUtil  assetUtil = null;

    public MSPRulePopupAction()throws Exception{
        assetUtil = AssetUtil.getInstance();
    }
    
    /**
     * Returns either a popup forward built here, the "ruleDiv" forward, or the parent's result.
     * The handled flag decides which, and it is set by the branch matching selVal.
     */
    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
        HttpServletResponse response) {

        RulePopUpForm f = (RulePopUpForm)form;
        String  selVal = f.getSelVal();
        LOGGER.log(Level.FINE, " selVal : {0}", selVal);

        String criteria = null;
        String popup = "textBox";
        // Archive popups are built by the parent without any account context. The saved map is put
        // back afterwards so the rest of this thread still sees the account context.
        if("true".equals(request.getParameter("isArchive"))) {
            HashMap map = MSPThreadLocal.get();
            MSPThreadLocal.set(null);
            ActionForward af = super.execute(mapping, form, request, response); //set account context to null
            MSPThreadLocal.set(map);
            return af;
        }
        
        Long accountID = null;
        String siteIDStr =  request.getParameter("siteID");

        String element1 = request.getParameter("element1");
        String element2 = request.getParameter("element2");
        String from = request.getParameter("from");
        String mode = request.getParameter("mode");
        String module = request.getParameter("module");
        String critId = request.getParameter("critId");
        boolean handled = false;
        String customtriggerAllAccounts="";
	    String accsList="";
	    Long[] accs = null;       
        // mode is required, since it is dereferenced directly. Only auto actions read the account
        // scope parameters.
        if(mode.equals("forautoaction")){
        customtriggerAllAccounts = request.getParameter("customtriggerAllAccounts");
	    accsList = request.getParameter("accountsList");
            if(accsList!= null && !accsList.equals("")){
		    // "5#----#9" becomes accs = {5L, 9L}. This parsing sits outside the try block, so a
		    // non-numeric entry's NumberFormatException leaves execute.
		    String[] accountsList =accsList.split("#----#");
                 accs = new Long[accountsList.length];
                  for(int i=0;i<accountsList.length;i++){
                    accs[i]=Long.valueOf(accountsList[i]);
                  }
            }
            // Under an SCP license the scope is always all accounts. Elsewhere any non-null
            // customtriggerAllAccounts value means all accounts, since only null is tested below.
            if(ServiceDeskUtil.isSCPLicense()) customtriggerAllAccounts="true";
        }
        // Raw parameters are appended to the popup path later; an absent one appears as the text
        // "null".
        String urlStr="&element1="+element1+"&element2="+element2+"&from="+from+"&mode="+mode;
        LOGGER.log(Level.FINE, " urlStr {0}", urlStr);
        
        Long siteID = null;
        // An absent siteID, "null" or "-1" leaves siteID null, and then accountID stays null as
        // well.
        if(siteIDStr != null && !siteIDStr.equals("null") && !siteIDStr.equals("-1")) {
            siteID = new Long(siteIDStr);
        }
        try {
            if(siteID != null){
                accountID = AccountUtil.getInstance().getAccountForSite(siteID);
            }
            Vector accVector = AccountUtil.getInstance().getAccAddFieldForBR();
            SDResourceBundle bundle = new SDResourceBundle(request);

            // A non-numeric selVal such as "ACC_UDF1" leaves selValInt at 0, which fails the
            // numeric range test and reaches the "ACC_UDF" branch.
            int selValInt = 0;
            if(selVal != null && !selVal.equals("")) {
                try {
                    selValInt = new Integer(selVal).intValue();
                }
                catch (Exception e) {
                    selValInt = 0;
                }
                // o starts as an empty Hashtable. A branch that assigns nothing therefore yields
                // an empty map, and the size check below then adds no list.
                Object o = new Hashtable();

                // Numeric codes handled here are 1–15, 49 and above, and the account option code.
                // A code in this range with no branch of its own keeps handled false and goes to
                // the parent.
                if((selValInt > 0 && selValInt < 16) || selValInt >= 49 || selValInt == MSPTechAutoAssignUtil.accountOption) {
                    if (selValInt == 6 ) { // Requester list
                        handled = true;
                        // For the default site the requester list is left empty. Objects.equals
                        // also copes with a null siteID.
                        if (!java.util.Objects.equals(siteID, ServiceDeskUtil.getInstance().getDefaultSiteId())){
                            o = ServiceDeskUtil.getInstance().getRequestersForSites(new Object[]{siteID});
                        }
                        criteria = bundle.getString("sdp.requests.common.reqname");

                    } else if (selValInt == 200) {
                        criteria = bundle.getString("sdp.msp.account.pointofcontact");
                        ((Map) o).put(Boolean.TRUE, bundle.getString("sdp.admin.settings.yes"));
                        ((Map) o).put(Boolean.FALSE, bundle.getString("sdp.admin.settings.no"));
                        handled = true;
                    } else if(selValInt == 7 && mode.equals("forautoaction")){
                        // Departments come from three sources: those of all accounts (null) for
                        // the all-accounts scope, those of the chosen accounts, or else the SLA
                        // departments. criteria stays null in this branch.
                        handled = true;
                        //Department list
                        if(customtriggerAllAccounts !=null)
                            o = MSPDeskUtil.getInstance().getDepartmentsForAccounts(null);
                        else if(accs !=null){
                            o = MSPDeskUtil.getInstance().getDepartmentsForAccounts(accs);
                        }
                        else{
                            o = ServiceDeskUtil.getInstance().getDepartmentsForSLA(null);
                        }
                    }else if(selValInt == 8 ){// CI list
                        handled = true;
                        // In rule popups, auto actions take CIs for all accounts or for the chosen
                        // ones, and other modes take the CIs of siteID. Non-rule callers get the
                        // CIs of the user's site.
                        if(from !=null && from.equalsIgnoreCase("rule")){
                            if(mode.equals("forautoaction")){
                                if(customtriggerAllAccounts !=null)
                                    o = HdCMDBUtil.getInstance().getAllCIsInUserSite();
                                else if(accs !=null){
                                    o=MSPCMDBUtil.getInstance().getAssetCIsForAccounts(accs);
                                }
                            }
                            else
                                o = MSPCMDBUtil.getInstance().getAllCIs(siteID);
                        }
                        else
                            o = HdCMDBUtil.getInstance().getAllCIsInUserSite();
                        criteria = bundle.getString("sdp.helpdesk.common.cis");
                    } else if (selValInt == 10) { 
                        //Category list
                        if("true".equals(request.getParameter("isTechAutoAssign"))) {
                            // Technician auto-assign category lists are left to the parent with
                            // the account context removed, then restored.
                            HashMap map = MSPThreadLocal.get();
                            MSPThreadLocal.set(null);
                            ActionForward af = super.execute(mapping, form, request, response); //set account context to null
                            MSPThreadLocal.set(map);
                            return af;
                        }
                        
                        handled = true;
                        if(mode.equals("forautoaction")){
                                if(customtriggerAllAccounts !=null)
                                    o = WorkOrderUtil.getInstance().categoryDefinition();
                                else if(accs !=null){
                                    // In auto actions categories follow the chosen accounts;
                                    // otherwise they come from the single account derived from
                                    // siteID.
                                    o=MSPDeskUtil.getInstance().getCategoryHash(accs,true,true);
                                }
                        }else
                                o=MSPDeskUtil.getInstance().getCategoryHash(accountID,true,true);
                        criteria = bundle.getString("sdp.requests.common.category");
                    } else if (selValInt == MSPTechAutoAssignUtil.accountOption) {
                        // Only the SDAdmin and HelpdeskConfig roles get the account list; other
                        // users get an empty select box.
                        if(ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") || ServiceDeskUtil.getInstance().isUserContainsRole("HelpdeskConfig"))
                            o = AccountUtil.getInstance().getAllAccounts_ReadOnly();
                        criteria = bundle.getString("sdp.requests.common.account");
                        handled = true;
                    } else if (selValInt == 14) { // Queue list
                        // Auto actions take queues of all accounts (null), of the chosen accounts,
                        // or else getAllQueues(null); other modes take the queues of siteID.
                        if (mode.equals("forautoaction")){
                            if(customtriggerAllAccounts !=null){
                                    o = MSPDeskUtil.getInstance().getQueueListForAccounts(null);
                            }else if(accs !=null){
                                o = MSPDeskUtil.getInstance().getQueueListForAccounts(accs);
                            }else{
                                o = getAllQueues(null);
                            }
                        }else{
                            o = getAllQueues(siteID);
                        }
                        criteria = bundle.getString("sdp.requests.common.queue");
                        handled = true;
                    } else if (selValInt == 15) {
                        // Technicians are handled here only for auto actions and the archive
                        // configuration form. Other callers keep handled false, so the parent
                        // builds that list.
                        criteria = bundle.getString("sdp.requests.common.technician");
                        if(mode.equals("forautoaction")){
                            if(accs !=null && customtriggerAllAccounts==null){
                                 o = AccountUtil.getInstance().getAccountTechs(accs, ServiceDeskUtil.getInstance().getUserId());
                            }
                            else if(customtriggerAllAccounts!=null){
                                 o = ServiceDeskUtil.getInstance().getAllTechnician();
                            }
                            // Rule notifications add key -1 for the point-of-contact placeholder
                            // beside the real technicians.
                            if(from !=null && from.equals("rulenotification")){
                                ((Map) o).put(-1L, "$POINT_OF_CONTACT$");
                            }
                            handled = true;
                        }else if(request.getParameter("element1") !=null && request.getParameter("element1").contains("SDArchiveConfigForm")){
                            o = ServiceDeskUtil.getInstance().getAllTechnician();
                            handled = true;
                        }
                    }
                    else if(selValInt == 49){
                        handled = true;
                        if(mode.equals("forautoaction")){
                            if(customtriggerAllAccounts !=null)
                                    o = WorkOrderUtil.getInstance().popupSubCategoryDefinition();
                            else if(accs !=null){
                                    o = MSPDeskUtil.getInstance().getSubCategoryHash(accs,true);
                            }
                        }else
                                o=(HashMap)MSPDeskUtil.getInstance().getSubCategoryHash(accountID,true);
                        criteria = bundle.getString("sdp.common.subcategory");
                    }
                    else if(selValInt == 50 ){// Item
                            criteria = bundle.getString("sdp.common.item");
                            handled = true;
                            if(mode.equals("forautoaction")){
                                if(customtriggerAllAccounts !=null)
                                    o = WorkOrderUtil.getInstance().popupItemDefinition();  
                                else if(accs !=null){
                                    o=MSPDeskUtil.getInstance().getItem(accs);
                                }
                            }else
                                o=MSPDeskUtil.getInstance().getItem(accountID);
                    } else if (selValInt == 54) { //site
                        criteria = bundle.getString("sdp.requests.common.site");
                        // All sites, labelled with their account names, are offered outside add
                        // and edit in normal modes, and in auto actions with all-accounts scope.
                        // Other cases stay unhandled and go to the parent.
                        if((!mode.equals("forautoaction") && !mode.equals("add") && !mode.equals("edit")) || (mode.equals("forautoaction") && customtriggerAllAccounts !=null) ){
                            Map hash = ServiceDeskUtil.getInstance().getAllSite(true);
                            o = AccountUtil.getInstance().getSiteHashWithAccountName(hash);
                            handled = true;
                        }
                    } else if(selValInt == 500)//Mark as Request as
                    {
                        handled = true;
                        criteria = bundle.getString("sdp.msp.requests.markings.list.title");
                        o= MSPDeskUtil.getInstance().getHashForMarkRequestAs();

                    }else if (selValInt == 501) {
                        handled = true;
                        criteria = bundle.getString("sdp.header.contract");
                        o = MSPBillingUtil.getInstance().getActiveContractNamesHash();
                    } 
                    
                    else if(selValInt == 600){ //accounts list for technican
             	            // Without an SCP license the accounts are those of the sites returned
             	            // by getSitesForConfig(5, "refer", siteID); with one, every account is
             	            // listed.
             	            handled = true;
             	            criteria = bundle.getString("sdp.requests.common.account");
             	            if(!ServiceDeskUtil.getInstance().isSCPLicense()){
                            SiteUtil siteutil = SiteUtil.getInstance();
                            ArrayList siteList = new ArrayList();
                            siteList = siteutil.getSitesForConfig(5,"refer",siteID);
                            o = AccountUtil.getInstance().getAccountsForSites(siteList);
                            }
                            else{
                            o = AccountUtil.getInstance().getAllAccounts();
                       }
                   } else if ("forautoaction".equals(mode) && "change".equals(module) && selValInt == 103) {
                 		criteria = bundle.getString("sdp.common.changetemplate");
                 		if (customtriggerAllAccounts != null) {
                 			o = ChangeTemplateUtil.getInstance().getActiveTemplates(null);
                 		} else if (accs != null) {
                 			DataObject dObj = MSPDeskUtil.getInstance().getChgTemplateAccountDO(accs, true);
                 			Iterator it = dObj.getRows("ChangeTemplate");
                 			while (it.hasNext()) {
                 				Row row = (Row) it.next();
                 				((Map) o).put(((Long) row.get("TEMPLATEID")).toString(), (String) row.get("NAME"));
                 			}
                 		}
                 		handled = true;
                   }
                 
                    // These codes always get a select box, even when the branch above left o
                    // empty. For example, selVal "14" gives a select box and "3" keeps the text
                    // box.
                    if( (selValInt >= 6 && selValInt <=15 )||  (selValInt >= 49 && selValInt <=54) || (selValInt == 500 )||(selValInt == 501) || (selValInt == MSPTechAutoAssignUtil.accountOption)||(selValInt == 600)||(selValInt == 200) || (selValInt == 103))
                    {
                        popup = "selectBox";
                        if(((Map) o).size()>0) {
                            // The map is turned into the request attribute "itemArrayList" read by
                            // the popup page; an empty map adds nothing.
                            HdServiceDeskUtil.getAsArrayList((Map)o, request, "itemArrayList");
                        }
                    }
                } else if (selVal.startsWith("ACC_UDF")) {
                  handled = true;
                    Vector aliasVec = (Vector)accVector.get(1);
                    Vector columnVec = (Vector)accVector.get(3);
                    Vector fieldTypeVec = (Vector)accVector.get(5);
                    Map colNameVsPickListValues = (Map)accVector.get(7);
                    Vector selValueVec = (Vector)accVector.get(3);
                    for(int i=0;i<aliasVec.size();i++){
                        String tempStr = "ACC_"+(String)selValueVec.get(i);
                        LOGGER.log(Level.FINE, " tempInt {0}", tempStr);
                        String fieldType = (String)fieldTypeVec.get(i);
                        LOGGER.log(Level.FINE, " fieldType {0}", fieldType);
                        if(tempStr.equalsIgnoreCase(selVal)){
                            criteria = (String)aliasVec.get(i);
                            LOGGER.log(Level.FINE, " criteria {0}", criteria);
                            if(fieldType.equals("Pick List") || fieldType.equals("Radio")){
                                String colName = (String)columnVec.get(i);
                                Vector pickListVec = (Vector)colNameVsPickListValues.get(colName);
                                if(pickListVec != null && pickListVec.size()>0) {
                                    String temp = (String)pickListVec.get(0);
                                    // A leading "-" entry is dropped so it is not offered as a
                                    // choice.
                                    if(temp != null && temp.equals("-")){
                                        pickListVec.remove(0);
                                    }
                                }
                                popup = "selectBox";
                                // Auto actions keep a text box for pick-list and radio fields, but
                                // the list is still placed in the request.
                                if("forautoaction".equals(mode)) {
                                    popup = "textBox";
                                }
                                
                                if(pickListVec != null && pickListVec.size() > 0) {
                                    HdServiceDeskUtil.getAsArrayList(pickListVec, request, "itemArrayList");
                                }
                            }
                            else if(fieldType.equals("Numeric Field")){
                                // Numeric and decimal fields tell the popup the value type through
                                // propType, e.g. "&propType=long".
                                urlStr = urlStr+"&propType=long";
                            }
                            else if(fieldType.equals("Decimal Field")){
                                urlStr = urlStr+"&propType=double";
                            }
                            LOGGER.log(Level.FINE, " urlStr "+urlStr);
                            break;
                        }
                    }
                }
                
            }
        }
        catch (Exception e) {
            // Failures are only logged. Whatever handled and criteria were set to before the
            // failure still decide the response.
            String message = "Error occured while trying to get "+criteria+"list.";
            LOGGER.log(Level.SEVERE, message, e);
        }
        
        if(handled)
        {
                // Auto actions render inside the rule page, so the values travel in one map
                // instead of a URL.
                if("forautoaction".equals(mode)) {
                    HashMap attrVals = new HashMap();
                    attrVals.put("criteria", criteria);
                    attrVals.put("critId", critId);
                    attrVals.put("selVal", selVal);
                    attrVals.put("element1", element1);
                    attrVals.put("element2", element2);
                    attrVals.put("from", from);
                    attrVals.put("mode", mode);
                    attrVals.put("popup", popup);
                    
                    request.setAttribute("values", attrVals);
                    return mapping.findForward("ruleDiv");
                }
                
                // The popup path gets the URL-encoded criteria plus urlStr. For example, "Request
                // Name" becomes "?criteria=Request+Name&element1=…". If encoding fails, the raw
                // text is used.
                ActionForward af = mapping.findForward(popup);
                String path = af.getPath();
                if(criteria!=null)
                {
                        try{
                                path += "?criteria=" +URLEncoder.encode(criteria, "UTF-8")+urlStr;
                        } catch (UnsupportedEncodingException use) {
                                path += "?criteria=" +criteria+urlStr;
                        }
                }
                return new ActionForward(path);
        }
        // Unhandled options reach the parent with the account context still in place.
        return super.execute(mapping, form, request, response);
    }

    /**
     * Maps QUEUEID to QUEUENAME for queues whose SITEID matches siteID. The DataObject is fetched
     * with the siteID as given, and only then is -1 turned into null for the in-memory filter.
     */
    private Hashtable getAllQueues(Long siteID) throws Exception {
        Hashtable allQueue = new Hashtable();
        DataObject doObj = QueueUtil.getInstance().getAllQueuesDO(siteID);
        if(siteID != null && siteID.equals(new Long(-1))){
            siteID = null;
        }
        //the data object may not contain QueueDefinition
        if(!doObj.isEmpty() && doObj.containsTable("QueueDefinition")) {
            Criteria crit = new Criteria(new Column("QueueDefinition", "SITEID"), siteID, Criteria.EQUAL);
            Iterator it = doObj.getRows("QueueDefinition", crit);
            while(it.hasNext()) {
                Row row = (Row) it.next();
                allQueue.put((Long)row.get("QUEUEID"), (String)row.get("QUEUENAME"));
            }
        }
        return allQueue;
    }
}

/*
 * Builds the option list behind a search pick list, choosing its source from the form's criteria
 * value. A siteID request parameter becomes a site id and then its account, which scopes the
 * category, subcategory, item and requester lookups. Account and ISPOC lists come from request
 * flags or resource strings instead. Criteria this class does not know go to the superclass action
 * unchanged. Any non-empty map is sorted and stored as request attribute "itemArrayList" before
 * forwarding to "success".
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.servicedesk.setup.form.SearchItemForm;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class MSPSearchItemAction extends HdSearchItemAction
{
	private static Logger logger = Logger.getLogger(MSPSearchItemAction.class.getName());
	 
    public MSPSearchItemAction() throws Exception
    {
    }

    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
    {
    	logger.log(Level.INFO, "Inside MSPSearchItemAction ......... ");
    	SearchItemForm searchItemForm = (SearchItemForm) form;
        String criteria = searchItemForm.getCriteria();
        logger.log(Level.INFO, " criteria : {0}", criteria);
        // A missing parameter or the literal text "null" leaves siteID null; any other non-numeric
        // text throws NumberFormatException at the conversion below, before the try block, so the
        // handler at the end does not see it.
        String strSiteID = request.getParameter("siteID");
        Long siteID = null;
        Long accountID = null;
        if(strSiteID!=null && !"null".equalsIgnoreCase(strSiteID)) {
        	siteID = new Long(strSiteID);
        }
        try{
        	// With no site, accountID stays null and is passed as is to the account-scoped lookups
        	// below.
        	if(siteID != null) {
        		accountID = AccountUtil.getInstance().getAccountForSite(siteID);
        	}
        	Map hash = new Hashtable();
            boolean handled = false;
            if(criteria.equals("Category")){
    	       handled = true;
    	       hash= MSPDeskUtil.getInstance().getCategoryHash(accountID,true,true);
    	    }
    
            else if(criteria.equals("SubCategory")){
    	       handled = true;
    	       hash=(MSPDeskUtil.getInstance().getSubCategoryHash(accountID,true));
    	    }
            
            else if(criteria.equals("CategoryItem")){
     	       handled = true;
     	       hash=(MSPDeskUtil.getInstance().getItem(accountID));
     	    }
            
            else if(criteria.equals("Requester Name")){
    	       handled = true;
    	       hash=(ServiceDeskUtil.getInstance().getRequestersForSites(new Object[]{siteID}));
    	    }
            else if(criteria.equals("Account")){
    	       handled = true;
    	       Boolean allAccounts = Boolean.valueOf(request.getParameter("allAccounts"));
    	       // Boolean.valueOf gives false for a missing parameter, so the null test is what
    	       // makes an absent flag mean all accounts; allAccounts=false instead loads the ids
    	       // listed in accList.
    	       if(request.getParameter("allAccounts") == null || allAccounts){
    	    	   hash=(AccountUtil.getInstance().getAllAccounts());
    	       }else{
    	    	   String accIDs =  request.getParameter("accList");
    	    	   hash=(AccountUtil.getInstance().getAccounts(accIDs));
    	       }
    	    }else if(criteria.equals("ISPOC")){
    	    	handled = true;
    	    	SDResourceBundle bundle = new SDResourceBundle(request);
    	    	hash.put(Boolean.TRUE, bundle.getString("sdp.admin.settings.yes"));
    	    	hash.put(Boolean.FALSE, bundle.getString("sdp.admin.settings.no"));
    	    }
            
            // Unknown criteria return the superclass's forward directly, skipping the sort and the
            // attribute set below.
            if(!handled) {
            	return super.execute(mapping, form, request, response);
            }
            
    	    // An empty result sets no attribute at all.
    	    if(hash.size()>0){
    	    	LinkedHashMap sortedHash=  ServiceDeskUtil.getInstance().getSortedMap(hash);
        	   	request.setAttribute("itemArrayList", sortedHash);
    	    }
        }catch (Exception e) {
        	String message ="Error occured while trying to get "+criteria+"list.";
        	logger.log(Level.SEVERE, message, e);
		}
        
        return mapping.findForward("success");
    }
    
}

/*
 * Guards the Windows domain screen before handing it to the parent DomainAction, then records
 * which accounts share the domain. Save and delete requests must pass an authorisation check on
 * the domain id from the "id" parameter. A request that shares the domain with selected accounts
 * is refused for users holding the SDAccountAdmin role. After the parent has run, an ImportFromAd
 * request gets the thread's current account and that account's domains as request attributes. Any
 * account sharing is written to SharedDomainAccMapping last.
 */
package com.adventnet.servicedesk.asset.action;

import com.adventnet.ds.query.Column;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.servicedesk.asset.form.DomainForm;
import com.adventnet.servicedesk.asset.util.MSPAssetUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class MSPDomainAction extends DomainAction{
    @Override
    public ActionForward execute(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response)throws IOException,ServletException,Exception{
        DomainForm userForm=(DomainForm)form;
        String updateButton = userForm.getUpdateButton();
        String updateAndAddNew = userForm.getUpdateAndAddNew();
        String domain = request.getParameter("id");
        String mode = request.getParameter("mode");
        // Only save and delete are checked against the domain id; every other mode goes straight
        // on to the parent.
        if("save".equals(mode) || "delete".equals(mode)){
                if(!MSPDeskUtil.getInstance().isUserAuthorised(domain, "WindowsDomain")){
                    return mapping.findForward("AuthError");
            }
        }
        String selectedAccounts = request.getParameter("selectedAccounts");
        Column domainColumn = Column.getColumn("SharedDomainAccMapping","DOMAINID");
        Column accountColumn = Column.getColumn("SharedDomainAccMapping", "ACCOUNTID");
        // Sharing needs an update button press plus a non-empty selectedAccounts list. The flag is
        // worked out before the parent runs so that the role check can refuse before anything is
        // saved.
        boolean shareAccounts = (updateButton !=null || updateAndAddNew != null) && selectedAccounts != null && !"".equals(selectedAccounts);
        if(shareAccounts && ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountAdmin")){
            return mapping.findForward("AuthError");
        }
        // The parent runs before the account mapping is written, and its forward is kept and
        // returned unchanged at the end.
        ActionForward af = super.execute(mapping, form, request, response);
        if(request.getParameter("from")!= null && request.getParameter("from").toString().equals("ImportFromAd")){
            String accId = AccountUtil.getInstance().getThreadLocalAccount().toString();
            request.setAttribute("selectOrg",accId);
            request.setAttribute("domainList",MSPAssetUtil.getInstance().getAccountDomains(new Long(accId)));
        }
        if(shareAccounts){
              // Accounts arrive joined by "#----#", so "3#----#7" becomes {"3","7"} for the domain
              // from "id".
              String selectedAccountsArray[] = selectedAccounts.split("#----#");
              MSPDeskUtil.getInstance().updateItemAccounts("SharedDomainAccMapping", domainColumn, accountColumn, domain, selectedAccountsArray);
        }
        return af;
    }
}

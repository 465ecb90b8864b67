/*
 * Checks that the user may act on the LDAP entry named in the request before delegating to the
 * parent ImportLdapUserAction. The "module" parameter picks the branch, and at most one branch
 * runs; a null or unrecognised module skips every check. For edit and import, the LDAP entry's own
 * account is looked up and passed on, as a request attribute or in the form. Any ACCOUNTNAME other
 * than "-1" is exposed as the selected account before the parent runs.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.servicedesk.asset.util.MSPAssetUtil;
import com.adventnet.servicedesk.setup.form.ImportLdapUserForm;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class MSPImportLdapUserAction extends ImportLdapUserAction{
    @Override
    public ActionForward execute(ActionMapping mapping,ActionForm form,HttpServletRequest request, HttpServletResponse response)throws Exception{
        ImportLdapUserForm ldapUserForm = (ImportLdapUserForm)form;
        String ldapId ;
        String module=request.getParameter("module");
        String accID = request.getParameter("ACCOUNTNAME");
        // saveLDAP reads the id from "ldapId".
        if(module!=null && "saveLDAP".equals(module)){
               ldapId =   request.getParameter("ldapId");
               if(!MSPDeskUtil.getInstance().isUserAuthorised(ldapId, "Ldap")){
                        return mapping.findForward("AuthError");
                }
         }
        else if(module !=null && module.equals("deleteLDAP")){
               // deleteLDAP checks every selected id. A single unauthorised id refuses the whole
               // request before the parent deletes anything.
               String checkbox [] = ldapUserForm.getCheckbox();
               for(int m=0; m<checkbox.length; m++){
                       if(!MSPDeskUtil.getInstance().isUserAuthorised(checkbox[m], "Ldap")){
                        return mapping.findForward("AuthError");
                }
              }
        }
        else if(module!=null && module.equals("editLDAP")){
                 // editLDAP reads its id from "LDAP_ID", not "ldapId". Once authorised, the stored
                 // account of that LDAP entry is put in the request for the edit view.
                 ldapId = request.getParameter("LDAP_ID");
                if(!MSPDeskUtil.getInstance().isUserAuthorised(ldapId, "Ldap")){
                    return mapping.findForward("AuthError");
                }else{
                      request.setAttribute("ACCOUNTID",MSPAssetUtil.getInstance().getLDAPAccount(new Long(ldapId)));
                }
         }
        else if(module!=null && module.equals("importLDAP")){
                   ldapId = request.getParameter("ldapId");
                   if(!MSPDeskUtil.getInstance().isUserAuthorised(ldapId, "Ldap")){
                        return mapping.findForward("AuthError");
                   }
                  // For import, the form's account name comes from the LDAP entry's stored
                  // account, not from the request.
                  ldapUserForm.setAccountName(MSPAssetUtil.getInstance().getLDAPAccount(new Long(ldapId)).toString());
        }
        else if(module !=null && module.equals("viewLDAP") && accID != null && !accID.equals("0") && !AccountUtil.getInstance().isUserAuthorizedForAccount(accID)){
                  return mapping.findForward("AuthError");
        }
        // "-1" is not passed on as a selection; any other value, including "0", is.
        if(accID != null && !accID.equals("-1")){
                request.setAttribute("selectAccountName",accID);
        }
        return super.execute(mapping, ldapUserForm, request, response);
    }
}

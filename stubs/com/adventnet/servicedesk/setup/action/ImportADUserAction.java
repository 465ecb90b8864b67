// Stand-in for the help desk platform's Active Directory user import action: only the members this code calls.
package com.adventnet.servicedesk.setup.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.setup.form.ImportADUserForm;
import com.calvodex.servicedesk.mvc.Action;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * ImportADUser.do: operation=view shows the import page (forward GetActiveDirDetails); the import
 * button (importUser) saves the import (handleSave) and answers nothing itself (null). The
 * directory server is not rebuilt: a save records the domain and OUs asked for (request attributes
 * importDomain, importOUs); a domain with no DomainInfo row cannot be imported from.
 */
public class ImportADUserAction extends Action {

    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        ImportADUserForm adUserForm = (ImportADUserForm) form;
        if (adUserForm.getImportUser() != null) {
            handleSave(adUserForm, request);
            return null;
        }
        if ("view".equals(request.getParameter("operation")) || "view".equals(request.getAttribute("operation"))) {
            return mapping.findForward("GetActiveDirDetails");
        }
        return null;
    }

    protected void handleSave(ImportADUserForm adUserForm, HttpServletRequest request) throws Exception {
        String domain = adUserForm.getDomainName();
        if (domain == null || DataAccess.get("DomainInfo", new Criteria(Column.getColumn("DomainInfo", "DOMAINNAME"), domain, Criteria.EQUAL, false)).isEmpty()) {
            throw new ServiceDeskException("No domain " + domain + " to import from");
        }
        request.setAttribute("importDomain", domain);
        request.setAttribute("importOUs", adUserForm.getSelectOUs());
    }
}

/*
 * Adds organization (account) handling to the inherited Active Directory user import. execute
 * always copies the current thread-local map into the session and treats domain "-1" as no domain.
 * A plain view request (no domain, OUs or import user) fills the organization list and may preset
 * an organization before calling the parent. An accId parameter then overrides the chosen
 * organization and its domain list. Any other request goes straight to the parent; if the parent
 * returns no forward and an organization is set, the domain details are reloaded and the
 * "GetActiveDirDetails" page is shown. handleSave turns a ServiceDeskException from the parent
 * save into a "not supported" failure message.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.asset.util.MSPAssetUtil;
import com.adventnet.servicedesk.setup.form.ImportADUserForm;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class MSPImportADUserAction extends ImportADUserAction {

    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {

        ImportADUserForm adUserForm = (ImportADUserForm) form;
        String selectOUs = adUserForm.getSelectOUs();
        String importUser = adUserForm.getImportUser();
        String selectedDomain = adUserForm.getDomainName();

        HttpSession session = request.getSession();
        HashMap resources = MSPThreadLocal.get();
        // This session copy is made on every request, before any branch runs.
        session.setAttribute("mspThreadLocalMap", resources);

        // "-1" is cleared both locally and in the form, so the view test below and the parent both
        // see no domain.
        if ("-1".equals(selectedDomain)) {
            selectedDomain = null;
            adUserForm.setDomainName(null);
        }

        if (selectedDomain == null && selectOUs == null && importUser == null && ("view".equals(request.getParameter("operation")) || "view".equals(request.getAttribute("operation")))) {
            request.setAttribute("orgList", UserAdminUtil.getInstance().populateSite(null));
            if (request.getParameter("msp") != null && request.getParameter("msp").equals("true")) {
                // msp=true presets the organization from getAvailableOrganization, turned into a
                // string, and loads its domains right away.
                adUserForm.setOrganization(ServiceDeskUtil.getInstance().getAvailableOrganization() + "");
                loadDomainDetails(adUserForm, request);
            }
            request.setAttribute("attributeDetailsList", new java.util.ArrayList());
            String accId = request.getParameter("accId");
            ActionForward forward = super.execute(mapping, form, request, response);
            // Applied after the parent returns, so accId replaces the organization, selectOrg and
            // domainList set earlier in this request.
            if (accId != null) {
                adUserForm.setOrganization(accId);
                request.setAttribute("selectOrg", accId);
                request.getSession().setAttribute("persistentAccountId", accId);
                request.setAttribute("domainList", MSPAssetUtil.getInstance().getAccountDomains(new Long(accId)));
            }
            return forward;
        }

        ActionForward forward = super.execute(mapping, form, request, response);
        // A null forward from the parent, together with a chosen organization, leads to the domain
        // details page.
        if (forward == null && adUserForm.getOrganization() != null) {
            request.setAttribute("attributeDetailsList", new java.util.ArrayList());
            loadDomainDetails(adUserForm, request);
            return mapping.findForward("GetActiveDirDetails");
        }
        return forward;
    }

    /**
     * The organization must be a numeric string, because it is parsed with new Long for the domain
     * lookup; selectDomain may be null.
     */
    protected void loadDomainDetails(ImportADUserForm adUserForm, HttpServletRequest request) throws Exception {
        request.setAttribute("orgList", UserAdminUtil.getInstance().populateSite(null));
        request.setAttribute("selectOrg", adUserForm.getOrganization());
        request.setAttribute("domainList", MSPAssetUtil.getInstance().getAccountDomains(new Long(adUserForm.getOrganization())));
        request.getSession().setAttribute("persistentAccountId", adUserForm.getOrganization());
        request.setAttribute("selectDomain", adUserForm.getDomainName());
    }

    @Override
    protected void handleSave(ImportADUserForm adUserForm, HttpServletRequest request) throws Exception {
        try {
            super.handleSave(adUserForm, request);
        } catch (ServiceDeskException sde) {
            ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.setup.ad.notsupported"), false);
        }
    }

}

// Stand-in for the help desk platform's Struts action of LDAP configurations: only the members this code calls.
package com.adventnet.servicedesk.setup.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.servicedesk.setup.form.ImportLdapUserForm;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * ImportLdapUser.do: module=deleteLDAP deletes the ticked configurations (LDAPAdapter); the
 * directory itself is not reached (no directory server is rebuilt). Every module then shows the
 * LDAP page (forward ldapPage) with the request attribute "module", but module=ldapSchedule, the
 * schedule of the LDAP full sync, which answers JSON (ADUtil): saved when ldapSchedule is given
 * (ldapScheduleDays, ldapScheduleDate), and as it stands (details).
 */
public class ImportLdapUserAction extends Action {

    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String module = request.getParameter("module");
        if ("ldapSchedule".equals(module)) {
            com.adventnet.servicedesk.setup.util.ADUtil ad = com.adventnet.servicedesk.setup.util.ADUtil.getInstance();
            String schedule = request.getParameter("ldapSchedule");
            org.json.JSONObject answer = (schedule == null) ? new org.json.JSONObject()
                    : ad.updateLdapSchedule(request, Boolean.valueOf(schedule), request.getParameter("ldapScheduleDays"), request.getParameter("ldapScheduleDate"));
            response.setContentType("application/json;charset=UTF-8");
            response.getWriter().print(answer.put("details", ad.getLDAPScheduleDetails()));
            return null;
        }
        String[] checkbox = ((ImportLdapUserForm) form).getCheckbox();
        if ("deleteLDAP".equals(module) && checkbox != null) {
            for (String id : checkbox) {
                DataAccess.delete(new Criteria(Column.getColumn("LDAPAdapter", "LDAP_ID"), Long.valueOf(id), Criteria.EQUAL));
            }
        }
        request.setAttribute("module", module);
        return mapping.findForward("ldapPage");
    }
}

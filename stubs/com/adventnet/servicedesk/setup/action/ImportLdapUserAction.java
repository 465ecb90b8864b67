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
 * LDAP page (forward ldapPage) with the request attribute "module".
 */
public class ImportLdapUserAction extends Action {

    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String module = request.getParameter("module");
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

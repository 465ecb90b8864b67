// Stand-in for the help desk platform's action of the self-service portal settings: only the members this code calls.
package com.adventnet.servicedesk.setup.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.form.SettingsForm;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.mvc.Action;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.utils.AdminSettingsUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * SelfServiceSettings.do, under the admin home page: a save (form save) runs the portal's user
 * addition (handleUserAddInPortal) and adds a success message; every call puts the admin home
 * page's settings list (request attribute adminSettings, from the ADMIN_SETTINGS_UTIL of
 * conf/util-classes.conf) in the request and shows the settings page (forward settings). A
 * permission of requesters of a role is a role the role implies (AaaImpliedRole).
 */
public class SettingsAction extends Action {

    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        SettingsForm settings = (SettingsForm) form;
        if (settings.getSave() != null) {
            handleUserAddInPortal(settings, new StringBuffer(), request);
            ServiceDeskUtil.addSuccessMessage(request, new SDResourceBundle(request).getString("sdp.admin.SettingsAction.success.save"));
        }
        request.setAttribute("adminSettings", AdminSettingsUtil.getInstance().getAdminHomePageDetails(request));
        return mapping.findForward("settings");
    }

    /** Adds the users the form names to the portal; this form names none. */
    protected void handleUserAddInPortal(SettingsForm settings, StringBuffer selfservBuf, HttpServletRequest request) throws Exception {
    }

    /** Whether requesters of the role lack the permission (the role does not imply it). */
    protected boolean getHidePermissionToReq(String permission, String role) throws Exception {
        return DataAccess.get("AaaImpliedRole", impliedBy(role, permission)).isEmpty();
    }

    /** Takes the permission from requesters of the role (hide) or gives it to them. */
    protected void setRolesToRequester(boolean hide, String permission, String role) throws Exception {
        Criteria implied = impliedBy(role, permission);
        DataAccess.delete(implied);
        if (!hide) {
            if (roleId(role) == null || roleId(permission) == null) {
                throw new Exception("No role " + role + " or " + permission);
            }
            DataObject dataObject = DataAccess.constructDataObject();
            Row row = new Row("AaaImpliedRole");
            row.set("ROLE_ID", roleId(role));
            row.set("IMPLIEDROLE_ID", roleId(permission));
            dataObject.addRow(row);
            DataAccess.add(dataObject);
        }
    }

    private static Criteria impliedBy(String role, String permission) throws Exception {
        return new Criteria(Column.getColumn("AaaImpliedRole", "ROLE_ID"), roleId(role), Criteria.EQUAL)
                .and(new Criteria(Column.getColumn("AaaImpliedRole", "IMPLIEDROLE_ID"), roleId(permission), Criteria.EQUAL));
    }

    /** The id of the role of the name, or null when there is none. */
    private static Long roleId(String name) throws Exception {
        Row row = DataAccess.get("AaaRole", new Criteria(Column.getColumn("AaaRole", "NAME"), name, Criteria.EQUAL)).getRow("AaaRole");
        return (row == null) ? null : (Long) row.get("ROLE_ID");
    }
}

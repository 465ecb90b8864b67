// Stand-in for the help desk platform's Active Directory user import action: only the members this code calls.
package com.adventnet.servicedesk.setup.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.admin.util.AdminUtil;
import com.adventnet.servicedesk.setup.form.ImportADUserForm;
import com.adventnet.servicedesk.setup.util.ADUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.servicedesk.mvc.Action;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import java.util.Arrays;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * ImportADUser.do, the Active Directory import page: operation=view shows it (forward
 * GetActiveDirDetails); the import button (importUser) saves the import (handleSave) and answers
 * nothing itself (null): the domain and OUs asked for (request attributes importDomain,
 * importOUs), the selected OUs (names) and groups (selectGroups, sAMAccountNames, comma
 * separated) as the base and filter of the directory's user sync (ADUtil); a domain with no
 * DomainInfo row cannot be imported from. The page's settings answer JSON (ADUtil):
 * operation=adSettings what it shows (schedules, deleted-user sync, banner, time zone, password,
 * imports running; with domainName the domain's import flags), saveSchedule the full sync's
 * schedule (schedule, scheduleDays, scheduleDate), saveDeleteSettings the deleted-user sync
 * (deleteSync, deleteOption, delSchedule, delScheduleDays, delScheduleDate), saveAD the AD
 * authentication (ADAuthEnabled).
 */
public class ImportADUserAction extends Action {

    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        ImportADUserForm adUserForm = (ImportADUserForm) form;
        if (adUserForm.getImportUser() != null) {
            handleSave(adUserForm, request);
            return null;
        }
        String operation = request.getParameter("operation");
        if ("view".equals(operation) || "view".equals(request.getAttribute("operation"))) {
            return mapping.findForward("GetActiveDirDetails");
        }
        if (Arrays.asList("adSettings", "saveSchedule", "saveDeleteSettings", "saveAD").contains(operation)) {
            response.setContentType("application/json;charset=UTF-8");
            response.getWriter().print(settings(operation, request));
        }
        return null;
    }

    private static JSONObject settings(String operation, HttpServletRequest request) throws Exception {
        ADUtil ad = ADUtil.getInstance();
        if ("saveSchedule".equals(operation) || "saveDeleteSettings".equals(operation)) {
            boolean schedule = "saveSchedule".equals(operation);
            if (!ad.validateInput(schedule ? "saveAD" : "userDeleteSettings", request)) {
                return new JSONObject().put("status", "Failure").put("message", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.adschedule.failure"));
            }
            if (schedule) {
                String days = request.getParameter("scheduleDays");
                return ad.updateSchedule(Boolean.valueOf(request.getParameter("schedule")), (days == null) ? null : Long.valueOf(days), request.getParameter("scheduleDate"),
                        request, "ADFullUserSyncTemplate", "ADFullUserSyncSchedule");
            }
            return ad.updateDeleteUserSettings(Boolean.valueOf(request.getParameter("deleteSync")), request.getParameter("deleteOption"), request,
                    Boolean.valueOf(request.getParameter("delSchedule")), request.getParameter("delScheduleDays"), request.getParameter("delScheduleDate"));
        }
        if ("saveAD".equals(operation)) {
            return ad.saveAD(request);
        }
        HashMap config = ad.getADConfigDetails();
        JSONObject settings = new JSONObject()
                .put("fullSync", schedule(ad, "ADFullUserSync"))
                .put("deleteSync", schedule(ad, "DeleteSyncADUser").put("enabled", config.get("SYNC_DELETED_USER")).put("deleteOption", config.get("DELETE_USER_TYPE")))
                .put("scheduleBanner", ad.scheduleBannerNeeded())
                .put("timeZoneOffset", ad.getClientTimeZoneOffset())
                .put("validPredefinedPassword", ad.validPredefinedPassword())
                .put("importsInProgress", new JSONArray(ADUtil.getCurrentADProgressList()));
        Long domainId = (request.getParameter("domainName") == null) ? null : ad.getDomainID(request.getParameter("domainName"));
        if (domainId != null) {
            settings.put("importSettings", new JSONObject(ad.getDomainBasedADConfigTableDetails(domainId)));
        }
        return settings;
    }

    /** The schedule of the name (...Schedule) and template (...Template): enabled, its next run (ms) and whether it runs now. */
    private static JSONObject schedule(ADUtil ad, String name) throws Exception {
        Row task = ad.getTaskInputTableRow(name + "Schedule");
        return new JSONObject().put("scheduled", AdminUtil.getInstance().isScheduleEnabled(name + "Template"))
                .put("next", (task == null || task.get("SCHEDULE_TIME") == null) ? JSONObject.NULL : ((java.sql.Timestamp) task.get("SCHEDULE_TIME")).getTime())
                .put("running", ad.isScheduleRunning(name + "Schedule", name + "Template"));
    }

    protected void handleSave(ImportADUserForm adUserForm, HttpServletRequest request) throws Exception {
        String domain = adUserForm.getDomainName();
        ADUtil ad = ADUtil.getInstance();
        Long domainId = (domain == null) ? null : ad.getDomainID(domain);
        if (domainId == null) {
            throw new ServiceDeskException("No domain " + domain + " to import from");
        }
        request.setAttribute("importDomain", domain);
        request.setAttribute("importOUs", adUserForm.getSelectOUs());
        if (adUserForm.getSelectOUs() != null) {
            ad.updateDomainBasedADConfigTable("OU_BASED_IMPORT_ENABLED", "true", domainId);
            // Once for the domain's OUs (ADOrganizationalUnits), once more with the selected ones marked: the base of the user sync.
            ad.syncOUAndUpdateOUListToFWTables(domain, domainId);
            UpdateQuery mark = new UpdateQueryImpl("ADOrganizationalUnits");
            mark.setCriteria(new Criteria(Column.getColumn("ADOrganizationalUnits", "DOMAINID"), domainId, Criteria.EQUAL)
                    .and(new Criteria(Column.getColumn("ADOrganizationalUnits", "OUNAME"), adUserForm.getSelectOUs().split("\\s*,\\s*"), Criteria.IN)));
            mark.setUpdateColumn("ISUSERSIMPORTED", true);
            DataAccess.update(mark);
            ad.syncOUAndUpdateOUListToFWTables(domain, domainId);
        }
        String groups = request.getParameter("selectGroups");
        if (groups != null) {
            ad.updateDomainBasedADConfigTable("GROUP_BASED_IMPORT_ENABLED", "true", domainId);
            ad.groupSync(new JSONObject().put("groupObject", new JSONArray(groups.split("\\s*,\\s*"))).toString(), domain, domainId);
        }
    }
}

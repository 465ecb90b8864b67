/*
 * Builds the admin-settings home page data for the MSP edition by starting from the base class's
 * JSON, appending ids of extra settings that the caller's roles, license type and enabled modules
 * allow, then removing every id named in a hidden-feature list. The settings travel as a JSON
 * array under the "admin_settings" key; getAdminHomePageDetails fills it and removeFeaturesForMSP
 * filters it through getMSPHiddenFeatureList. One shared instance comes from getInstance.
 * switchUserGroupToTopicGroup separately deletes solution user-group mappings and the Solution
 * module's rows in AssociateToAllAccounts.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Subclasses the general admin-settings helper, overriding the home page builder, and supplies the
 * four-argument constructConfig plus the two protected filtering hooks used at the end of that
 * builder.
 */
public class MSPAdminSettingsUtil extends AdminSettingsUtil
{
    /**
     * Holds the single instance; it stays null until the first getInstance call creates it.
     */
    private static MSPAdminSettingsUtil util=null;
    /**
     * Used only to record, at FINE level, exceptions raised while checking module state in
     * getMSPHiddenFeatureList.
     */
    private static Logger logger = Logger.getLogger(MSPAdminSettingsUtil.class.getName());

    /**
     * Creates the instance on the first call and returns that same object on every later call, so
     * all callers share one MSPAdminSettingsUtil.
     */
    public static MSPAdminSettingsUtil getInstance()
    {
        if(util==null)
        {
            util = new MSPAdminSettingsUtil();
        }
        return util;
    }

    /**
     * Takes the base class's result, may append MSP entries to its "admin_settings" array
     * according to the caller's roles, and always finishes by filtering that array. The returned
     * object is a new one holding only "admin_settings", so any other keys the base class put in
     * its JSON are not carried into the result.
     */
    public JSONObject getAdminHomePageDetails(HttpServletRequest request) throws Exception {
        JSONObject adminSettingsJson = super.getAdminHomePageDetails(request);
        SDResourceBundle bnd = new SDResourceBundle(request);
        boolean isSDAdmin = ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin");
        boolean isSDAccountAdmin = request.isUserInRole("SDAccountAdmin");
        boolean isITHelpDesk=(MDHSettings.getInstance().isITHelpdesk())?true:false;
        boolean isMDH=MDHSettings.getInstance().isMDHSetup();
        boolean isMSP=MDHSettings.getInstance().isOrganizationAdmin();
        // Counts as a multi-desk setup when MDH is configured or when more than one portal is
        // accessible; for example, an instance without MDH but with two accessible portals still
        // gets true here.
        boolean is_mdh_setup=(MDHSettings.getInstance().isMDHSetup() || MDHSettings.getInstance().getAccessiblePortals().size()>1)?true:false;

        boolean isSDSiteAdmin = request.isUserInRole("SDSiteAdmin");
        boolean isHelpdeskConfig = request.isUserInRole("HelpdeskConfig");
        boolean isCSIConfig = request.isUserInRole("CSIConfig");
        boolean isStatusConfig = request.isUserInRole("StatusConfig");
        boolean isLevelConfig =  request.isUserInRole("LevelConfig");
        boolean isModeConfig =request.isUserInRole("ModeConfig");
        boolean isImpactConfig =  request.isUserInRole("ImpactConfig");
        boolean isUrgencyConfig =   request.isUserInRole("UrgencyConfig");
        boolean isPriorityConfig =   request.isUserInRole("PriorityConfig");
        boolean isPriorityMatrixConfig=request.isUserInRole("PriorityMatrixConfig");
        boolean isCommonRequestConfig = request.isUserInRole("CommonRequestConfig");
        boolean isWorkLogConfig = request.isUserInRole("WorkLogConfig");
        boolean isIncidentRequestConfig = request.isUserInRole("IncidentRequestConfig");
        boolean isTaskConfig = request.isUserInRole("TaskConfig");
        boolean isIncidentBusinessRuleConfig = request.isUserInRole("IncidentBusinessRuleConfig");
        boolean isServiceLevelAgreementConfig = request.isUserInRole("ServiceLevelAgreementConfig");
        boolean isPreventiveMaintenanceTaskConfig = request.isUserInRole("PreventiveMaintenanceTaskConfig");
        boolean isTechnicianAutoAssignConfig = request.isUserInRole("TechnicianAutoAssignConfig");
        boolean isArchiveConfig = request.isUserInRole("DataArchiveConfig");
        boolean isSRConfig = request.isUserInRole("ServiceRequestConfig");
        boolean isRLCConfig = request.isUserInRole("RLCConfig");
        boolean isAsset = ServiceDeskUtil.getInstance().isAssetBuild();
        boolean isConfigureSpace = request.isUserInRole("ConfigureSpace");
        boolean trialLicense = ServiceDeskUtil.getInstance().isTrialLicense();

        // MSP entries are added only for a full admin, a site admin who has at least one site for
        // the header, a helpdesk configurer, or a space configurer; anyone else receives the base
        // list, filtered.
        if((isSDAdmin) || (isSDSiteAdmin && !ServiceDeskUtil.getInstance().getSites((Long)null,"ForHeader").isEmpty()) || isHelpdeskConfig || isConfigureSpace){


            List adminSettingsList = ServiceDeskUtil.getInstance().getSiteAdminPermittedSettings();

            // The array is changed in place, so each put below grows the same list that the base
            // class returned.
            JSONArray configList = (JSONArray) adminSettingsJson.get("admin_settings");
            if(isSDAdmin){
                // Site, department, scheduled request, operating hours, holiday, rule, SLA and
                // requester entries are added only when the license is not an SCP license.
                if(!ServiceDeskUtil.getInstance().isSCPLicense()){
                    configList.put(constructConfig(bnd.getString("sdp.msp.admin.leftpanel.helpdesk.site"), "/SetUpWizard.do?forwardTo=mspsite", "mspsites"));
                    configList.put(constructConfig(bnd.getString("sdp.msp.admin.leftpanel.helpdesk.department"), "/SetUpWizard.do?forwardTo=mspdepartment", "mspdepartment"));
                    configList.put(constructConfig(bnd.getString("sdp.msp.admin.leftpanel.helpdesk.srequest"), "/SetUpWizard.do?forwardTo=mspscheduleReq", "mspscheduleReq"));
                    configList.put(constructConfig(bnd.getString("sdp.msp.admin.leftpanel.helpdesk.operatinghours"), "/SetUpWizard.do?forwardTo=mspophours", "mspophours"));
                    configList.put(constructConfig(bnd.getString("sdp.msp.admin.leftpanel.helpdesk.holidays"), "/SetUpWizard.do?forwardTo=mspholidays", "mspholidays"));
                    configList.put(constructConfig(bnd.getString("sdp.msp.admin.leftpanel.helpdesk.rule"), "/SetUpWizard.do?forwardTo=msprule", "msprule"));
                    configList.put(constructConfig(bnd.getString("sdp.msp.admin.leftpanel.helpdesk.sla"), "/SetUpWizard.do?forwardTo=mspsla", "mspsla"));
                    configList.put(constructConfig(bnd.getString("sdp.msp.admin.leftpanel.users.requester"), "/SetUpWizard.do?forwardTo=msprequester", "msprequester"));
                    configList.put(constructConfig(bnd.getString("sdp.admin.leftpanel.worklog.additionalcostitems"), "/app#/admin/modules/worklogadditionalcostitems", "worklogadditionalcostitems"));
                }

                if(ServiceDeskUtil.IS_TIMESHEET_ENABLED){
                    configList.put(constructConfig(bnd.getString("sdp.admin.timesheet.settings"), "/SetUpWizard.do?forwardTo=TimesheetConfig", "timesheet"));
                }

//MSP SCP
                if(ServiceDeskUtil.getInstance().isSCPLicense() && FeatureConfigurator.IS_ACCOUNT_PORTAL_ADDITIONAL_ENABLED) {
                    configList.put(constructConfig(bnd.getString("sdp.admin.leftpanel.account.fields"),"/SetUpWizard.do?forwardTo=accountUDF","account"));
                }else if(FeatureConfigurator.IS_ACCOUNT_CI_ADDITIONAL_ENABLED) {
                    configList.put(constructConfig(bnd.getString("sdp.admin.leftpanel.account.fields"),"/SetUpWizard.do?forwardTo=accountCIAddFields","admin_acntCIfieldicon"));
                }
                // The bill rule, service plan and top-up plan entries depend on the
                // BillingContract module; the account contract entry additionally needs a non-SCP
                // license.
                if(ServiceDeskUtil.getInstance().isModuleEnabled("BillingContract")){
                    configList.put(constructConfig(bnd.getString("sdp.msp.admin.leftpanel.billing.billrule"), "/SetUpWizard.do?forwardTo=billRule", "billRule"));
                    configList.put(constructConfig(bnd.getString("sdp.msp.admin.leftpanel.billing.serviceplan"), "/SetUpWizard.do?forwardTo=servicePlan", "serviceplan"));
                    configList.put(constructConfig(bnd.getString("msp.admin.topup.plan"), "/SetUpWizard.do?forwardTo=topUpPlan", "topUpPlan"));
                    if(!ServiceDeskUtil.getInstance().isSCPLicense()){
                        configList.put(constructConfig(bnd.getString("sdp.msp.admin.leftpanel.billing.contract"), "/SetUpWizard.do?forwardTo=accountContract", "accountContract"));
                    }
                }
                configList.put(constructConfig(bnd.getString("sdp.msp.jobsheet.admin.link"), "/SetUpWizard.do?forwardTo=jobSheet", "jobSheet"));
                configList.put(constructConfig(bnd.getString("sdp.admin.leftpanel.worklog.additionalcostitems"), "/app#/admin/modules/worklogadditionalcostitems", "worklogadditionalcostitems"));

                if(ServiceDeskUtil.IS_MAPS_ENABLED && ServiceDeskUtil.getInstance().isModuleEnabled("MapsModule")){
                    configList.put(constructConfig(bnd.getString("sdp.header.maps.integration"), "/SetUpWizard.do?forwardTo=maps", "maps"));
                }

                // The condition reduces to "not a multi-desk setup, or an IT helpdesk": a
                // single-desk instance always gets the integrations entry, and a multi-desk one
                // gets it only when isITHelpdesk is true.
                if((!is_mdh_setup) || ((is_mdh_setup && isITHelpDesk))){
                    configList.put(constructConfig("sdp.msp.admin.integrations.other","/SetUpWizard.do?forwardTo=integrationsHomePage","integrationsHomePage"));
                // Zoom checks the MDH flag alone, not the portal count, so an instance with
                // several portals but no MDH setup can still show it.
                if (!MDHSettings.getInstance().isMDHSetup() && FeatureConfigurator.IS_ZOOM_INTEGRATION_ENABLED) {
                    configList.put(constructConfig(bnd.getString("sdp.msp.admin.leftpanel.zoom.integration"),"/SetUpWizard.do?forwardTo=Zoom","zoomsetup"));
                }
                    if(FeatureConfigurator.IS_ZOHO_ASSIST_VISIBLE_IN_UI && ServiceDeskUtil.getInstance().isZohoAssistEnabled()) {
                        // On a trial license the four-argument overload is called with "true" as
                        // the add-on; that overload in this class ignores the add-on, so the
                        // appended value is the id "ZohoAssist" in both branches.
                        if (trialLicense) {
                            configList.put(constructConfig(bnd.getString("sdp.msp.admin.leftpanel.assetmgmt.remote"), "/SetUpWizard.do?forwardTo=ZohoAssist", "ZohoAssist", "true"));
                        } else {
                            configList.put(constructConfig(bnd.getString("sdp.msp.admin.leftpanel.assetmgmt.remote"), "/SetUpWizard.do?forwardTo=ZohoAssist", "ZohoAssist"));
                        }
                    }
                }

                String licenseType =ServiceDeskUtil.getInstance().getLicenseType();
                // The comparisons are case-insensitive and run on the constants, so a null license
                // type simply matches none of the three and no mobile device entry is added.
                if("Enterprise".equalsIgnoreCase(licenseType) || "MSPEnterprise".equalsIgnoreCase(licenseType) || "Professional".equalsIgnoreCase(licenseType)){
                    configList.put(constructConfig(bnd.getString("meintegration.mdmp.title"), "/app#/admin/mobiledevicemanagerplus", "mobiledevicemanagerplus"));
                }
            }

            if((isSDAdmin)||(isHelpdeskConfig)){
                configList.put(constructConfig(bnd.getString("msp.request.accounttab"), "/SetUpWizard.do?forwardTo=configureReqAccTab", "configureReqAccTab"));
            }

            // Scan and credential entries need both the Assets module and the account-admin role,
            // and like every block here they are reached only when the gate above was passed.
            if(ServiceDeskUtil.getInstance().isModuleEnabled("Assets") && isSDAccountAdmin){
                configList.put(constructConfig(bnd.getString("sdp.admin.credentialslibrary.title"), "/SetUpWizard.do?forwardTo=credentials", "credentialslibrary"));
                configList.put(constructConfig(bnd.getString("sdp.admin.leftpanel.assetmgmt.windowsscan"), "/SetUpWizard.do?forwardTo=domain", "windowsdomainscan"));
                configList.put(constructConfig(bnd.getString("sdp.admin.leftpanel.assetmgmt.networkscan"), "/SetUpWizard.do?forwardTo=network", "networkscan"));
                configList.put(constructConfig(bnd.getString("sdp.common.admin.DistributedAssetScan"), "/SetUpWizard.do?forwardTo=ExportImport", "distributedassetscan"));
            }
            if(isSDAccountAdmin){
                configList.put(constructConfig(bnd.getString("sdp.admin.leftpanel.users.activedirectory"), "/SetUpWizard.do?forwardTo=activeDirectory", "activedirectory"));
                configList.put(constructConfig(bnd.getString("sdp.admin.leftpanel.users.LDAP"), "/SetUpWizard.do?forwardTo=LDAP", "ldap"));
                configList.put(constructConfig(bnd.getString("sdp.admin.group.user"), "/app#/admin/modules/usergroups", "usergroups"));
            }
            // Stores the same array object again under its key; the entries were already appended
            // in place.
            adminSettingsJson.put("admin_settings", configList);
        }

        // Runs for every caller, including those who failed the gate, so hidden features are
        // removed from the base list too.
        JSONObject mspadminSettingsJson = removeFeaturesForMSP(adminSettingsJson);
        return  mspadminSettingsJson;
    }

    /**
     * Passes no criteria when deleting from SolutionUGMapping, while the AssociateToAllAccounts
     * delete is limited to rows whose MODULEID equals the MSP module id of Solution; the two
     * deletes are separate calls made in that order.
     */
    public void switchUserGroupToTopicGroup() throws Exception {
        DataAccess.delete("SolutionUGMapping", (Criteria) null);
        DataAccess.delete("AssociateToAllAccounts", new Criteria(Column.getColumn("AssociateToAllAccounts", "MODULEID"), MSPDeskUtil.getInstance().getMSPModuleId("Solution"), Criteria.EQUAL));
    }

    /**
     * Ignores the name, URL and add-on and returns only the id, which is why the settings array
     * ends up holding plain id strings that the filter can compare against hidden ids.
     */
    protected String constructConfig(String configName, String configUrl, String id, String addOn) throws Exception {
        return id;
    }

    /**
     * Copies the "admin_settings" entries into a fresh array in their original order, keeping only
     * those whose id is absent from the hidden list, and wraps it in a new JSON object.
     */
    protected JSONObject removeFeaturesForMSP(JSONObject adminSettingsJson) throws Exception {

        JSONObject mspadminSettingsJson = new JSONObject();
        JSONArray msp_configlist = new JSONArray();

        JSONArray configList = (JSONArray) adminSettingsJson.get("admin_settings");
        List<String> hidden_features = new ArrayList<String>();

        hidden_features = getMSPHiddenFeatureList();


        int size = configList.length();

        for (int i = 0; i < size; i++) {
            // Each entry is cast to String, so every element in the list must be a string id;
            // duplicated ids that are not hidden are kept as duplicates.
            String feature_var = (String) configList.get(i);
            // For example, entries ["chats","jira","maps"] with hidden ids ["chats","jira"] leave
            // ["maps"].
            if (!hidden_features.contains(feature_var))
                msp_configlist.put(feature_var);
        }

        mspadminSettingsJson.put("admin_settings", msp_configlist);

        return mspadminSettingsJson;
    }

    /**
     * Collects ids to remove from the settings list: module-dependent ids inside a guarded block,
     * then ids controlled by feature flags, plus a few ids that are added on every call.
     */
    protected List<String> getMSPHiddenFeatureList() throws Exception {
        List<String> hidden_features = new ArrayList<String>();

        // If any module check throws, the exception is logged and the ids already added stay, but
        // the remaining module checks are skipped; the feature-flag checks after this block still
        // run.
        try {


            if (!ServiceDeskUtil.getInstance().isModuleEnabled("AutomationBundle")) {
                hidden_features.add("taskcustomtriggers");
                hidden_features.add("tcf");
                hidden_features.add("requestcustommenu");
                hidden_features.add("customtriggers");
                hidden_features.add("rlc");
                hidden_features.add("custom-schedules");
                hidden_features.add("webhooks");
                hidden_features.add("rcf");

                hidden_features.add("csf");
                hidden_features.add("cbf");

                hidden_features.add("gff");
                hidden_features.add("request_timer");

                hidden_features.add("notecustomtriggers");
                hidden_features.add("notificationcustomtriggers");
                hidden_features.add("approvallevelcustomtriggers");
                hidden_features.add("approvalcustomtriggers");


                hidden_features.add("ntcf");
                hidden_features.add("ncf");
                hidden_features.add("alcf");
                hidden_features.add("acf");
            }

            if (!ServiceDeskUtil.getInstance().isModuleEnabled("Chat")) {
                hidden_features.add("chats");
            }

            if (!ServiceDeskUtil.getInstance().isModuleEnabled("TechnicianAutoAssign")) {
                hidden_features.add("technicianautoassign");
            }

            if (!ServiceDeskUtil.getInstance().isModuleEnabled("Survey")) {
                hidden_features.add("surveysettings");
                hidden_features.add("surveyglobalrules");
                hidden_features.add("surveyreports");
                hidden_features.add("usersurveyrelated");
                hidden_features.add("emailsettings");
            }

            if (!ServiceDeskUtil.getInstance().isPageScriptEnabled()) {
                hidden_features.add("pagescripts");
            }

            if(!ServiceDeskUtil.getInstance().isGlobalFAFREnabled()){
                hidden_features.add("fafr-incident-templates");
            }

            // Unlike the checks above, the release webhook id is hidden when the release module is
            // enabled.
            if (ServiceDeskUtil.getInstance().isModuleEnabled(ServiceDeskUtil.RELEASE_MODULE)) {
                hidden_features.add("release_webhook");
            }
        }catch(Exception ex){
            logger.log(Level.FINE, ex.getMessage());
        }

        // These checks read static feature flags and cannot throw from module lookups, which is
        // why they sit outside the guarded block.
        if(!FeatureConfigurator.IS_JIRA_VISIBLE_IN_UI){
            hidden_features.add("jira");
        }
        if(!FeatureConfigurator.IS_MICROSOFTTEAMS_VISIBLE_IN_UI){
            hidden_features.add("microsoftteams");
        }
        if(!FeatureConfigurator.IS_KEYMANAGERPLUS_VISIBLE_IN_UI){
            hidden_features.add("keymanagerplus");
        }
        if(!FeatureConfigurator.IS_OUTLOOKOFFICE_VISIBLE_IN_UI){
            hidden_features.add("outlookoffice");
        }
        if (!FeatureConfigurator.IS_MSCALENDAR_VISIBLE_IN_UI) {
            hidden_features.add("mscalendar");
        }
        if (!FeatureConfigurator.IS_ADSSP_INTEGRATION_ENABLED) {
            hidden_features.add("adselfserviceplus");
        }
        if (!FeatureConfigurator.IS_OFFICE_365_ENABLED) {
            hidden_features.add("office365");
        }
        if (!FeatureConfigurator.IS_SOFTWARE_METERING_ENABLED) {
            hidden_features.add("softwaremetering");
        }
        // Added unconditionally, so this id never appears in the returned settings.
        hidden_features.add("solarwindssettings");

        // When the G3 webhook flag is off, the problem, change, task and project webhook ids are
        // all hidden together.
        if (!FeatureConfigurator.IS_MSP_G3_WEBHOOK_ENABLED) {

            hidden_features.add("problem_webhook");
            hidden_features.add("change_webhook");
            hidden_features.add("task_webhook");
            hidden_features.add("project_webhook");
        }
        if (!FeatureConfigurator.IS_GLOBAL_VARIABLE_ENABLED) {
            hidden_features.add("globalvariables");
        }
        if (!FeatureConfigurator.IS_GLOBAL_VARIABLE_ENABLED) {
            hidden_features.add("globalvariables");
        }
        // Also added on every call, so the windows agent configuration entry is removed regardless
        // of license or modules.
        hidden_features.add("windowsagentconfiguration");

        return hidden_features;
    }
}

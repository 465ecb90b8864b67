/*
 * Holds the product's on/off feature switches as public static booleans. Every switch is declared
 * false, then the static block assigns values for the running edition, chosen by
 * ServiceDeskUtil.isMSPOrSCP() and, inside that branch, by ServiceDeskUtil.isMSPLicense(), which
 * gives three possible sets of values. getInstance() lazily creates one shared instance, and its
 * getFeaturesStatus() copies a subset of the switches into a JSONObject for callers. Because the
 * fields are public and not final, other code can reassign them after class loading, and the JSON
 * always carries whatever values the fields hold at the moment it is built.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * The class declares no constructor, so the default public one exists; an instance holds no state
 * of its own because every switch is static, so any instance reads the same values.
 */
public class FeatureConfigurator {
	
	private static final Logger LOGGER = Logger.getLogger(FeatureConfigurator.class.getName());
	
	/**
	 * Shared instance handed out by getInstance(); it stays null until the first call and is then
	 * reused.
	 */
	private static FeatureConfigurator featureConfigurator = null;
	
	/**
	 * Every switch starts false here. Class initialization runs these initializers and then the
	 * static block in textual order, so code that reads a switch after the class is initialized
	 * sees the edition-specific value assigned below rather than this default, unless something
	 * has reassigned the public field.
	 */
	public static boolean IS_FEATURE1_ENABLED = false;
	public static boolean IS_FEATURE2_ENABLED = false;
	public static boolean IS_REQUEST_PROPS_IN_TASK_ENABLED = false;
	public static boolean IS_BACKUP_APPROVER_ENABLED = false;
	public static boolean IS_SSO_ENABLED = false;
	public static boolean IS_OP_TO_OD_MIGRATION_ENABLED = false;
	public static boolean IS_WINDOWS_DOMAIN_SCAN_PRESENT_IN_GLOBAL_SETTINGS = false;
	public static boolean IS_MOBILE_PUSH_NOTIFICATION_ENABLED = false;
	public static boolean IS_REDIS_CACHE_ENABLED = false;
	public static boolean IS_MICROSOFTTEAMS_VISIBLE_IN_UI = false;
	public static boolean IS_OUTLOOKOFFICE_VISIBLE_IN_UI = false;
	public static boolean IS_SITE_GROUP_BROADCAST_ENABLED = false;
	public static boolean IS_SEARCH_ACROSS_ENABLED = false;
	public static boolean IS_LDAP_DOMAINBOX_ENABLED = false;
	public static boolean IS_OFFICE_365_ENABLED = false;
	public static boolean IS_SOFTWARE_METERING_ENABLED = false;
	public static boolean IS_ZOHO_ASSIST_VISIBLE_IN_UI = false;
	public static boolean IS_MSCALENDAR_VISIBLE_IN_UI = false;
	public static boolean IS_KEYMANAGERPLUS_VISIBLE_IN_UI = false;
	public static boolean IS_ZOOM_VISIBLE_IN_UI = false;
	public static boolean IS_PORTAL_USAGE_VIDEO_LINK_VISIBLE = false;
	public static boolean IS_MY_ASSETS_WIDGET_ENABLED = false;
	public static boolean IS_SCANNED_XML_ENABLED = false;
    public static boolean IS_SOFTWARE_RECONCILE_ENABLED = false;
	public static boolean IS_ADSSP_INTEGRATION_ENABLED = false;
	public static boolean IS_PRODUCT_IMAGES_ENABLED = false;
	public static boolean IS_SOFTWARE_IMAGES_ENABLED = false;
	public static boolean IS_JIRA_VISIBLE_IN_UI = false;
	public static boolean IS_ZOOM_INTEGRATION_ENABLED = false;
	public static boolean IS_SAML_ADDITIONAL_CLAIM_ENABLED = false;
	public static boolean IS_OTP_LOGIN_ENABLED = false;
	public static boolean IS_ASSET_REPLENISHMENT_ENABLED = false;
	public static boolean IS_SELF_MONITORING_SERVICE_ENABLED = false;
	public static boolean IS_CTI_KBSHORTCUT_ENABLED = false;
	public static boolean IS_TAA_ONLINE_TECHS_ENABLED = false;
	public static boolean IS_APIKEY_GEN_OPTION_ENABLED = false;
	public static boolean IS_USER_GROUPS_ENABLED_IN_CHAT = false;
	public static boolean IS_CUSTOM_MOBILE_APP_ENABLED = false;
    public static boolean IS_INCLUDE_CRITERIA_ENABLED_IN_CHAT = false;
	public static boolean IS_CRIT_COST_FIELDS_IN_CT_ENABLED = false;
	public static boolean IS_ACCOUNT_GLOBAL_ATTACHMENTS_ENABLED = false;
	public static boolean IS_ACCOUNT_ARCHIVE_ENABLED = false;
	public static boolean IS_ACCOUNT_INACTIVE_ENABLED = false;
	public static boolean IS_ACCOUNT_ACTIVATION_ENABLED = false;
	public static boolean IS_ACCOUNT_BULK_EDIT_ENABLED = false;
	public static boolean IS_ACCOUNT_ROLE_ENABLED = false;
	public static boolean IS_ACCOUNT_PORTAL_ADDITIONAL_ENABLED = false;
	public static boolean IS_ACCOUNT_CI_ADDITIONAL_ENABLED = false;
	public static boolean IS_ACCOUNT_GROUP_ENABLED = false;
	public static boolean IS_TOPICGROUPS_ENABLED = false;

	/**
	 * The static block never assigns IS_OLA_REPORTS_ENABLED, IS_TIMEELAPSED_REPORTS_ENABLED or
	 * IS_TASK_WORKLOG_REPORT_ENHANCEMENT_ENABLED, so on every edition they keep the false given
	 * here.
	 */
	public static boolean IS_REQUESTERS_ADVISORY_ENABLED = false;
	public static boolean IS_SGT_BASED_REPORTS_ENABLED = false;
	public static boolean IS_OLA_REPORTS_ENABLED = false;
	public static boolean IS_TIMEELAPSED_REPORTS_ENABLED = false;
	public static boolean IS_TASK_WORKLOG_REPORT_ENHANCEMENT_ENABLED = false;
	public static boolean IS_CHANGE_TEMPLATE_V3_API_ADD_UPDATE_ENABLED = false;
	/**
	 * Set per edition: true for the MSP license and for the non-MSP/SCP edition, false for the
	 * service-provider license, and exposed in JSON as show_requester_pending_request_count.
	 */
	public static boolean SHOW_REQUESTER_PENDING_REQUEST_COUNT = false;
	
	//disabled by default
	public static boolean IS_SERVLETAPI_ENABLED = false;
	public static boolean IS_SALESREP_ENABLED = false;
	public static boolean IS_SALES_REP_GLOBAL = false;
	public static boolean IS_RECOMMENDED_TEMPLATE_ENABLED = false;
	public static boolean IS_SERVICECATALOG_GUIDEDTOUR_ENABLED = false;
	public static boolean IS_SMS_NOTIFICATION_CUSTOM_TRIGGER_ENABLED = false;
	public static boolean IS_AUTO_ASSIGN_ACCOUNT_ENABLED = false;
	public static boolean IS_WORKLOG_COUNT_ENABLED = false;
	public static boolean IS_UNAPPROVED_REQUESTER_ENABLED = false;
	public static boolean IS_REQ_ADD_FIELDS_IN_SLA__ENABLED = false;
	public static boolean IS_CHAT_PUSH_NOTIFICATION_ENABLED = false;
	public static boolean IS_SOLUTION_NON_LOGIN_BANNER_ENABLED = false;
	public static boolean IS_ORG_ROLE_ENABLED_IN_REGION = false;

	public static boolean IS_GLOBAL_VARIABLE_ENABLED = false;
	/**
	 * The static block never assigns this switch, so it remains false on all three editions.
	 */
	public static boolean IS_MSP_G3_WEBHOOK_ENABLED = false;
	public static boolean IS_FLOWAGENT_ENABLED = false;
	public static boolean IS_WORKLOG_TYPE_MANDATORY_ENABLED = false;
	public static boolean IS_ORGUSER_FEATURE_ENABLED = false;
	public static boolean IS_MOBILE_SECURITY_FEATURE_ENABLED = false;
	public static boolean IS_SLA_BELL_AND_MOBILE_NOTIFICATION_FEATURE_ENABLED = false;
	public static boolean IS_FAFR_API_FOR_MOBILE_ENABLED = false;
	public static boolean NOTIFY_CSV_USER_IMPORT_FAILURE = false;
    public static boolean IS_REPORT_CONFIG_ADMIN_ROLE_ENABLED = false;
	public static boolean ENABLE_REQUEST_UDF_REFER_ENTITIES = false;
	public static boolean ENABLE_WORKLOG_UDF_REFER_ENTITIES = false;
	public static boolean IS_ORGANIZE_INSTANCES_ENABLED = false;
	public static boolean IS_WHATSAPP_INTEG_ENABLED = false;
    public static boolean IS_WORKLOG_TEMPLATES_ENABLED = false;
	public static boolean IS_AZURE_AD_USER_SYNC_ENABLED = false;
	public static boolean IS_ZIA_PARSER_ENABLED = false;
	public static boolean IS_LANDING_PAGE_ENABLED = false;
	public static boolean SHOW_CI_FIELDS_BULK_EDIT_IN_PROBLEM_TEMPLATE = false;
	public static boolean IS_APM_INTEGRATION_ENABLED = false;
	public static boolean IS_OPM_INTEGRATION_OVER_NEW_FW = false;
	public static boolean IS_SHARE_ASSETS_TO_ACCOUNTS_ENABLED = false;
	public static boolean IS_OAUTH_SSO_ENABLED = false;
	public static boolean IS_ZOHO_TELEPHONY_ENABLED = false;
	/**
	 * Neither IS_CANCEL_REQUEST_ENABLED nor IS_CHECKLIST_ENABLED is assigned in the static block,
	 * so both stay false whichever edition is running.
	 */
	public static boolean IS_CANCEL_REQUEST_ENABLED = false;
	public static boolean IS_CHECKLIST_ENABLED = false;
	
	
	static {
		//setting default value
		if (ServiceDeskUtil.isMSPOrSCP()) {

			// Values shared by both MSP/SCP licenses. Several lines write false again, repeating
			// the declared default; they keep each switch's value for this edition visible in one
			// place, and removing one changes nothing at runtime.
			IS_FEATURE2_ENABLED = false;
			IS_REQUEST_PROPS_IN_TASK_ENABLED = true;
			IS_SITE_GROUP_BROADCAST_ENABLED = false;
			IS_OP_TO_OD_MIGRATION_ENABLED = true;
			IS_TAA_ONLINE_TECHS_ENABLED = true;
			IS_APIKEY_GEN_OPTION_ENABLED = true;
			IS_USER_GROUPS_ENABLED_IN_CHAT = false;
			IS_INCLUDE_CRITERIA_ENABLED_IN_CHAT = false;
			IS_SERVLETAPI_ENABLED = false;
			// Zoho Assist and Zoom UI visibility are true only on this MSP/SCP path; the
			// non-MSP/SCP branch sets both false.
			IS_ZOHO_ASSIST_VISIBLE_IN_UI = true;
			IS_ZOOM_VISIBLE_IN_UI = true;
			IS_CRIT_COST_FIELDS_IN_CT_ENABLED = true;
			IS_SALES_REP_GLOBAL = true;
			IS_SMS_NOTIFICATION_CUSTOM_TRIGGER_ENABLED = false;
			IS_MSCALENDAR_VISIBLE_IN_UI = true;
			IS_OUTLOOKOFFICE_VISIBLE_IN_UI = true;
			IS_MICROSOFTTEAMS_VISIBLE_IN_UI = true;
			IS_RECOMMENDED_TEMPLATE_ENABLED = false;
            IS_REDIS_CACHE_ENABLED = false;
			IS_PRODUCT_IMAGES_ENABLED = false;
			IS_SOFTWARE_IMAGES_ENABLED = false;
			IS_SERVICECATALOG_GUIDEDTOUR_ENABLED = false;
			IS_TOPICGROUPS_ENABLED = false;
			IS_REQUESTERS_ADVISORY_ENABLED = false;
			// True here and false on the other edition. The matching key is_worklog_count_enabled
			// is put into the status JSON only when isMSPOrSCP() is true, so the false value is
			// never sent to JSON callers.
			IS_WORKLOG_COUNT_ENABLED = true;
			IS_SSO_ENABLED = false;
			IS_CHANGE_TEMPLATE_V3_API_ADD_UPDATE_ENABLED = false;
			IS_SELF_MONITORING_SERVICE_ENABLED = false;
			IS_SGT_BASED_REPORTS_ENABLED = false;
			IS_UNAPPROVED_REQUESTER_ENABLED = true;
			IS_CHAT_PUSH_NOTIFICATION_ENABLED = false;
            IS_SOLUTION_NON_LOGIN_BANNER_ENABLED = false;
			IS_ORG_ROLE_ENABLED_IN_REGION = false;
			IS_GLOBAL_VARIABLE_ENABLED = false;
			IS_SOFTWARE_METERING_ENABLED = false;
			IS_WORKLOG_TYPE_MANDATORY_ENABLED = true;
            IS_SEARCH_ACROSS_ENABLED = false;
			IS_CTI_KBSHORTCUT_ENABLED = true;
			IS_ORGUSER_FEATURE_ENABLED = false;
			IS_MOBILE_SECURITY_FEATURE_ENABLED = false;
			// True only on MSP/SCP editions; the non-MSP/SCP branch sets it false.
			IS_SLA_BELL_AND_MOBILE_NOTIFICATION_FEATURE_ENABLED = true;
			NOTIFY_CSV_USER_IMPORT_FAILURE = true;
			IS_REPORT_CONFIG_ADMIN_ROLE_ENABLED = false;
			ENABLE_REQUEST_UDF_REFER_ENTITIES = false;
			ENABLE_WORKLOG_UDF_REFER_ENTITIES = false;
			IS_ORGANIZE_INSTANCES_ENABLED = false;
			IS_WHATSAPP_INTEG_ENABLED = false;
            IS_WORKLOG_TEMPLATES_ENABLED = false;
			IS_ZIA_PARSER_ENABLED = false;
			IS_LANDING_PAGE_ENABLED = false;
			SHOW_CI_FIELDS_BULK_EDIT_IN_PROBLEM_TEMPLATE = false;
			IS_APM_INTEGRATION_ENABLED = false;
			IS_OPM_INTEGRATION_OVER_NEW_FW = false;
			IS_OAUTH_SSO_ENABLED = false;
			IS_ZOHO_TELEPHONY_ENABLED = false;
			// Splits MSP/SCP into the MSP license and the service-provider license. Both nested
			// branches assign the same switches, and many values are opposite, e.g.
			// IS_ACCOUNT_ARCHIVE_ENABLED is true for MSP and false for the service provider, while
			// IS_ACCOUNT_INACTIVE_ENABLED is the reverse. A switch added to one branch and not the
			// other keeps its false default on the other license.
			if (ServiceDeskUtil.isMSPLicense()) {
				// for MSP only
				IS_FEATURE1_ENABLED = false;
				IS_SOFTWARE_RECONCILE_ENABLED = true;
				IS_PORTAL_USAGE_VIDEO_LINK_VISIBLE = true;
				IS_ASSET_REPLENISHMENT_ENABLED = true;
				IS_WINDOWS_DOMAIN_SCAN_PRESENT_IN_GLOBAL_SETTINGS = false;
				IS_ACCOUNT_GLOBAL_ATTACHMENTS_ENABLED = false;
				IS_ACCOUNT_INACTIVE_ENABLED = false;
				// Only the MSP license sets archive on; the service-provider branch and the
				// non-MSP/SCP branch both set it false.
				IS_ACCOUNT_ARCHIVE_ENABLED = true;
				IS_ACCOUNT_ACTIVATION_ENABLED = false;
				IS_ACCOUNT_BULK_EDIT_ENABLED = false;
				IS_ACCOUNT_ROLE_ENABLED = false;
				IS_ACCOUNT_PORTAL_ADDITIONAL_ENABLED = false;
				IS_ACCOUNT_CI_ADDITIONAL_ENABLED = true;
				IS_OTP_LOGIN_ENABLED = false;
				IS_MOBILE_PUSH_NOTIFICATION_ENABLED = true;
				IS_SCANNED_XML_ENABLED = true;
				IS_SALESREP_ENABLED = false;
				SHOW_REQUESTER_PENDING_REQUEST_COUNT = true;
				IS_JIRA_VISIBLE_IN_UI = true;
				IS_ZOOM_INTEGRATION_ENABLED = false;
				IS_AUTO_ASSIGN_ACCOUNT_ENABLED = false;
				IS_REQ_ADD_FIELDS_IN_SLA__ENABLED = false;
				IS_MY_ASSETS_WIDGET_ENABLED = true;
				IS_CUSTOM_MOBILE_APP_ENABLED = true;
				IS_SAML_ADDITIONAL_CLAIM_ENABLED = true;
				IS_BACKUP_APPROVER_ENABLED = true;
				// Drives is_account_group_enabled in the status JSON: true only under the MSP
				// license, false for the service provider and for the non-MSP/SCP edition.
				IS_ACCOUNT_GROUP_ENABLED = true;
				IS_LDAP_DOMAINBOX_ENABLED = true;
				IS_ADSSP_INTEGRATION_ENABLED = true;
				IS_OFFICE_365_ENABLED = true;
				IS_FAFR_API_FOR_MOBILE_ENABLED = true;
				IS_KEYMANAGERPLUS_VISIBLE_IN_UI = true;
				IS_FLOWAGENT_ENABLED = true;
				IS_SHARE_ASSETS_TO_ACCOUNTS_ENABLED = false;
				IS_AZURE_AD_USER_SYNC_ENABLED = true;
			} else {
				// for Service Provider
				IS_FEATURE1_ENABLED = false;
				// The service-provider license gets account management options (inactive,
				// activation, bulk edit, role, portal extras) and OTP login, which the MSP license
				// and the non-MSP/SCP edition set false.
				IS_SOFTWARE_RECONCILE_ENABLED = false;
				IS_PORTAL_USAGE_VIDEO_LINK_VISIBLE = false;
				IS_ASSET_REPLENISHMENT_ENABLED = false;
				IS_WINDOWS_DOMAIN_SCAN_PRESENT_IN_GLOBAL_SETTINGS = true;
				IS_ACCOUNT_GLOBAL_ATTACHMENTS_ENABLED = true;
				IS_ACCOUNT_INACTIVE_ENABLED = true;
				IS_ACCOUNT_ARCHIVE_ENABLED = false;
				IS_ACCOUNT_ACTIVATION_ENABLED = true;
				IS_ACCOUNT_BULK_EDIT_ENABLED = true;
				IS_ACCOUNT_ROLE_ENABLED = true;
				IS_ACCOUNT_PORTAL_ADDITIONAL_ENABLED = true;
				IS_ACCOUNT_CI_ADDITIONAL_ENABLED = false;
				IS_OTP_LOGIN_ENABLED = true;
				IS_MOBILE_PUSH_NOTIFICATION_ENABLED = false;
				IS_SCANNED_XML_ENABLED = false;
				IS_SALESREP_ENABLED = true;
				SHOW_REQUESTER_PENDING_REQUEST_COUNT = false;
				IS_JIRA_VISIBLE_IN_UI = true;
				IS_ZOOM_INTEGRATION_ENABLED = true;
				IS_ADSSP_INTEGRATION_ENABLED = false;
				IS_KEYMANAGERPLUS_VISIBLE_IN_UI = false;
				IS_OFFICE_365_ENABLED = false;
				IS_AUTO_ASSIGN_ACCOUNT_ENABLED = true;
				IS_REQ_ADD_FIELDS_IN_SLA__ENABLED = true;
				IS_MY_ASSETS_WIDGET_ENABLED = false;
				IS_CUSTOM_MOBILE_APP_ENABLED = false;
				IS_SAML_ADDITIONAL_CLAIM_ENABLED = false;
				IS_BACKUP_APPROVER_ENABLED = false;
				IS_ACCOUNT_GROUP_ENABLED = false;
				IS_LDAP_DOMAINBOX_ENABLED = false;
				IS_FAFR_API_FOR_MOBILE_ENABLED = true;
				IS_FLOWAGENT_ENABLED = false;
				IS_SHARE_ASSETS_TO_ACCOUNTS_ENABLED = false;
				IS_AZURE_AD_USER_SYNC_ENABLED = false;
			}
		} else {			
			//SDPOD specific features
			IS_FEATURE1_ENABLED = true;
			// Non-MSP/SCP edition, with no further license split. It assigns most switches,
			// including the account-related ones that the MSP/SCP path sets only in its nested
			// branches, so every edition gets an explicit value for those.
			IS_FEATURE2_ENABLED = true;
			IS_REQUEST_PROPS_IN_TASK_ENABLED = true;
			IS_BACKUP_APPROVER_ENABLED = true;
			IS_SITE_GROUP_BROADCAST_ENABLED = true;
			IS_OFFICE_365_ENABLED = true;
			IS_SOFTWARE_METERING_ENABLED = true;
			IS_OP_TO_OD_MIGRATION_ENABLED = true;
			IS_TAA_ONLINE_TECHS_ENABLED = true;
			IS_APIKEY_GEN_OPTION_ENABLED = true;
			IS_USER_GROUPS_ENABLED_IN_CHAT = true;
			IS_CUSTOM_MOBILE_APP_ENABLED = true;
            IS_INCLUDE_CRITERIA_ENABLED_IN_CHAT = true;
			IS_SERVLETAPI_ENABLED = true;
			IS_ZOHO_ASSIST_VISIBLE_IN_UI = false;
			IS_ZOOM_VISIBLE_IN_UI = false;
			SHOW_REQUESTER_PENDING_REQUEST_COUNT = true;
			IS_CRIT_COST_FIELDS_IN_CT_ENABLED = true;
			IS_PORTAL_USAGE_VIDEO_LINK_VISIBLE = true;
			IS_WINDOWS_DOMAIN_SCAN_PRESENT_IN_GLOBAL_SETTINGS = false;
			IS_MY_ASSETS_WIDGET_ENABLED = true;
			IS_ACCOUNT_GLOBAL_ATTACHMENTS_ENABLED = false;
			IS_TOPICGROUPS_ENABLED = false;
			IS_REQUESTERS_ADVISORY_ENABLED = false;
			IS_ACCOUNT_INACTIVE_ENABLED = false;
			IS_ACCOUNT_ARCHIVE_ENABLED = false;
			IS_ACCOUNT_ACTIVATION_ENABLED = false;
			IS_ACCOUNT_BULK_EDIT_ENABLED = false;
			IS_ACCOUNT_ROLE_ENABLED = false;
			IS_ACCOUNT_PORTAL_ADDITIONAL_ENABLED = false;
			IS_ACCOUNT_CI_ADDITIONAL_ENABLED = false;
			IS_OTP_LOGIN_ENABLED = false;
			IS_SALESREP_ENABLED = false;
			IS_MOBILE_PUSH_NOTIFICATION_ENABLED = true;
			IS_SCANNED_XML_ENABLED = true;
			IS_SMS_NOTIFICATION_CUSTOM_TRIGGER_ENABLED = true;
			IS_SALES_REP_GLOBAL = false;
			IS_MSCALENDAR_VISIBLE_IN_UI = true;
			IS_KEYMANAGERPLUS_VISIBLE_IN_UI = true;
			IS_OUTLOOKOFFICE_VISIBLE_IN_UI = true;
			IS_MICROSOFTTEAMS_VISIBLE_IN_UI = true;
			IS_RECOMMENDED_TEMPLATE_ENABLED = true;
			IS_SOFTWARE_RECONCILE_ENABLED = true;
			// Redis cache, product and software images, and the service catalog tour are turned on
			// only here; the MSP/SCP path sets them false.
			IS_REDIS_CACHE_ENABLED = true;
			IS_ADSSP_INTEGRATION_ENABLED = true;
			IS_PRODUCT_IMAGES_ENABLED = true;
			IS_SOFTWARE_IMAGES_ENABLED = true;
			IS_JIRA_VISIBLE_IN_UI = true;
			IS_ZOOM_INTEGRATION_ENABLED = false;
			IS_SERVICECATALOG_GUIDEDTOUR_ENABLED = true;
			IS_AUTO_ASSIGN_ACCOUNT_ENABLED = false;
			IS_WORKLOG_COUNT_ENABLED = false;
			IS_SSO_ENABLED = true;
			IS_CHANGE_TEMPLATE_V3_API_ADD_UPDATE_ENABLED = true;
			IS_SELF_MONITORING_SERVICE_ENABLED = true;
			IS_SGT_BASED_REPORTS_ENABLED = true;
			IS_ASSET_REPLENISHMENT_ENABLED = true;
			IS_UNAPPROVED_REQUESTER_ENABLED = false;
			IS_REQ_ADD_FIELDS_IN_SLA__ENABLED = false;
			IS_CHAT_PUSH_NOTIFICATION_ENABLED = true;
            IS_SOLUTION_NON_LOGIN_BANNER_ENABLED = true;
            IS_SAML_ADDITIONAL_CLAIM_ENABLED = true;
			IS_ORG_ROLE_ENABLED_IN_REGION = true;
			IS_GLOBAL_VARIABLE_ENABLED = true;
			IS_FLOWAGENT_ENABLED = true;
			IS_WORKLOG_TYPE_MANDATORY_ENABLED = false;
            IS_SEARCH_ACROSS_ENABLED = true;
			IS_CTI_KBSHORTCUT_ENABLED = false;
			IS_ORGUSER_FEATURE_ENABLED = false;
			IS_MOBILE_SECURITY_FEATURE_ENABLED = true;
			IS_SLA_BELL_AND_MOBILE_NOTIFICATION_FEATURE_ENABLED = false;
			// Stays false on this edition, so is_account_group_enabled reports false here even
			// though the same switch is true under the MSP license.
			IS_ACCOUNT_GROUP_ENABLED = false;
			IS_FAFR_API_FOR_MOBILE_ENABLED = true;
			IS_LDAP_DOMAINBOX_ENABLED = false;
			NOTIFY_CSV_USER_IMPORT_FAILURE = false;
			IS_REPORT_CONFIG_ADMIN_ROLE_ENABLED = true;
			ENABLE_REQUEST_UDF_REFER_ENTITIES = true;
			ENABLE_WORKLOG_UDF_REFER_ENTITIES = true;
			IS_ORGANIZE_INSTANCES_ENABLED = true;
			IS_WHATSAPP_INTEG_ENABLED = true;
			IS_WORKLOG_TEMPLATES_ENABLED = true;
			IS_AZURE_AD_USER_SYNC_ENABLED = true;
			IS_ZIA_PARSER_ENABLED = true;
			IS_LANDING_PAGE_ENABLED = true;
			SHOW_CI_FIELDS_BULK_EDIT_IN_PROBLEM_TEMPLATE = true;
			IS_APM_INTEGRATION_ENABLED = true;
			IS_OPM_INTEGRATION_OVER_NEW_FW = true;
			IS_SHARE_ASSETS_TO_ACCOUNTS_ENABLED = false;
			IS_OAUTH_SSO_ENABLED = true;
			IS_ZOHO_TELEPHONY_ENABLED = true;
		}
	}
	
	/**
	 * Creates the instance on the first call and returns the same object on later calls. The body
	 * throws no checked exception, but the signature declares Exception, so callers still have to
	 * catch or declare it.
	 */
	public static FeatureConfigurator getInstance() throws Exception {
		if(featureConfigurator == null){
			featureConfigurator = new FeatureConfigurator();
		}
		return featureConfigurator;
	}
	
	/**
	 * Builds a fresh JSONObject on each call from the switches' current values; nothing is cached,
	 * so a reassigned field shows up in the next call. Only part of the switches is exported.
	 * Worked example on the non-MSP/SCP edition: is_landing_page_enabled is true,
	 * is_zoom_visible_in_ui is false, and the three MSP/SCP-only keys are absent.
	 */
	public JSONObject getFeaturesStatus() throws Exception{
		JSONObject statusJson = new JSONObject();
		// Key names do not follow one pattern: some repeat the field name in upper case, others
		// are renamed, e.g. req_props_in_task_enabled and backup_approver, so JSON readers must
		// use these exact strings.
		statusJson.put("req_props_in_task_enabled", IS_REQUEST_PROPS_IN_TASK_ENABLED);
		statusJson.put("IS_SITE_GROUP_BROADCAST_ENABLED", IS_SITE_GROUP_BROADCAST_ENABLED);
		statusJson.put("IS_OFFICE_365_ENABLED", IS_OFFICE_365_ENABLED);
		statusJson.put("IS_SOFTWARE_METERING_ENABLED", IS_SOFTWARE_METERING_ENABLED);
		statusJson.put("backup_approver", IS_BACKUP_APPROVER_ENABLED);
		statusJson.put("taa_online_techs", IS_TAA_ONLINE_TECHS_ENABLED);
		statusJson.put("apikey_gen_option", IS_APIKEY_GEN_OPTION_ENABLED);
		statusJson.put("user_groups_in_chat", IS_USER_GROUPS_ENABLED_IN_CHAT);
		statusJson.put("include_criteria_in_chat", IS_INCLUDE_CRITERIA_ENABLED_IN_CHAT);
		statusJson.put("show_requester_pending_request_count", SHOW_REQUESTER_PENDING_REQUEST_COUNT);
		statusJson.put("is_zoho_assist_visible_in_ui", IS_ZOHO_ASSIST_VISIBLE_IN_UI);
		statusJson.put("is_zoom_visible_in_ui", IS_ZOOM_VISIBLE_IN_UI);
		statusJson.put("is_portal_usage_video_link_visible", IS_PORTAL_USAGE_VIDEO_LINK_VISIBLE);
		statusJson.put("is_sms_notification_custom_trigger_enabled", IS_SMS_NOTIFICATION_CUSTOM_TRIGGER_ENABLED);
		statusJson.put("is_sc_tour_enabled", IS_SERVICECATALOG_GUIDEDTOUR_ENABLED);
		statusJson.put("is_unapproved_requester_enabled", IS_UNAPPROVED_REQUESTER_ENABLED);
		statusJson.put("IS_SAML_ADDITIONAL_CLAIM_ENABLED", IS_SAML_ADDITIONAL_CLAIM_ENABLED);
		statusJson.put("is_search_across_enabled", IS_SEARCH_ACROSS_ENABLED);
		statusJson.put("is_account_group_enabled", IS_ACCOUNT_GROUP_ENABLED);
		statusJson.put("IS_REQ_ADD_FIELDS_IN_SLA__ENABLED", IS_REQ_ADD_FIELDS_IN_SLA__ENABLED);
		statusJson.put("is_fafr_api_for_mobile_enabled", IS_FAFR_API_FOR_MOBILE_ENABLED);
		statusJson.put("is_org_role_enabled_in_region", IS_ORG_ROLE_ENABLED_IN_REGION);
		statusJson.put("IS_MOBILE_SECURITY_FEATURE_ENABLED", IS_MOBILE_SECURITY_FEATURE_ENABLED);
		statusJson.put("is_ldap_domainbox_enabled", IS_LDAP_DOMAINBOX_ENABLED);
		statusJson.put("show_ci_fields_bulk_edit_in_problem_template", SHOW_CI_FIELDS_BULK_EDIT_IN_PROBLEM_TEMPLATE);
		// Evaluated at call time, not from a stored flag. On other editions these keys are left
		// out entirely instead of being sent as false, so a reader sees a missing key there.
		if(ServiceDeskUtil.isMSPOrSCP()){
			statusJson.put("is_requesters_advisory_enabled", IS_REQUESTERS_ADVISORY_ENABLED);
			statusJson.put("is_worklog_count_enabled", IS_WORKLOG_COUNT_ENABLED);
			statusJson.put("is_cti_kbshortcut_enabled", IS_CTI_KBSHORTCUT_ENABLED);
		}
		// Added after the conditional block on every edition, so these keys are always present
		// whatever isMSPOrSCP() returns.
		statusJson.put("is_landing_page_enabled", IS_LANDING_PAGE_ENABLED);
		statusJson.put("is_opm_over_new_fw", IS_OPM_INTEGRATION_OVER_NEW_FW);
		statusJson.put("is_zoho_telephony_enabled", IS_ZOHO_TELEPHONY_ENABLED);
		return statusJson;
	}
}

/*
 * Collects, in a subclass of SDCacheUtil, a flat set of public static constants for account, site,
 * contract, plan, topic and attachment data. There are no methods and no instance state; callers
 * read the constants through the class name. Nearly every value is a String equal to its own field
 * name, with six exceptions: three strings whose text differs from the field name, two role names
 * wrapped in dollar signs, and one Long.
 */
package com.adventnet.mspdesk.cache.util;

import com.adventnet.servicedesk.util.SDCacheUtil;

/**
 * Public, not final and left with the default constructor, so it can be instantiated or extended;
 * a constant added here with the same name as one in SDCacheUtil hides the inherited field when
 * read through MSPCacheUtil, while code naming SDCacheUtil still sees the parent value.
 */
public class MSPCacheUtil extends SDCacheUtil{
	/**
	 * Each string value in the class differs from every other one; a new entry that reused an
	 * existing value could not be told apart from it by value alone.
	 */
	public static final String MSP_TECHS_FOR_SITE = "MSP_TECHS_FOR_SITE";
	public static final String ALL_ACCOUNTS_SYSTEM_LOWER_CASE = "ALL_ACCOUNTS_SYSTEM_LOWER_CASE";
	public static final String ALL_ACCOUNTS_SYSTEM = "ALL_ACCOUNTS_SYSTEM";	
	public static final String ALL_ACTIVE_ACCOUNTS_SYSTEM="ALL_ACTIVE_ACCOUNTS_SYSTEM";
	public static final String ALL_PORTAL_ACCOUNTS = "ALL_PORTAL_ACCOUNTS";
	public static final String ALL_SITEID_ACCOUNTSITE = "ALL_SITEID_ACCOUNTSITE";
	public static final String TECH_REFER_SITES = "TECH_REFER_SITES";
	public static final String ACCOUNT_SITE_MAP = "ACCOUNT_SITE_MAP";
	public static final String SITE_ACCOUNT_MAP = "SITE_ACCOUNT_MAP";
	public static final String ACCOUNT_DELETEDSITE_MAP = "ACCOUNT_DELETEDSITE_MAP";
	public static final String DELETEDSITE_ACCOUNT_MAP = "DELETEDSITE_ACCOUNT_MAP";
	public static final String ACCOUNT_INCLUDE_DELETEDSITE_MAP = "ACCOUNT_INCLUDE_DELETEDSITE_MAP";
	public static final String INCLUDE_DELETEDSITE_ACCOUNT_MAP = "INCLUDE_DELETEDSITE_ACCOUNT_MAP";
	public static final String SHOW_RECENT_ITEMS = "SHOW_RECENT_ITEMS";
	public static final String USERGROUPID_USERGROUPNAME = "USERGROUPID_USERGROUPNAME";
	public static final String UG_ACCOUNTNAME = "UG_ACCOUNTNAME";
	/**
	 * The value is SUPPORT_EMAIL, with an underscore the field name lacks, so a search for the
	 * literal text must use the value.
	 */
	public static final String SUPPORTEMAIL = "SUPPORT_EMAIL";
	/**
	 * The value drops the ID in the field name and adds underscores: ACCOUNT_FOR_SUPPORT_EMAIL.
	 */
	public static final String ACCOUNTID_FOR_SUPPORTEMAIL = "ACCOUNT_FOR_SUPPORT_EMAIL";
	public static final String ACCOUNT_LOGIN_URL = "ACCOUNT_LOGIN_URL";
	public static final String ACCOUNT_ATTACHMENTS = "ACCOUNT_ATTACHMENTS";
	public static final String ACCOUNTDETAILS_FOR_REQUEST = "ACCOUNTDETAILS_FOR_REQUEST";
	public static final String SERVICES_LIST_FOR_ACCOUNT = "SERVICES_LIST_FOR_ACCOUNT";
	public static final String SERVICE_PLANID = "SERVICE_PLANID";
	public static final String RECENT_SERVICE_PLANID = "RECENT_SERVICE_PLANID";
	public static final String SERVICE_PLAN = "SERVICE_PLAN";
	public static final String BILL_HISTORY ="BILL_HISTORY";
	public static final String BILL_MODULE_ID ="BILL_MODULE_ID";
	public static final String TECH_ACCOUNTS = "TECH_ACCOUNTS";
	public static final String TECH_ACCOUNTS_WITH_INACTIVE = "TECH_ACCOUNTS_WITH_INACTIVE";
	public static final String ACCOUNTTAB_CONFIGURED_FIELDS = "ACCOUNTTAB_CONFIGURED_FIELDS";
	public static final String ACCOUNTTAB_CONFIGURED_FIELDS_API = "ACCOUNTTAB_CONFIGURED_FIELDS_API";
	public static final String PROJECTROLES_REQ_ALL="PROJECTROLES_REQ_ALL";
	public static final String PROJECTROLES_REQ_ACTIVE="PROJECTROLES_REQ_ACTIVE";
	public static final String CUSTOM_THM_ACCOUNTS = "CUSTOM_THM_ACCOUNTS";
	public static final String NON_REFERENCE_ACCOUNTS = "NON_REFERENCE_ACCOUNTS";
	public static final String VIPICON_DO = "VIPICON_DO";
	public static final String SITE_GRP_MODEL_TS = "SITE_GRP_MODEL_TS";
	public static final String ACCOUNT_LOGINURL_MAP = "ACCOUNT_LOGINURL_MAP";
	public static final String LOGINURL_ACCOUNT_MAP = "LOGINURL_ACCOUNT_MAP";
	public static final String ACCOUNT_LOGINWEBURL_MAP = "ACCOUNT_LOGINWEBURL_MAP";
	public static final String LOGINWEBURL_ACCOUNT_MAP = "LOGINWEBURL_ACCOUNT_MAP";
	public static final String TOPICS_HIERARCHY = "TOPICS_HIERARCHY";
	public static final String TOPICS_CHAIN ="TOPICS_CHAIN";
	public static final String ALL_ROOT_TOPICS = "ALL_ROOT_TOPICS";
	public static final String ALL_LEAF_TOPICS = "ALL_LEAF_TOPICS";
	/**
	 * The value, ACCOUNT_ADVISORY_MAP, has a suffix the field name lacks.
	 */
	public static final String ACCOUNTADVISORY = "ACCOUNT_ADVISORY_MAP";
	/**
	 * The only non-String constant is a boxed Long holding zero. Compare it with equals or by
	 * unboxing: == works only because Long.valueOf caches small values, and it gives false against
	 * a Long made with new.
	 */
	public static final Long ACROSSNETWORKS = 0L;
	public static final String DEFAULT_WORKFLOW_TEMPLATES = "DEFAULT_WORKFLOW_TEMPLATES";
	public static final String ALL_ACCOUNTS_TEMPLATES = "ALL_ACCOUNTS_TEMPLATES";
//	MSP Tags
	public static final String ACCOUNT_MANAGERS_ROLE ="ACCOUNT_MANAGERS_ROLE";
	public static final String POINT_OF_CONTACT_ROLE ="POINT_OF_CONTACT_ROLE";
	/**
	 * These two values are wrapped in dollar signs and differ from the two _ROLE constants just
	 * above, so the pairs cannot stand in for each other.
	 */
	public static final String ACCOUNT_MANAGERS_ROLE_NAME ="$ACCOUNT_MANAGERS$";
	public static final String POINT_OF_CONTACT_ROLE_NAME ="$POINT_OF_CONTACT$";
	
	public static final String SERVICEPLAN_TOPUPPLAN_MAPPING = "SERVICEPLAN_TOPUPPLAN_MAPPING";
	public static final String TOP_UP_PLAN_DO = "TOP_UP_PLAN_DO";
	public static final String TOP_UP_PLAN_DETAILS = "TOP_UP_PLAN_DETAILS";
	public static final String RECHARGEABLE_SERVICE_PLANS = "RECHARGEABLE_SERVICE_PLANS";
	public static final String ASSOCIATE_TO_ALL_ACCOUNTS = "ASSOCIATE_TO_ALL_ACCOUNTS";
	
	public static final String INACTIVE_ACCOUNT_LIST = "INACTIVE_ACCOUNT_LIST";
	public static final String LAST_ACCOUNT_WORK_ORDER_DO = "LAST_ACCOUNT_WORK_ORDER_DO";
	
	public static final String ACCOUNT_DEFINITION_DO = "ACCOUNT_DEFINITION_DO";
	public static final String ACTIVE_ACCOUNT_DEFINITION_DO = "ACTIVE_ACCOUNT_DEFINITION_DO";

	public static final String SHAREDROLE_ID = "SHAREDROLE_ID";
	public static final String ACCOUNT_ATTACHMENTS_TECH = "ACCOUNT_ATTACHMENTS_TECH";

	public static final String ACCOUNT_POC_MAP = "ACCOUNT_POC_MAP";
	
	public static final String ACCOUNT_CONTRACT_ATTACHMENTS ="ACCOUNT_CONTRACT_ATTACHMENTS";
	public static final String ACCOUNT_CONTRACT_ATTACHMENTS_TECH ="ACCOUNT_CONTRACT_ATTACHMENTS_TECH";
	public static final String GOOGLE_ANALYTICS_DO = "GOOGLE_ANALYTICS_DO";
	public static final String ACCOUNT_GLOBAL_ATTACHMENTS = "ACCOUNT_GLOBAL_ATTACHMENTS";
	public static final String REQUESTER_ASSOCIATION_EXCLUDED_DOMAINS = "REQUESTER_ASSOCIATION_EXCLUDED_DOMAINS";
	public static final String IS24HOURS = "IS24HOURS";
	public static final String IS7DAYSWEEK = "IS7DAYSWEEK";

	public static final String COUNTRY_LIST = "COUNTRY_LIST";
	public static final String RELEASE_TEMP_ASSOC_ACCS_LIST = "RELEASE_TEMP_ASSOC_ACCS_LIST";
	public static final String ALL_AD_OU_DO = "ALL_AD_OU_DO";
	public static final String RULEACCOUNTMAPPING = "RULEACCOUNTMAPPING";
	
	public static final String OUTGOING_MAIL_CONFIGURED_ACCOUNTS = "OUTGOING_MAIL_CONFIGURED_ACCOUNTS";
	/**
	 * ALL_ACCOUNTS_DO has a value distinct from the similar ALL_ACCOUNTS_SYSTEM,
	 * ALL_ACTIVE_ACCOUNTS_SYSTEM and ALL_PORTAL_ACCOUNTS near the top, so choosing the wrong one
	 * of these names yields a different identifier.
	 */
	public static final String ALL_ACCOUNTS_DO = "ALL_ACCOUNTS_DO";
	
	public static final String ACCOUNT_BASED_THEMES = "ACCOUNT_BASED_THEMES";
	public static final String ACCOUNT_ASSOCIATED_TO_NOTIFICATION = "ACCOUNT_ASSOCIATED_TO_NOTIFICATION";
	public static final String ALL_ACCOUNT_GROUP = "ALL_ACCOUNT_GROUP";
	public static final String ALL_ACCOUNT_AG = "ALL_ACCOUNT_AG";
	/**
	 * Nothing here depends on the order of declaration, so new constants can go anywhere, but each
	 * value should stay unique within the class.
	 */
	public static final String GLOBAL_AGS = "GLOBAL_AGS";
}

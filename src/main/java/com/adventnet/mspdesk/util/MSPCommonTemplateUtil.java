/*
 * Sets up MSPTemplateUtil for templates held in TemplateDefinition and TemplateAccMapping, keeping
 * one instance per entity name.
 */
package com.adventnet.mspdesk.util;

import java.util.HashMap;

public class MSPCommonTemplateUtil extends MSPTemplateUtil {


	private MSPCommonTemplateUtil(String entityName) {
		this.cacheKey         = "COMMON_TEMP_ASSOC_ACCS_LIST";
		this.templateTable    = "TemplateDefinition";
		this.mappingTable     = "TemplateAccMapping";
		this.accountIdColumn = "ACCOUNTID";
		this.templateTableIdColumn  = "TEMPLATE_ID";
		this.mappingTableIdColumn   = "TEMPLATE_ID";
		this.allAccountsFieldName   = "all_accounts";
		this.entityName       = entityName;
		this.validationErrorMessage="sdp.api.v3.validation.account.template.invalid";
	}
	
	/**
	 * Instances differ only in entityName; all of them share the same tables, columns and
	 * COMMON_TEMP_ASSOC_ACCS_LIST cache key.
	 */
	private static HashMap<String, MSPCommonTemplateUtil>  mspCommonTemplateUtilInstances=new HashMap<>();
	
	
    /**
     * Synchronized so that concurrent first calls for the same entity name create and register a
     * single instance, which every later call for that name receives.
     */
    public static synchronized MSPCommonTemplateUtil getInstance(String entityName) {
    	MSPCommonTemplateUtil  mspCommonTemplateUtil=mspCommonTemplateUtilInstances.get(entityName);
        if (mspCommonTemplateUtil == null) {
        	mspCommonTemplateUtil = new MSPCommonTemplateUtil(entityName);
        	mspCommonTemplateUtilInstances.put(entityName, mspCommonTemplateUtil);
        }
        return mspCommonTemplateUtil;
    }
}

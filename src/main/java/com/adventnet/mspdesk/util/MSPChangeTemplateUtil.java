/*
 * Sets up the shared MSPTemplateUtil account-mapping logic for change templates. It points that
 * logic at ChangeTemplate and its ChangeTempAccMapping rows joined on TEMPLATEID, with its own
 * cache key and an invalid-account validation message key. getInstance creates the single instance
 * on first use.
 */
package com.adventnet.mspdesk.util;

public class MSPChangeTemplateUtil extends MSPTemplateUtil {

	private MSPChangeTemplateUtil() {
		this.cacheKey         = "CHANGE_TEMP_ASSOC_ACCS_LIST";
		this.templateTable    = "ChangeTemplate";
		this.mappingTable     = "ChangeTempAccMapping";
		this.accountIdColumn = "ACCOUNTID";
		this.templateTableIdColumn  = "TEMPLATEID";
		this.mappingTableIdColumn   = "TEMPLATEID";
		this.allAccountsFieldName   = "all_accounts";
		this.entityName       = "change_template";
		this.validationErrorMessage="sdp.api.v3.validation.account.template.invalid";
	}
	
	private static MSPChangeTemplateUtil mspChangeTemplateUtil = null;
	
    public static MSPChangeTemplateUtil getInstance() {
        if (MSPChangeTemplateUtil.mspChangeTemplateUtil == null) {
        	MSPChangeTemplateUtil.mspChangeTemplateUtil = new MSPChangeTemplateUtil();
        }
    	return MSPChangeTemplateUtil.mspChangeTemplateUtil;
    }
}

/*
 * Extends the base report data utilities with account and site behaviour. A lazily built singleton
 * is chosen through a configured util class, with this class as the default. Report folders are
 * hidden when feature flags are off, and modifyCriteriaforReportFolders turns that same list into
 * a NOT_IN filter. Account and site filters feed both the report config and the report title.
 * Column display labels and UDF names are mapped to account API paths, and getAPINameForNACase
 * trims a path's last segment.
 */
package com.calvodex.servicedesk.reports.data;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.servicedesk.reports.apifw.config.APIReportConfig;
import com.calvodex.servicedesk.utils.FeatureConfigurator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MSPReportDataUtil extends ReportDataUtil {

	private static Logger logger = Logger.getLogger(MSPReportDataUtil.class.getName());
	/**
	 * The static block runs on the first getInstance call and tries the "REPORT_DATA_UTIL"
	 * configured class first. If that is null it falls back to this class, and if any exception is
	 * thrown, including a failed cast, the instance stays null.
	 */
	private static class ObjectHolder {
		public static MSPReportDataUtil instance = null;
		static {
			try {
				instance = (MSPReportDataUtil) ServiceDeskUtil.getUtilClassInstance("REPORT_DATA_UTIL", null);
				if (instance == null) {
					instance = new MSPReportDataUtil();
				}
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Unable to instantiate class for MSPReportDataUtil:", e);
			}
		}
	}

	public static MSPReportDataUtil getInstance() {
		return MSPReportDataUtil.ObjectHolder.instance;
	}

	/**
	 * Instances come from getInstance or from subclasses.
	 */
	protected MSPReportDataUtil() {
	}

	@Override
	public List hideReportFoldersBasedOnModules() throws Exception {
		
		// Each disabled flag is checked on its own, so the parent's list can gain anywhere from
		// zero to four folder names.
		List flist = super.hideReportFoldersBasedOnModules();
		
		if(!FeatureConfigurator.IS_OLA_REPORTS_ENABLED){
           flist.add("ola.reports.folder"); 
		}
		
		if(!FeatureConfigurator.IS_TIMEELAPSED_REPORTS_ENABLED){
           flist.add("sdp.folder.timeAnalysis");	
		}
		if(!FeatureConfigurator.IS_SGT_BASED_REPORTS_ENABLED){
           flist.add("sdp.report.folder.sgt"); 
		}
		
		if(!FeatureConfigurator.IS_TASK_WORKLOG_REPORT_ENHANCEMENT_ENABLED){
			flist.add("sdp.folder.task");
		}
		
		return flist;
	}

	
	/**
	 * Appends the three aliases to the caller's list; calling this twice adds them twice.
	 */
	public void handleAllowedParentAliasesForRequestMetricsForMSP(ArrayList<String> allowedAliases){
		allowedAliases.add("wam");
		allowedAliases.add("ad");
		allowedAliases.add("port_acc");
	}

	@Override
	public ArrayList getAllAssociatedTechnicians(Long userID, String module) throws Exception {
		// Account managers get a list holding only their own user ID, whatever userID and module
		// are passed.
		if(ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountManager")){
			ArrayList users = new ArrayList();
			users.add(ServiceDeskUtil.getInstance().getUserId());
			return users;
		}
		return super.getAllAssociatedTechnicians(userID, module);
	}


	public Criteria modifyCriteriaforReportFolders(Criteria sdpCrit) throws Exception {
		List flist = hideReportFoldersBasedOnModules();
		// With an empty list the criteria come back unchanged, and otherwise a NOT_IN on
		// CustomReport_Folder.FOLDER_NAME is merged in.
		if (flist.size() > 0) {
			return APIFrameworkUtil.mergeCriteria(sdpCrit, new Criteria(Column.getColumn("CustomReport_Folder", "FOLDER_NAME"), flist.toArray(), Criteria.NOT_IN));
		}
		return sdpCrit;
	}
	/**
	 * Sets filterSiteID and filterAccountID on the report config when they hold a real ID
	 * @param apiReportConfig
	 * @param filterSiteID
	 * @param filterAccountID
	 */
	public void updateAccountSiteInAPIReportConfig(APIReportConfig apiReportConfig, String filterSiteID, String filterAccountID) {
		// For example, null, "NULL" or "0" leave the site filter unset while "42" sets it, and the
		// account check is done separately.
		if(filterSiteID != null && !"null".equalsIgnoreCase(filterSiteID) && !"0".equals(filterSiteID)) {
			apiReportConfig.setFilterSiteID(filterSiteID);
		}
		if(filterAccountID != null && !"null".equalsIgnoreCase(filterAccountID) && !"0".equals(filterAccountID)) {
			apiReportConfig.setFilterAccountID(filterAccountID);
		}
	}
	/**
	 * A site filter takes precedence over an account filter and yields "account name , site name".
	 * As in the report config, "null" (in any case) and "0" count as no filter. Any failure, such
	 * as a non-numeric id, leaves the title unchanged.
	 */
	public String handleAccountSiteFilterInReportTitle(String reportTitle, String filterSiteID, String filterAccountID) {
		try{
			String suffix = null;
			// For example, site "7" builds the account name of site 7, then " , ", then the site
			// name, and the account ID is ignored.
			if(filterSiteID != null && !"null".equalsIgnoreCase(filterSiteID) && !"0".equals(filterSiteID)){
				Long siteIDL = Long.parseLong(filterSiteID);
				suffix = MSPFactory.getAccountUtil().getAccountNameFromSite(siteIDL)+" , "+ServiceDeskUtil.getInstance().getSiteName(siteIDL);
			} else if(filterAccountID != null && !"null".equalsIgnoreCase(filterAccountID) && !"0".equals(filterAccountID)){
				suffix = MSPFactory.getAccountUtil().getAccountName(Long.parseLong(filterAccountID));
			}
			if(suffix != null) {
				// The bundle string "sdp.msp.common.for" is filled with the original title and the
				// suffix.
				reportTitle = SDResourceBundle.getDefaultLocaleResourceBundle().getString("sdp.msp.common.for", new Object[] {reportTitle,suffix});
			}
		} catch(Exception ex) {
			// Only a short message is logged at INFO, and the stack trace goes out at FINE.
			logger.log(Level.INFO, "Exception when trying to set account/site name in Report Title");
			logger.log(Level.FINE, "Stack Trace : ",ex);
		}
		return reportTitle;
	}

	public Long getColumnModuleID(Long colID) throws Exception {
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ReportColumnDetails"));
		sql.addSelectColumn(Column.getColumn("ReportColumnDetails", "COLUMN_ID"));
		sql.addSelectColumn(Column.getColumn("ReportColumnDetails", "SUBMODULE_ID"));
		sql.addSelectColumn(Column.getColumn("ReportSubModules", "SUBMODULE_ID"));
		sql.addSelectColumn(Column.getColumn("ReportSubModules", "MODULE_ID"));
		// With a left join, a column that has no submodule row gives no ReportSubModules table, so
		// the method returns null, as it does for an unknown column.
		sql.addJoin(new Join("ReportColumnDetails", "ReportSubModules", new String[] { "SUBMODULE_ID" }, new String[] { "SUBMODULE_ID" }, Join.LEFT_JOIN));
		sql.setCriteria(new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_ID"), colID, Criteria.EQUAL));

		DataObject dataObject = DataAccessUtil.getInstance().get(sql);
		if (dataObject.containsTable("ReportSubModules")) {
			// If several rows match, only the first row's module ID is used.
			return (Long) dataObject.getFirstRow("ReportSubModules").get("MODULE_ID");
		}
		return null;
	}
	
	/**
	 * Keys are localized display labels, so the map depends on the bundle's locale, and a repeated
	 * label overwrites the earlier path.
	 */
	protected void addRequestsColumnsInMap(HashMap<String, String> requestsColumns, SDResourceBundle bnd) {
		requestsColumns.put(bnd.getString("sdp.msp.common.account"), "account.name");
		requestsColumns.put(bnd.getString("msp.report.account.city"), "account.city");
		requestsColumns.put(bnd.getString("msp.report.account.door.no"), "account.doornumber");
		requestsColumns.put(bnd.getString("msp.report.account.street"), "account.street");
		requestsColumns.put(bnd.getString("msp.report.account.state"), "account.state");
		requestsColumns.put(bnd.getString("msp.report.account.country"), "account.country.name");
		requestsColumns.put(bnd.getString("msp.report.account.organization.address.postalcode"), "account.postalcode");
		requestsColumns.put(bnd.getString("msp.report.account.email"), "account.emailid");
		requestsColumns.put(bnd.getString("msp.report.account.phone"), "account.landline");
		requestsColumns.put(bnd.getString("msp.report.account.fax"), "account.fax");
		requestsColumns.put(bnd.getString("msp.common.account.url"), "account.weburl");
		requestsColumns.put(bnd.getString("msp.contract.name"), "accountcontract.contractname");
		requestsColumns.put(bnd.getString("msp.contract.no"), "accountcontract.contractnumber");
		requestsColumns.put(bnd.getString("msp.billing.status"), "billing_status.name");
		if (FeatureConfigurator.IS_ACCOUNT_INACTIVE_ENABLED) {
			// The inactive-status column is mapped only when that feature is enabled.
			requestsColumns.put(bnd.getString("account.report.inactive.status"), "account.inactive");
		}
	}
	
	public void modifyAPINamesForMSP(HashMap<String, HashMap<String, String>> columnAPINames) throws Exception {
		// Labels are resolved in the current user's locale so they match the keys in the incoming
		// map.
		SDResourceBundle bnd = new SDResourceBundle(ResourcesUtil.getInstance().getLocale(ServiceDeskUtil.getInstance().getUserId()));
		
		// Both the "requests" and "assets" entries must already be present, because their maps are
		// changed in place.
		HashMap<String, String> requestsColumns = columnAPINames.get("requests");
		addRequestsColumnsInMap(requestsColumns, bnd);
		
		HashMap<String, String> assetsColumns = columnAPINames.get("assets");
		assetsColumns.put(bnd.getString("sdp.msp.common.account"), "account.name");
	}
	
	@Override
	public String getAPINameForUDF(String apiName, String tablename, String moduleName) {
		// For example, apiName "txt_x" on a table containing "AccountAdditionalFields" under
		// "requests" becomes "account.accountudf_fields.txt_x", and every other case goes to the
		// parent.
		if("requests".equals(moduleName) && tablename.indexOf("AccountAdditionalFields") > -1){
			apiName = "account.accountudf_fields." + apiName;
		}
		else{
			apiName = super.getAPINameForUDF(apiName, tablename, moduleName);
		}
		return apiName;
	}
	//String type account fields; getAPINameForNACase returns these names unchanged
	static ArrayList<String> stringTypeAPIFields = new ArrayList<String>(Arrays.asList(new String[] {
		"account.doornumber",		
		"account.street",
		"account.state",
		"account.postalcode",
		"account.emailid",
		"account.landline" ,
		"account.fax",
		"account.weburl"
	}));
	
	/**
	 * For example, "account.country.name" becomes "account.country", "account.street" stays as it
	 * is because it is in the list, and a name with no dot comes back unchanged.
	 */
	public String getAPINameForNACase(String apiColumnName) {
		if(stringTypeAPIFields.contains(apiColumnName)){
			return apiColumnName;
		}
		int sepIndex = apiColumnName.lastIndexOf(".");
		return sepIndex == -1 ? apiColumnName : apiColumnName.substring(0, sepIndex);
	}	

}

/*
 * Narrows custom report queries to the accounts and sites chosen in the report properties
 * "account_id" and "site_id", which are read again through getProperties() in each step.
 * alterCustomReportSQL first fills template variables in the stored criteria. It then branches on
 * the selected module name: it joins the module's account-mapping table and ANDs account or site
 * filters onto the query's criteria, or defers to the parent designer. getMSPCrit holds the shared
 * site-scoping rules that addMSPCrit and the task modules use. The class also adds the
 * account/site filter to display titles, picks a locale for billing reports and blocks one
 * sub-report for non-technicians.
 */
package com.adventnet.servicedesk.reports.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.util.QueryUtil;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.reports.data.MSPReportDataUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class MSPCustomReportDesigner extends CustomReportDesigner {

    private static Logger logger = Logger.getLogger(MSPCustomReportDesigner.class.getName());

    @Override
    public String getReportTitle(boolean forSavingReport) {
        // Titles built for saving the report get no account/site suffix, so a saved title does not
        // carry one viewer's filter.
        if(forSavingReport) {
            return super.getReportTitle(true);
        }
        Properties prop = this.getProperties();
        if (prop == null) {
            return super.getReportTitle(false);
        }
        String siteID = (String) prop.get("site_id");
        // "0", "-1" and "null" all mean no site filter; they become null so the title helper sees
        // no site at all.
        if ((siteID != null) && (siteID.equals("0") || siteID.equals("-1") || siteID.equalsIgnoreCase("null"))) {
            siteID = null;
        }
        String accountID = (String) prop.get("account_id");
        if ((accountID != null) && (accountID.equals("0") || accountID.equals("-1") || accountID.equalsIgnoreCase("null"))) {
            accountID = null;
        }
        return MSPReportDataUtil.getInstance().handleAccountSiteFilterInReportTitle(super.getReportTitle(false), siteID, accountID);
    }
	
    @Override
    public SelectQueryImpl alterCustomReportSQL(SelectQueryImpl sql, Long ownerId) throws Exception
    {
        // Template placeholders in the stored criteria are replaced before any account or site
        // criteria are ANDed on, so only the user's own criteria pass through the template step.
        sql = replaceValueForTemplateVariables(sql, ownerId);
        String selectedModuleName = getSelectedModuleName();
        if ("sdp.header.contract".equals(selectedModuleName))
        {
        	String[] base = {"CONTRACTID"};
        	String[] ref = {"CONTRACTID"};
        	// The inner join drops contracts with no account-mapping row; the account filter then
        	// applies to that mapping table.
        	sql.addJoin(new Join("MaintenanceContract", "ContractAccountMapping", base, ref, "mcdt", "ContractAccountMapping", Join.INNER_JOIN));
        	addAccountCriteria(sql, "ContractAccountMapping", "ACCOUNTID", ownerId);
        } else if ("sdp.archive.arcRequests".equals(selectedModuleName)) {
            String[] base = {"WORKORDERID"}; 
	    String[] ref = {"WORKORDERID"};
            List tableNames = sql.getTableList();
            // The mapping join is added only when alias awm is not already in the query, so the
            // same alias is not joined twice.
            if(!tableNames.contains(Table.getTable("Arc_WorkOrderAccountMapping", "awm"))) {
                sql.addJoin(new Join("Arc_WorkOrder", "Arc_WorkOrderAccountMapping", base, ref, "arcwo","awm", Join.INNER_JOIN));
            }
            Properties prop = getProperties();
            // Defaults when properties are missing: account "0" means all of the user's accounts,
            // and site "-1" means no single site.
            String accountId = "0";
            String siteId = "-1";
            Long userId = getUserId();
            boolean appendAccountName = false;
            if (prop != null) {
                if (prop.get("account_id") != null) {
                    accountId = (String) prop.get("account_id");
                }
                // site_id is read even when absent, so siteId can be null here; the check below
                // treats null like "-1".
                siteId = (String) prop.get("site_id");
            }
            Long account_Id = new Long(accountId);
            // Only the all-accounts case passes appendAccountName as true to getSitesForAccount.
            if (accountId.equals("0")) {
                appendAccountName = true;
            }
            Criteria mspCriteria = null;
            // Archived requests are matched by site name, not site ID. Example: site_id "5" with
            // account "0" looks up site 5's name and the account owning site 5, giving SITENAME =
            // that name AND awm.ACCOUNTID = that account.
            if (siteId != null && !"null".equalsIgnoreCase(siteId) && !"-1".equalsIgnoreCase(siteId)) {
                
                String sitename = ServiceDeskUtil.getInstance().getSiteName(new Long(siteId));
                mspCriteria = new Criteria(Column.getColumn("arcwo", "SITENAME"), sitename, QueryConstants.EQUAL);
                Long siteaccId = account_Id;
                if(siteaccId.longValue()==0){
                        siteaccId = AccountUtil.getInstance().getAccountForSite(new Long(siteId));
                    }
                mspCriteria = mspCriteria.and(new Criteria(Column.getColumn("awm", "ACCOUNTID"), siteaccId, QueryConstants.EQUAL));
            } else {
                // With no single site, the filter is an IN over the names of every site the
                // account lists for this user. The account criterion is also ANDed onto the query
                // at this point.
                ArrayList<Long> siteList = new ArrayList(AccountUtil.getInstance().getSitesForAccount(account_Id,userId,appendAccountName).keySet());
                String[] siteNames = new String[siteList.size()];
                for (int index = 0; index < siteList.size(); index++) {
                    siteNames[index] = ServiceDeskUtil.getInstance().getSiteName(new Long(siteList.get(index)));
                }
                mspCriteria = new Criteria(Column.getColumn("arcwo", "SITENAME"),siteNames, QueryConstants.IN);
                addAccountCriteria(sql, "awm", "ACCOUNTID", ownerId);
            }
            
            // Whatever criteria the query already has, including an account criterion added just
            // above, stays first; the site criterion is ANDed after it.
            Criteria sdCrit = sql.getCriteria();
            if (sdCrit != null) {
                mspCriteria = sdCrit.and(mspCriteria);
            }
            sql.setCriteria(mspCriteria);
        }
        else if("sdp.reports.projects".equals(selectedModuleName)){
				String[] base = {"PROJECTID"};
				String[] ref = {"PROJECTID"};
				sql.addJoin(new Join("ProjectDetails","ProjectAccMapping",base,ref,"projectdet","ProjectAccMapping",Join.INNER_JOIN));
				Properties prop = getProperties();
				if(prop!=null){
					String siteId = (String) prop.get("site_id");
					// The site filter applies only for a non-empty site_id other than "null",
					// "0" or "-1". It is set before addAccountCriteria so the account criterion is ANDed
					// onto it.
					if(siteId!=null && !siteId.isEmpty() && !siteId.equals(null) && !siteId.equals("null") && !siteId.equals("") && !siteId.equals("0") && !siteId.equals("-1")){
						Criteria siteCrit = new Criteria(Column.getColumn("projectdet","SITEID"),siteId,QueryConstants.EQUAL);
						sql.setCriteria((sql.getCriteria() == null) ? siteCrit : sql.getCriteria().and(siteCrit));
					}
				}
				// This call runs even when properties are absent; getAccountCriteria then returns
				// null.
				addAccountCriteria(sql , "ProjectAccMapping" ,  "ACCOUNTID" , ownerId);
		} else if ("sdp.header.survey".equals(selectedModuleName)) {
            List tableNames = sql.getTableList();
            // The survey module reaches site data through WorkOrder. The left join keeps responses
            // that have no matching work order, and it is added only if alias wo is missing.
            if (!tableNames.contains(Table.getTable("WorkOrder", "wo"))) {
                sql.addJoin(new Join("SurveyResponseRequestMapping", "WorkOrder", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, "srrm", "wo", Join.LEFT_JOIN));
            }
            // Site scoping is applied on the wo alias through the shared getMSPCrit rules.
            addMSPCrit("wo", sql, ownerId);
        } else if ("sdp.header.purchase".equals(selectedModuleName)) {
            String[] base = {"PURCHASEORDERID"};
            String[] ref = {"PURCHASEORDERID"};
            List tableNames = sql.getTableList();
            // The join is added only when alias poacc is absent; the account filter then applies
            // to that alias.
            if (!tableNames.contains(Table.getTable("POAccMapping", "poacc"))) {
                sql.addJoin(new Join("PurchaseOrder", "POAccMapping", base, ref, "po", "poacc", Join.INNER_JOIN));
            }
            addAccountCriteria(sql, "poacc", "ACCOUNTID", ownerId);
        } else {
            // Every other module uses the parent's alteration. Task modules then get site scoping
            // on taskdet with skipAccScope true and no owner. With account "0" and no site, the
            // criteria therefore stay unchanged and no role check runs.
            sql = super.alterCustomReportSQL(sql, ownerId);
			if("projects.tasks".equals(selectedModuleName) || "milestone.tasks".equals(selectedModuleName)){
				Criteria cri = getMSPCrit("taskdet", sql.getCriteria() , null , null , true);
				if(cri!=null){
					sql.setCriteria(cri);
				}
			}
        }
        return sql;
    }
	
    /**
     * Returns null when there are no properties. Account "0", or none, gives an IN over all of
     * ownerId's accounts; any other value must parse as a Long.
     */
    protected Criteria getAccountCriteria(String tableAlias , String accColumn ,  Long ownerId) throws Exception {
        Properties prop = getProperties();
        Criteria criteria = null;
        if(prop != null) {
            String accountId = (String) prop.get("account_id");
            if(accountId != null && !"0".equals(accountId)){
                criteria = new Criteria(Column.getColumn(tableAlias, accColumn), new Long(accountId), QueryConstants.EQUAL);
            }else{
                List accIds = AccountUtil.getInstance().getUserAccounts(ownerId);
                criteria = new Criteria(Column.getColumn(tableAlias, accColumn), accIds.toArray(), QueryConstants.IN);
            }
        }
        return criteria;
    }
	
	/**
	 * The existing criteria come first and the account criterion is ANDed after them. If the query
	 * had no criteria, the account criterion becomes the whole criteria.
	 */
	public void addAccountCriteria(SelectQuery sql , String tableAlias , String accColumn , Long ownerId) throws Exception {
		Criteria sdCrit = sql.getCriteria();
		Criteria accCrit = getAccountCriteria(tableAlias , accColumn , ownerId);
		if(sdCrit != null){
			accCrit = sdCrit.and(accCrit);
		}
		sql.setCriteria(accCrit);
	}

    /**
     * Scopes by site through addMSPCrit, with tableName as the alias and customcriteria as the
     * share criteria. addMSPCrit sets the criteria on the same query object that was passed in.
     */
    public void addSiteCriteria(SelectQueryImpl sql, Criteria customcriteria, Long userId, String tableName, String table, boolean joinWithORoperator) throws Exception {
        sql = (SelectQueryImpl) addMSPCrit(tableName, sql, userId , customcriteria);
    }

    protected void addSiteCriteriaForRequestReport(SelectQueryImpl sql, Long userId, Criteria shareCriteria) throws Exception{
         // The alias is taken from the query itself, so the site filter targets whatever alias
         // WorkOrder has there.
         String woAlias = workOrderTableAliasName(sql);
         addSiteCriteria(sql,shareCriteria, userId, woAlias, "WorkOrder" , true);
    }
		
	/**
	 * Same as the four-argument form with no share criteria, so nothing is ORed into the site
	 * filter.
	 */
	public SelectQuery addMSPCrit(String talias , SelectQuery sql  , Long ownerId) throws Exception{
        sql = (SelectQueryImpl)addMSPCrit(talias , sql , ownerId , null);
        return sql;
    }
	
	public SelectQuery addMSPCrit(String talias , SelectQuery sql  , Long ownerId , Criteria shareCriteria ) throws Exception {
        Criteria cri = getMSPCrit(talias , sql.getCriteria() , ownerId , shareCriteria , false);
        // A null result means no properties were present, so the query's criteria are left as they
        // were.
        if(cri!=null){
            sql.setCriteria(cri);
        }
        return sql;
    }
		
    /**
     * Combines cri with a site filter on talias.SITEID. If no account_id is set, cri is returned
     * untouched. A chosen site gives SITEID = site, whatever the account. Example: account "7",
     * site "-1", cri C gives (SITEID IN sites of account 7 for ownerId) AND C.
     */
    public Criteria getMSPCrit(String talias , Criteria cri , Long ownerId  , Criteria shareCriteria, boolean skipAccScope) throws Exception{
       Properties prop = getProperties();
        if(prop!=null){
            String accountId = (String)prop.get("account_id");
            String siteId = (String)prop.get("site_id");
            // "null", "-1", "", "-2" and "0" all mean no single site.
            if(("null").equals(siteId)||("-1").equals(siteId)|| ("").equals(siteId) || ("-2").equals(siteId) || ("0").equals(siteId)){
            	siteId = null;
            }
            if(accountId!=null){
                if(siteId!=null){
                    if(cri!=null){
                        cri = cri.and(new Criteria(Column.getColumn(talias, "SITEID"), new Long(siteId), QueryConstants.EQUAL));
                    }else{
                        cri = new Criteria(Column.getColumn(talias, "SITEID"), new Long(siteId), QueryConstants.EQUAL);
                    }
                    return cri;
                }else{
                    // With account "0" (all accounts), callers that skip account scope and owners
                    // holding the SDAdmin role see every site, so cri comes back unchanged.
                    if(("0").equals(accountId) && (skipAccScope || ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin", ownerId))){
                        return cri;
                    }
                    Map sitesMap = AccountUtil.getInstance().getSitesForAccount(new Long(accountId),ownerId);
                    Criteria siteCri = new Criteria(Column.getColumn(talias, "SITEID"), sitesMap.keySet().toArray(), QueryConstants.IN);
		    // Shared items are ORed in only in the all-accounts case, so they can widen results
		    // beyond the user's sites but never beyond a single chosen account.
		    if(shareCriteria != null && "0".equals(accountId)) {
		        siteCri = siteCri.or(shareCriteria);
		    }
                    cri = (cri!=null)?siteCri.and(cri):siteCri;  
                }
            }
        }
        return cri;
    } 
    
    /**
     * Only contract and project reports are touched. The plain query gets the mapping's account
     * and record IDs, and the chart query gets the same columns wrapped in a MAX aggregate.
     */
    public void addMSPAggrigateColumn(SelectQueryImpl sql , SelectQueryImpl sql_chart) throws Exception {
			String selectedModuleName = getSelectedModuleName();
                        if("sdp.header.contract".equals(selectedModuleName)){
				sql.addSelectColumn(Column.getColumn("ContractAccountMapping","ACCOUNTID"));
				sql.addSelectColumn(Column.getColumn("ContractAccountMapping","CONTRACTID"));
				sql_chart.addSelectColumn(ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("ContractAccountMapping","ACCOUNTID")));
				sql_chart.addSelectColumn(ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("ContractAccountMapping","CONTRACTID")));
				
			}else if("sdp.reports.projects".equals(selectedModuleName)){
				sql.addSelectColumn(Column.getColumn("ProjectAccMapping","ACCOUNTID"));
				sql.addSelectColumn(Column.getColumn("ProjectAccMapping","PROJECTID"));
				sql_chart.addSelectColumn(ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("ProjectAccMapping","ACCOUNTID")));
				sql_chart.addSelectColumn(ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("ProjectAccMapping","PROJECTID")));
			}
    }
        public Locale getLocale(HttpServletRequest req) throws Exception {
            Locale locale = null;
            // The module name is looked up in Report_Modules by this report's module ID; only
            // billing reports use a configured language.
            String rep = (String)DBUtilities.getInstance().getResultObject("Report_Modules", new Criteria(Column.getColumn("Report_Modules", "MODULE_ID"), getModuleID(), QueryConstants.EQUAL), "MODULE_NAME");
            if("sdp.reports.customReport.billingreports".equals(rep)){
            try{
                DataObject globalConfig = ServiceDeskUtil.getInstance().getGlobalConfigCache();
                Criteria crit1 = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "BillReportLanguage", QueryConstants.EQUAL);
                Criteria crit2 = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "BillLanguage", QueryConstants.EQUAL);
                Criteria criteria = crit1.and(crit2);
                // The billing language comes from the cached GlobalConfig row for category
                // BillReportLanguage and parameter BillLanguage. If that row is missing, the
                // system language is used.
                String localeStr = (String) globalConfig.getValue("GlobalConfig", "PARAMVALUE", criteria);
                if(localeStr==null){
                    localeStr=ServiceDeskUtil.getInstance().getSystemLanguage();
                }
                // A missing value or "Default" in any letter case falls back to the JVM default
                // locale.
                if(localeStr == null || localeStr.equalsIgnoreCase("Default")){
                    locale = Locale.getDefault();
                    logger.log(Level.FINE,"Locale is getting from default:::::"+locale);
                }
                else{
                     locale = ResourcesUtil.getInstance().getLocaleFromString(localeStr);
                }
               }
               catch(Exception ex){
                  ex.printStackTrace();
                  locale=Locale.getDefault();
               }
            }else{
                locale = Locale.getDefault();
            }
            logger.log(Level.FINE,"Locale in getLocale:::::"+locale);
            return locale;
    }
        
        public SelectQueryImpl replaceValueForTemplateVariables(SelectQueryImpl sql, Long userId) throws Exception
        {
            Criteria crit=sql.getCriteria();
                if(crit != null)
                {
                    HashMap valuesForTemplates = new HashMap();
                    // LOGGEDINUSER in saved criteria is replaced with the name of the user running
                    // the report; a query with no criteria is returned unchanged.
                    valuesForTemplates.put("LOGGEDINUSER", ServiceDeskUtil.getInstance().getUserName(userId));
                    crit = QueryUtil.getTemplateReplacedCriteria(crit, valuesForTemplates);
                    sql.setCriteria(crit);
                }
                return sql;
        }
	@Override
	protected DataObject fetchSubReportsFromSQL(SelectQueryImpl sql) throws Exception
	{
		DataObject dObj;
		// Technicians get the parent's sub-report fetch with no added columns or checks.
		if(ServiceDeskUtil.getInstance().isTechnician())
		{
			dObj = super.fetchSubReportsFromSQL(sql);
		}
		else
		{
			// The join to SubReportMapping is added only when that table is missing from the
			// query, and its columns are then selected so the fetched DataObject holds each
			// sub-report's title.
			if(!(sql.getTableList().contains(Table.getTable("SubReportMapping"))))
			{
				sql.addJoin(new Join("SubReportDisplayItems","SubReportMapping",new String[]{"SUBREPORT_ID"},new String[]{"SUBREPORT_ID"},Join.LEFT_JOIN));
			}
			sql.addSelectColumn(Column.getColumn("SubReportMapping", "REPORT_ID"));
			sql.addSelectColumn(Column.getColumn("SubReportMapping", "SUBREPORT_ID"));
			sql.addSelectColumn(Column.getColumn("SubReportMapping", "REPORT_TITLE"));
			dObj = super.fetchSubReportsFromSQL(sql);
			// Non-technicians may not use the technician cost info sub-report
			Criteria restrictCostCri = new Criteria(Column.getColumn("SubReportMapping", "REPORT_TITLE"), "sdp.admin.technician.addtechnician.costinfo",QueryConstants.EQUAL);
			// Finding the technician cost-info title aborts the whole fetch with an exception
			// instead of dropping that one row.
			if(dObj.getRow("SubReportMapping", restrictCostCri)!=null)
			{
				throw(new Exception("Invalid Sub-report Id used in the report"));
			}
		}
		return dObj;
	}
}

/*
 * Builds, once per class load, the list of conf-relative XML paths to skip, then hands it out
 * through getList. The static block adds fixed Asset, CMDB, Helpdesk and client paths. It adds
 * extra paths when SDMigrationUtil's MSP/SCP flags are set, then one more fixed entry. Last it
 * adds ConfFile URLs from the configuration data object whose names end in selected suffixes.
 * Paths are stored in the form "conf/...", so database URLs are trimmed to that form before they
 * are compared and added.
 */
package com.calvodex.servicedesk.updatemgr.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SkipXml 
{

	private static Logger logger=Logger.getLogger(SkipXml.class.getName());
	/**
	 * Shared mutable static list in insertion order; the fixed entries may contain the same path
	 * more than once.
	 */
	private static ArrayList<String> skipXMLList = new ArrayList<String>();
	
	static
	{
		skipXMLList.add("conf/Asset/AssetRefImplConfig.xml");
		skipXMLList.add("conf/CMDB/SnmpInventoryTypeData.xml");
		skipXMLList.add("conf/Asset/apiconfig.xml");
		skipXMLList.add("conf/Asset/WorkEngineConfiguration.xml");
		skipXMLList.add("conf/Asset/purchase_reports.xml");
		skipXMLList.add("conf/Asset/contract_reports.xml");
		skipXMLList.add("conf/Asset/workstation_reports.xml");
		skipXMLList.add("conf/Asset/sample-entries.xml");
		skipXMLList.add("conf/Asset/custom_reports.xml");
		skipXMLList.add("conf/CMDB/mdh-it-CMDBData.xml");
		skipXMLList.add("conf/Asset/faq_reports.xml");
		skipXMLList.add("conf/Asset/mdh-it-RemoteDesktop.xml");
		skipXMLList.add("conf/Asset/mdh-it-faq_reports.xml");
		skipXMLList.add("conf/Asset/mdh-it-workstation_reports.xml");
		skipXMLList.add("conf/Asset/resource_reports.xml");
		skipXMLList.add("conf/Asset/depreciation-reports.xml");
		skipXMLList.add("conf/Asset/mdh-it-asset-module-entries.xml");
		skipXMLList.add("conf/Helpdesk/sample-entries.xml");
		skipXMLList.add("conf/Helpdesk/change-sample-entries.xml");
		skipXMLList.add("conf/Helpdesk/sample-entries-workflow.xml");
		skipXMLList.add("conf/Helpdesk/workflow-second-sample-entries.xml");
		skipXMLList.add("conf/Helpdesk/mdh-it-auth-conf.xml");
		skipXMLList.add("conf/Helpdesk/release-template-config.xml");
		skipXMLList.add("conf/Helpdesk/auth-conf.xml");
		skipXMLList.add("conf/Helpdesk/auth-policy.xml");
		skipXMLList.add("conf/Helpdesk/WorkEngineConfiguration.xml");
		skipXMLList.add("conf/Helpdesk/timespent_reports.xml");
		skipXMLList.add("conf/Helpdesk/reports_project.xml");
		skipXMLList.add("conf/Helpdesk/reports_request.xml");
		skipXMLList.add("conf/Helpdesk/reports_servicerequest.xml");
		skipXMLList.add("conf/Helpdesk/reports_incidentrequest.xml");
		skipXMLList.add("conf/Helpdesk/asset_reports.xml");
		skipXMLList.add("conf/Helpdesk/reports_taskworklog.xml");
		skipXMLList.add("conf/Helpdesk/reports_release.xml");
		skipXMLList.add("conf/ServiceDesk_Client/AEListViewConfig.xml");
		skipXMLList.add("conf/ServiceDesk_Client/ArcRequestManagement.xml");
		skipXMLList.add("conf/ServiceDesk_Client/ChangeManagement.xml");
		skipXMLList.add("conf/ServiceDesk_Client/CMDBMenus.xml");
		skipXMLList.add("conf/ServiceDesk_Client/CommonViews.xml");
		skipXMLList.add("conf/ServiceDesk_Client/menus.xml");
		skipXMLList.add("conf/ServiceDesk_Client/ListViewConfig.xml");
		skipXMLList.add("conf/ServiceDesk_Client/ProjectManagement.xml");
		skipXMLList.add("conf/ServiceDesk_Client/AdminListviewConfig.xml");
		skipXMLList.add("conf/ServiceDesk_Client/SoftwareListViewConfig.xml");
		skipXMLList.add("conf/Helpdesk/problem-template-config.xml");
		skipXMLList.add("conf/Helpdesk/mdh-it-sample-entries.xml");
		skipXMLList.add("conf/Helpdesk/mdh-blank-sample-entries.xml");
		skipXMLList.add("conf/Helpdesk/mdh-hr-sample-entries.xml");
		skipXMLList.add("conf/Helpdesk/mdh-facility-sample-entries.xml");
		skipXMLList.add("conf/Helpdesk/custom-module-layouts.xml");

		// The flags are read once, at class initialisation, so later changes to them do not alter
		// the list.
		if (SDMigrationUtil.isMSPOrSCP){
			skipXMLList.add("conf/Helpdesk/mdh-it-auth-conf.xml");
			skipXMLList.add("conf/Helpdesk/mdh-blank-auth-conf.xml");
			if(SDMigrationUtil.isSCP)skipXMLList.add("conf/Helpdesk/non-mdh-blank-sample-entries.xml");
		}

		skipXMLList.add("conf/Helpdesk/mdh-it-release-trigger-sample-entries.xml");

		// Runs after all fixed entries so its contains check can skip URLs already listed.
		addDynamiConfigFilesToSkipXmlList();

		// Logs the whole list once, when the class is initialised.
		logger.log(Level.INFO, "skipXMLList ::::: "+skipXMLList);
	}
	
	/**
	 * Returns the shared list itself, not a copy, so a caller's changes are seen by every later
	 * caller.
	 */
	public static ArrayList<String> getList()
	{
		return skipXMLList;
	}

	private static void addDynamiConfigFilesToSkipXmlList(){
		try{
			// If the data object has no ConfFile table, nothing is added.
			DataObject confFileDO = new ESMPostProcessorUtil().getConfigurationXMLsDO();
			if(confFileDO.containsTable("ConfFile")){
				Row rowObj = null;
				String url = null;
				// The eight suffixes are ORed as ENDS_WITH tests on URL, so "sample-entries.xml"
				// also matches names such as mdh-hr-sample-entries.xml.
				Criteria skipCriteria = new Criteria(Column.getColumn("ConfFile", "URL"),"sample-entries.xml",Criteria.ENDS_WITH);
				skipCriteria = skipCriteria.or(new Criteria(Column.getColumn("ConfFile", "URL"),"sample-entries-workflow.xml",Criteria.ENDS_WITH));
				skipCriteria = skipCriteria.or(new Criteria(Column.getColumn("ConfFile", "URL"),"release-template-config.xml",Criteria.ENDS_WITH));
				skipCriteria = skipCriteria.or(new Criteria(Column.getColumn("ConfFile", "URL"),"ChangeManagement.xml",Criteria.ENDS_WITH));
				skipCriteria = skipCriteria.or(new Criteria(Column.getColumn("ConfFile", "URL"),"custom-module-layouts.xml",Criteria.ENDS_WITH));
				skipCriteria = skipCriteria.or(new Criteria(Column.getColumn("ConfFile", "URL"),"mdh-facility-asset-module-entries.xml",Criteria.ENDS_WITH));
				skipCriteria = skipCriteria.or(new Criteria(Column.getColumn("ConfFile", "URL"),"mdh-hr-asset-module-entries.xml",Criteria.ENDS_WITH));
				skipCriteria = skipCriteria.or(new Criteria(Column.getColumn("ConfFile", "URL"),"mdh-blank-asset-module-entries.xml",Criteria.ENDS_WITH));

				Iterator it = confFileDO.getRows("ConfFile",skipCriteria);
				while(it.hasNext()){
					rowObj = (Row)it.next();
					url = (String)rowObj.get("URL");
					// Cuts at the first "conf", e.g.
					// "/opt/app/server/conf/Helpdesk/sample-entries.xml" becomes
					// "conf/Helpdesk/sample-entries.xml". A URL without "conf" makes substring
					// throw, which ends the loop through the catch below.
					url = url.substring(url.indexOf("conf"));
					// The contains check keeps database rows from duplicating entries already in
					// the list.
					if(!skipXMLList.contains(url))
						skipXMLList.add(url);
				}
			}
		}catch(Exception e){
			// Entries added before a failure stay in the list, and class initialisation still
			// completes.
			e.printStackTrace();
		}
	}
}

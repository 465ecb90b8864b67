/*
 * Serves the MSP settings admin page by moving settings between the request form and GlobalConfig
 * rows, which are keyed by CATEGORY and PARAMETER and hold the value in PARAMVALUE. In
 * performanceMonitoring mode it first reschedules or disables the PerformanceMonitoringSchedule
 * task. It then takes one of two paths on the shared MSPSettingsForm: a non-null save value writes
 * form fields to GlobalConfig, and otherwise values are read from GlobalConfig into the form. The
 * view modes also load the account, OTP and notification settings. Each path ends in the inherited
 * SettingsAction.execute, whose forward is returned.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.admin.util.AdminUtil;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.helpdesk.action.DetailedMSPSupportZipUtil;
import com.adventnet.servicedesk.setup.form.MSPSettingsForm;
import com.adventnet.servicedesk.setup.form.SettingsForm;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.utils.FeatureConfigurator;
import com.calvodex.servicedesk.utils.MSPAdminSettingsUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Adds MSP-specific settings around the shared SettingsAction flow; the superclass call runs last
 * so it sees the form as this class left it.
 */
public class MSPSettingsAction extends SettingsAction
{
    /**
     * One logger shared by all requests, used for schedule changes and for failures caught during
     * save or load.
     */
    private static Logger logger = Logger.getLogger(MSPSettingsAction.class.getName());
    
    /**
     * Runs in three stages: the performance-monitoring block (only for that mode), then the save
     * branch or the load branch, then the view-mode population. After all of these it delegates to
     * the superclass. A performanceMonitoring request still falls through to the later stages
     * after the schedule work.
     */
    public ActionForward execute(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response) throws Exception{
        String mode = request.getParameter("mode");
        
        // Only this mode needs a POST request; other modes pass through without a method check.
        if(mode != null && mode.equals("performanceMonitoring")){
            if (!"POST".equals(request.getMethod())) {
                // A non-POST request here gets status 400 and the AuthError forward, so none of
                // the later stages run.
                response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                return mapping.findForward("AuthError");
            }
            // This parameter is read with equalsIgnoreCase below without a null check, so it must
            // be present in this mode. Any value other than true or false skips the schedule work
            // entirely.
            String perMonitor = request.getParameter("performanceMonitoring");
            AdminUtil adUtil = AdminUtil.getInstance();
            String taskTemplateName = "PerformanceMonitoringTemplate";
            
            if(perMonitor.equalsIgnoreCase("true")){//Check whether the performance monitoring is enabled or disabled
                
                String tablesForPerfAnalysis = request.getParameter("tableDetailsForPerformanceAnalysis");
                // Default period of 1 when timeInterval is absent; the unit is fixed to Minutes
                // further down, so timeInterval=15 gives a 15-minute period.
                long timePeriod = 1L;
                String timeInterval = request.getParameter("timeInterval");
                if (timeInterval != null) {
                    // A non-numeric timeInterval throws NumberFormatException out of execute
                    // before any schedule row is touched.
                    timePeriod = new Long(timeInterval).longValue(); // No I18N
                }
                String CPULimit = request.getParameter("CPULimit");
                // Each threshold is stored under the PerformanceMonitor category only when its
                // parameter was sent; a missing CPULimit leaves the stored value unchanged.
                checkParameterForPerformance("CPULimit", CPULimit);
                String FreeMemoryLimit = request.getParameter("FreeMemoryLimit");
                checkParameterForPerformance("FreeMemoryLimit", FreeMemoryLimit);
                
                // Looks up the existing schedule by its exact name to find which task inputs
                // belong to it.
                Criteria c = new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), "PerformanceMonitoringSchedule", Criteria.EQUAL); // No I18N
                Long taskId = (Long) DBUtilities.getInstance().getResultObject("Schedule", c, "SCHEDULE_ID");
                
                if (taskId != null) {
                    // Removes the old Task_Input rows of that schedule before a new task is
                    // scheduled below. Without this step the old inputs would stay next to the new
                    // one.
                    c = new Criteria(Column.getColumn("Task_Input", "SCHEDULE_ID"), taskId, Criteria.EQUAL); // No I18N
                    ResourcesUtil.getInstance().delete(c);
                }
                
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); // No I18N
                // The new start date is the current server time, formatted to match the pattern
                // used when it is written into START_DATE.
                String startDateStr = sdf.format(new Date(System.currentTimeMillis()));
                String unit = "Minutes";// No I18N
                
                // Reads the schedule together with its Periodic row. The inner join means a
                // schedule with no Periodic row leaves the Periodic table out of the result.
                SelectQuery sq = new SelectQueryImpl(Table.getTable("Schedule")); // No I18N
                sq.addSelectColumn(Column.getColumn("Schedule", "SCHEDULE_ID")); // No I18N
                sq.addSelectColumn(Column.getColumn("Schedule", "SCHEDULE_NAME")); // No I18N
                sq.addSelectColumn(Column.getColumn("Periodic", "SCHEDULE_ID")); // No I18N
                sq.addSelectColumn(Column.getColumn("Periodic", "START_DATE")); // No I18N
                sq.addSelectColumn(Column.getColumn("Periodic", "TIME_PERIOD")); // No I18N
                sq.addSelectColumn(Column.getColumn("Periodic", "UNIT_OF_TIME")); // No I18N
                
                // LIKE is used with a pattern that has no wildcards, so in practice it matches the
                // same name as the EQUAL lookup above.
                c = new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), "PerformanceMonitoringSchedule", Criteria.LIKE); // No I18N
                sq.setCriteria(c);
                
                Join joinA = new Join("Schedule", "Periodic", new String[] { "SCHEDULE_ID" }, new String[] { "SCHEDULE_ID" }, Join.INNER_JOIN);
                sq.addJoin(joinA);
                
                DataObject pObj = DataAccessUtil.getInstance().get(sq);
                // Only the first Periodic row is edited. Period, unit and start date are each
                // written only when they differ from the stored values.
                if (pObj.containsTable("Periodic")) {// No I18N
                    Row periodicRow = pObj.getFirstRow("Periodic");// No I18N
                    Long time = (Long) periodicRow.get("TIME_PERIOD");// No I18N
                    String u = (String) periodicRow.get("UNIT_OF_TIME");// No I18N
                    
                    // Example: a stored TIME_PERIOD of 5 and a requested timeInterval of 15 sets
                    // the row to 15.
                    if (time.longValue() != timePeriod) {
                        // Time Period changed
                        periodicRow.set("TIME_PERIOD", timePeriod);// No I18N
                    }
                    
                    if (unit != null) {
                        if (!u.equals(unit)) {
                            periodicRow.set("UNIT_OF_TIME", unit);// No I18N
                        }
                    }
                    // The stored START_DATE is compared through its Date.toString form against the
                    // freshly formatted string. When the two strings differ, the current time
                    // string is written.
                    if (startDateStr != null && !"".equals(startDateStr.trim())) { // START_DATE
                        Date sDate = (Date) periodicRow.get("START_DATE");// No I18N
                        String sDateStr = null;
                        if (sDate != null) {
                            sDateStr = sDate.toString();
                        }
                        if (!startDateStr.equals(sDateStr)) {
                            logger.log(Level.INFO, "SETTING startDateStr in  periodicRow : {0} ", startDateStr);//No I18N
                            periodicRow.set("START_DATE", startDateStr);
                        }
                    }
                    
                    // The row changes must be registered on the data object before it is handed to
                    // update, or the persisted row stays as it was.
                    pObj.updateRow(periodicRow);
                    logger.log(Level.INFO, "Going to update time period : {0} ", periodicRow);
                    ResourcesUtil.getInstance().update(pObj);
                } else {
                    // Without a Periodic row the period is left unchanged, but execution still
                    // goes on to schedule a new task below.
                    logger.log(Level.SEVERE, "<<<<<< TABLE PERIODIC NOT FOUND IN DATA OBJECT FOR " + taskTemplateName + " >>>>>>>");// No I18N
                    logger.log(Level.SEVERE, "<<<<<< " + taskTemplateName + " TASK SCHEDULE PERIOD NOT UPDATED >>>>>");// No I18N
                }
                
                logger.log(Level.INFO, "Going to add new schedule.");// No I18N
                
                // The new task gets one empty Task_Input row; the scheduler call fills in the
                // rest.
                DataObject spTaskInput = ResourcesUtil.getInstance().constructDataObject();
                Row taskInputRow = new Row("Task_Input");// No I18N
                spTaskInput.addRow(taskInputRow);
                logger.log(Level.INFO, "Task Input added : {0} ", spTaskInput);// No I18N
                logger.log(Level.INFO, "Going to schedule rediscovery task : "); // No I18N
                
                // Schedules under the schedule name and the template name with the numeric
                // arguments 2, 500 and -1 in the CommonActivities pool. The returned data object
                // replaces the local one and is only logged.
                spTaskInput = adUtil.getScheduler().scheduleTask("PerformanceMonitoringSchedule", "PerformanceMonitoringTemplate", spTaskInput, 2, 500, -1, "CommonActivities"); // No I18N 
                
                logger.log(Level.INFO, "Task added : {0}", spTaskInput);// No I18N
                // When asked for, the table data is also logged for performance analysis once the
                // task has been scheduled.
                if("true".equalsIgnoreCase(tablesForPerfAnalysis)){
                    DetailedMSPSupportZipUtil.logTableData();
                }
            }else if(perMonitor.equalsIgnoreCase("false")){
                
                logger.log(Level.INFO, "Going to Disable PerformanceMonitoringschedule : "+taskTemplateName); // No I18N
                // Disabling goes through the task found by template name rather than through the
                // Schedule lookup used when enabling.
                DataObject dObject = adUtil.getExistingTask(taskTemplateName);
                logger.log(Level.FINE, "Existing schedule : {0}", dObject); // No I18N
                // An empty result means there is nothing to disable; only a log line is written.
                if (dObject.isEmpty()) {
                    logger.log(Level.INFO, "{0} schedule task is not currently scheduled.", taskTemplateName);// No I18N
                }else{
                    Iterator iterator = dObject.getRows("Task_Input"); // No I18N
                    while (iterator.hasNext()) {
                        Row row = (Row) iterator.next();
                        // An ADMIN_STATUS of 4 is treated here as already disabled. Every other
                        // row is moved to 4 through the scheduler, so rows left over from earlier
                        // runs are turned off too.
                        Integer opStatus = (Integer) row.get("ADMIN_STATUS");// No I18N
                        if (opStatus.intValue() != 4) {
                            Long instanceId = (Long) row.get("INSTANCE_ID");// No I18N
                            adUtil.getScheduler().setTaskInputAdminStatus(instanceId, 4);
                            logger.log(Level.INFO, "Unscheduled task : {0}", row);// No I18N
                        }
                        else {
                            logger.log(Level.INFO, "The task is already disabled : {0}", row);// No I18N
                        }
                    }
                }
            }
        }
        // The cast assumes the mapping binds an MSPSettingsForm; the same form carries values into
        // the save path and out of the load path.
        MSPSettingsForm f=(MSPSettingsForm)form;
        String save=f.getSave();
        String from=request.getParameter("from");
        String headSubmit = f.getHeadSubmit(); // NO I18N
        // These account, OTP, sales-rep and unknown-user settings are saved either on an updateESM
        // request without headSubmit, or on a save when MDH is not set up. An MDH setup with a
        // save skips them here.
        if (("updateESM".equals(mode) && headSubmit==null) || (save!=null && !MDHSettings.getInstance().isMDHSetup())) {
        	// The four helpers share one try. An exception in any of them skips the ones after it,
        	// logs the error, and adds the generic save-failure message.
        	try {
    			setDomainBasedRequesterAssociation(f);
    			setAccountAutoAddition(f);	     
    	        setAccountAutoAdditionNotification(f);
    	        updateOTPLoginConfig(f);
    		} catch (Exception e) {
    			e.printStackTrace();
                logger.log(Level.SEVERE, "Exception while saving Add Account based on domain name is ", e);//No I18N
                ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SettingsAction.failure.save"), true);
    		}
    	    // Kept in its own try so that a failure in the account settings above does not stop
    	    // the sales-rep role update.
    	    try 
            {
    	    	updateRolesForSalesRep(f);
            }
            catch(Exception e)
            {
                logger.log(Level.SEVERE, "Exception while saving the settings of Create request for Account Manager ",e);//No I18N
                ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SettingsAction.failure.save"), true);
            }
            // Also kept separate, so the unknown-requester approval is saved even when the earlier
            // groups fail.
            try {
            	setunknownUsersApproval(f);
            } catch (Exception e) {
            	e.printStackTrace();
            	logger.log(Level.SEVERE, "Exception while saving the settings of add Unknown Requester as setting", e);//No I18N
            	ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SettingsAction.failure.save"), true);
            }
        	
        }

        // The save branch writes each form field to GlobalConfig, mostly with the same upsert
        // pattern: fetch by CATEGORY and PARAMETER, update the row if found, otherwise add a new
        // row.
        if(save!=null){
            // The problems visibility flag is saved only when the problem module is enabled;
            // otherwise the stored value is left as is.
            if(ServiceDeskUtil.getInstance().isModuleEnabled("ProblemModule")){
                String showMSPProblems=f.getShowMSPProblems();
                Criteria qCrit=new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "PortalSettings", Criteria.EQUAL);
                Criteria qCrit1=new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"),"ShowMSPProblems",Criteria.EQUAL); 
                DataObject dataObject=DataAccessUtil.getInstance().get("GlobalConfig",qCrit.and(qCrit1));
                Row gRow;
                if(dataObject.containsTable("GlobalConfig")){
                    gRow = dataObject.getRow("GlobalConfig");
                    gRow.set("PARAMVALUE",showMSPProblems);
                    dataObject.updateRow(gRow);
                    ResourcesUtil.getInstance().update(dataObject);
                }
                else{
                    dataObject = ResourcesUtil.getInstance().constructDataObject();
                    gRow = new Row("GlobalConfig");
                    gRow.set("CATEGORY","PortalSettings");
                    gRow.set("PARAMETER","ShowMSPProblems");
                    gRow.set("PARAMVALUE",showMSPProblems);
                    dataObject.addRow(gRow);
                    ResourcesUtil.getInstance().add(dataObject);
                }
                // After the upsert, an update query with the same criteria writes the same value
                // to every matching GlobalConfig row.
                UpdateQueryImpl uql=new UpdateQueryImpl("GlobalConfig");
                uql.setUpdateColumn("PARAMVALUE",showMSPProblems);
                uql.setCriteria(qCrit.and(qCrit1));
                ResourcesUtil.getInstance().update(uql);
            }
            // The usage-tracking flag is stored only outside IT360. Any form value other than
            // exactly "true", null included, stores "false".
            if(!ServiceDeskUtil.isIT360){
                String anonymousUsage=f.getMETrack();
                logger.log(Level.INFO, "Anonymous usage tracking: {0}", anonymousUsage);
                if("true".equals(anonymousUsage)){
                    UpdateQueryImpl uql = new UpdateQueryImpl("GlobalConfig");
                    // Only the existing METRACKER ENABLED row or rows are updated; no row is
                    // created if none exists.
                    Criteria crit1 = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "METRACKER", Criteria.LIKE,false);
                    crit1 = crit1.and( new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "ENABLED", Criteria.LIKE,false));
                    uql.setCriteria(crit1);
                    uql.setUpdateColumn("PARAMVALUE","true");
                    ResourcesUtil.getInstance().update(uql);
                }else{
                    UpdateQueryImpl uql = new UpdateQueryImpl("GlobalConfig");
                    Criteria crit1 = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "METRACKER", Criteria.LIKE,false);
                    crit1 = crit1.and( new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "ENABLED", Criteria.LIKE,false));
                    uql.setCriteria(crit1);
                    uql.setUpdateColumn("PARAMVALUE","false");
                    ResourcesUtil.getInstance().update(uql);
                }
            }
            // The worklog auto start/end time value is stored as the raw form string, so a null
            // form value is written as null.
            String autoFillWorklogStartAndEndTimeFromUI=f.getAutoFillWorklogStartAndEndTime();
            Criteria qCrit=new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "WORKLOG", Criteria.EQUAL);
            Criteria qCrit1=new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"),"AUTO_START_AND_END_TIME",Criteria.EQUAL); 
            DataObject dataObject=DataAccessUtil.getInstance().get("GlobalConfig",qCrit.and(qCrit1));
            Row gRow;
            if(dataObject.containsTable("GlobalConfig")){
                gRow = dataObject.getRow("GlobalConfig");
                gRow.set("PARAMVALUE",autoFillWorklogStartAndEndTimeFromUI);
                dataObject.updateRow(gRow);
                ResourcesUtil.getInstance().update(dataObject);
            }
            else{
                dataObject = ResourcesUtil.getInstance().constructDataObject();
                gRow = new Row("GlobalConfig");
                gRow.set("CATEGORY","WORKLOG");
                gRow.set("PARAMETER","AUTO_START_AND_END_TIME");
                gRow.set("PARAMVALUE",autoFillWorklogStartAndEndTimeFromUI);
                dataObject.addRow(gRow);
                ResourcesUtil.getInstance().add(dataObject);
            }
            
            UpdateQueryImpl uql=new UpdateQueryImpl("GlobalConfig");
            uql.setUpdateColumn("PARAMVALUE",autoFillWorklogStartAndEndTimeFromUI);
            uql.setCriteria(qCrit.and(qCrit1));
            ResourcesUtil.getInstance().update(uql);

            //Show domain in self service portal login
            String showDomain=f.getShowMSPDomain();
            Criteria mspDomainCrit = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "LOGINPAGE", Criteria.EQUAL);
            Criteria mspDomainCrit1 = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"),"SHOWDOMAIN",Criteria.EQUAL); 
            DataObject showMSPDomainDO = DataAccessUtil.getInstance().get("GlobalConfig",mspDomainCrit.and(mspDomainCrit1));
            Row mspDomainRow ;
            if(showMSPDomainDO.containsTable("GlobalConfig")){
                mspDomainRow = showMSPDomainDO.getRow("GlobalConfig");
                mspDomainRow.set("PARAMVALUE",showDomain);
                showMSPDomainDO.updateRow(mspDomainRow);
                ResourcesUtil.getInstance().update(showMSPDomainDO);
            }
            else{
                showMSPDomainDO = ResourcesUtil.getInstance().constructDataObject();
                mspDomainRow = new Row("GlobalConfig");
                mspDomainRow.set("CATEGORY","LOGINPAGE");
                mspDomainRow.set("PARAMETER","SHOWDOMAIN");
                mspDomainRow.set("PARAMVALUE",showDomain);
                showMSPDomainDO.addRow(mspDomainRow);
                ResourcesUtil.getInstance().add(showMSPDomainDO);
            }
			// String.valueOf on the boolean form flag always yields "true" or "false", which the
			// load branch parses back with Boolean.valueOf.
			String enableonholdSchedulerfromUI=String.valueOf(f.getEnableonholdscheduler());
            Criteria onholdscheduleCrit=new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "ONHOLDSCHEDULER", Criteria.EQUAL);
            Criteria onholdscheduleCrit1=new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"),"ON_HOLD_SCHEDULE",Criteria.EQUAL); 
            DataObject onholdscheduledataObject=DataAccessUtil.getInstance().get("GlobalConfig",onholdscheduleCrit.and(onholdscheduleCrit1));
            Row oGRow;
            if(onholdscheduledataObject.containsTable("GlobalConfig")){
            	oGRow = onholdscheduledataObject.getRow("GlobalConfig");
            	oGRow.set("PARAMVALUE",enableonholdSchedulerfromUI);
            	onholdscheduledataObject.updateRow(oGRow);
                ResourcesUtil.getInstance().update(onholdscheduledataObject);
            }
            else{
            	onholdscheduledataObject = ResourcesUtil.getInstance().constructDataObject();
            	oGRow = new Row("GlobalConfig");
            	oGRow.set("CATEGORY","ONHOLDSCHEDULER");
            	oGRow.set("PARAMETER","ON_HOLD_SCHEDULE");
            	oGRow.set("PARAMVALUE",enableonholdSchedulerfromUI);
            	onholdscheduledataObject.addRow(oGRow);
                ResourcesUtil.getInstance().add(onholdscheduledataObject);
            }
            
            UpdateQueryImpl onholduql=new UpdateQueryImpl("GlobalConfig");
            onholduql.setUpdateColumn("PARAMVALUE",enableonholdSchedulerfromUI);
            onholduql.setCriteria(onholdscheduleCrit.and(onholdscheduleCrit1));
            ResourcesUtil.getInstance().update(onholduql);
            
            // Topic groups are handled only when the feature flag is on and the Solutions module
            // is enabled.
            if (FeatureConfigurator.IS_TOPICGROUPS_ENABLED && ServiceDeskUtil.getInstance().isModuleEnabled("Solutions")) {
				// The user-group to topic-group switch runs before the flag is stored. It runs
				// only when enabling; storing false does not call anything that reverses it.
				if (f.getEnabletopicgroups()) {
					MSPAdminSettingsUtil.getInstance().switchUserGroupToTopicGroup();
				}
				String enabletopicgroupfromUI=String.valueOf(f.getEnabletopicgroups());
	            Criteria topicgroupCrit=new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "SOLUTION", Criteria.EQUAL);
	            Criteria topicgroupCrit1=new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"),"TOPICGROUP",Criteria.EQUAL); 
	            DataObject topicgroupdataObject=DataAccessUtil.getInstance().get("GlobalConfig",topicgroupCrit.and(topicgroupCrit1));
	            Row tGRow;
	            if(topicgroupdataObject.containsTable("GlobalConfig")){
	            	tGRow = topicgroupdataObject.getRow("GlobalConfig");
	            	tGRow.set("PARAMVALUE",enabletopicgroupfromUI);
	            	topicgroupdataObject.updateRow(tGRow);
	                ResourcesUtil.getInstance().update(topicgroupdataObject);
	            }
	            else{
	            	topicgroupdataObject = ResourcesUtil.getInstance().constructDataObject();
	            	tGRow = new Row("GlobalConfig");
	            	tGRow.set("CATEGORY","SOLUTION");
	            	tGRow.set("PARAMETER","TOPICGROUP");
	            	tGRow.set("PARAMVALUE",enabletopicgroupfromUI);
	            	topicgroupdataObject.addRow(tGRow);
	                ResourcesUtil.getInstance().add(topicgroupdataObject);
	            }
			}
            // The site-wide asset view setting is handled only outside the asset build.
            if (! ServiceDeskUtil.getInstance().isAssetBuild() ) {
                // Stored as "true" or "false" text, defaulting to "false" unless the form flag is
                // set.
                String showAllSiteAssets = "false";
                if(f.getShowAllSites()) {
                    showAllSiteAssets = "true";
                }
                Criteria cri1 = new Criteria(Column.getColumn("GlobalConfig","CATEGORY"),"Requester_WOAssetView",Criteria.EQUAL);
                Criteria cri2 = new Criteria(Column.getColumn("GlobalConfig","PARAMETER"),"View_All_Sites",Criteria.EQUAL);
                // Existence is checked against the cached GlobalConfig data rather than a fresh
                // read. The update itself then goes to the database through an update query.
                DataObject showSiteDO = ServiceDeskUtil.getInstance().getGlobalConfigCache();
                Row gRow1 = showSiteDO.getRow("GlobalConfig",cri1.and(cri2));
                if (gRow1 != null) {
                    UpdateQueryImpl uql1 = new UpdateQueryImpl("GlobalConfig");
                    uql1.setCriteria(cri1.and(cri2));
                    uql1.setUpdateColumn("PARAMVALUE", showAllSiteAssets);
                    ResourcesUtil.getInstance().update(uql1);
                }
                else {
                    showSiteDO = ResourcesUtil.getInstance().constructDataObject();
                    gRow1 = new Row("GlobalConfig");
                    gRow1.set("CATEGORY", "Requester_WOAssetView");
                    gRow1.set("PARAMETER", "View_All_Sites");
                    gRow1.set("PARAMVALUE", showAllSiteAssets);
                    showSiteDO.addRow(gRow1);
                    ResourcesUtil.getInstance().add(showSiteDO);
                }
            }
            // Each helper below stores a single setting, and they share no state, so their order
            // only matters for which one throws first; an exception here leaves the later settings
            // unsaved.
            getfirstResponseAutoCheck(f,"NotesAddition");
            getfirstResponseAutoCheck(f,"WorklogAddition");
            updateWorkLogFreezeUponInDB(f);
            updateWorklogMarkAsBilledInDB(f);
            updateDiffHoursBasedOnSLAConfig(f);
            // The login-survey setting is written only when the Survey module is enabled.
            if(ServiceDeskUtil.getInstance().isModuleEnabled("Survey")){
                EnableorDisableLoginSurvey(f);
            }
            updateAccMandatoryForGeneralTasks(f);
        }
        else{
            // The load branch fills the form from GlobalConfig. Every read is in one try, so the
            // first failure skips the remaining fields and reports through the failure message and
            // the system log.
            try{
                if(ServiceDeskUtil.getInstance().isModuleEnabled("ProblemModule")){
                    boolean isEnabled = false;
                    Criteria crit=new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "PortalSettings", Criteria.EQUAL);
                    Criteria crit1=new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"),"ShowMSPProblems",Criteria.EQUAL); 
                    DataObject dataObject=DataAccessUtil.getInstance().get("GlobalConfig",crit.and(crit1));
                    // With no stored row the flag stays false, so the form shows "false".
                    if(dataObject.containsTable("GlobalConfig")){
                        String isSelected=(String)dataObject.getFirstValue("GlobalConfig","PARAMVALUE");
                        if(isSelected.equals("true")){
                            isEnabled=true;
                        }
                        else{
                            isEnabled=false;
                        }
                    }
                    if (isEnabled) {
                        f.setShowMSPProblems("true");
                    }
                    else {
                        f.setShowMSPProblems("false");
                    }
                }
                // Uses the helper's METracker check rather than reading the row directly; any
                // non-IT360 load always sets the form to "true" or "false".
                if (! ServiceDeskUtil.isIT360 ) { //no i18n
                    if(ServiceDeskUtil.getInstance().isMETrackerEnabled()){
                        f.setMETrack("true");
                    }else{
                        f.setMETrack("false");
                    }
                }
                
                Criteria qCrit=new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "WORKLOG", Criteria.EQUAL);
                Criteria qCrit1=new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"),"AUTO_START_AND_END_TIME",Criteria.EQUAL); 
                DataObject dataObject=DataAccessUtil.getInstance().get("GlobalConfig",qCrit.and(qCrit1));
                
                String autoFillWorklogStartAndEndTimeFromDB;
                if(dataObject.containsTable("GlobalConfig")){// No I18N
                    autoFillWorklogStartAndEndTimeFromDB=(String)dataObject.getFirstValue("GlobalConfig","PARAMVALUE");// No I18N
                }else{
                    // A missing row defaults auto-fill of worklog start and end times to "true".
                    autoFillWorklogStartAndEndTimeFromDB = "true";// No I18N
                }
                
                f.setAutoFillWorklogStartAndEndTime(autoFillWorklogStartAndEndTimeFromDB);
                
                Criteria mspDomainCrit = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "LOGINPAGE", Criteria.EQUAL);
                Criteria mspDomainCrit1 = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"),"SHOWDOMAIN",Criteria.EQUAL); 
                DataObject mspDomainObject = DataAccessUtil.getInstance().get("GlobalConfig",mspDomainCrit.and(mspDomainCrit1));
                String showMSPDomain ;
                if(mspDomainObject.containsTable("GlobalConfig")){
                    showMSPDomain = (String)mspDomainObject.getFirstValue("GlobalConfig","PARAMVALUE");// No I18N
                }
                else{
                    // A missing row defaults the domain display option to All_Accounts.
                    showMSPDomain = "All_Accounts";
                }
                f.setShowMSPDomain(showMSPDomain);
                
                
				Criteria onholdCrit=new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "ONHOLDSCHEDULER", Criteria.EQUAL);
                Criteria onholdCrit1=new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"),"ON_HOLD_SCHEDULE",Criteria.EQUAL); 
                DataObject onholddataObject=DataAccessUtil.getInstance().get("GlobalConfig",onholdCrit.and(onholdCrit1));
                String enableonholdSchedulerfromDB;
                if(onholddataObject.containsTable("GlobalConfig")){// No I18N
                	enableonholdSchedulerfromDB=(String)onholddataObject.getFirstValue("GlobalConfig","PARAMVALUE");// No I18N
                }else{
                	// A missing row defaults the on-hold scheduler to enabled. Boolean.valueOf
                	// then maps any stored text other than "true", ignoring case, to false.
                	enableonholdSchedulerfromDB = "true";// No I18N
                }
                
                f.setEnableonholdscheduler(Boolean.valueOf(enableonholdSchedulerfromDB));
				
				Criteria tgCrit=new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "SOLUTION", Criteria.EQUAL);
                Criteria tgCrit1=new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"),"TOPICGROUP",Criteria.EQUAL); 
                DataObject tgdataObject=DataAccessUtil.getInstance().get("GlobalConfig",tgCrit.and(tgCrit1));
                String enabletopicgroupfromDB;
                if(tgdataObject.containsTable("GlobalConfig")){// No I18N
                	enabletopicgroupfromDB=(String)tgdataObject.getFirstValue("GlobalConfig","PARAMVALUE");// No I18N
                }else{
                	// Topic groups default to disabled when no row exists. This value is loaded
                	// even when the feature flag or Solutions module would stop it from being
                	// saved.
                	enabletopicgroupfromDB = "false";// No I18N
                }
                
                f.setEnabletopicgroups(Boolean.valueOf(enabletopicgroupfromDB));
				
                // The form setters below each read their own GlobalConfig entry; the helpers that
                // find no value either leave the form field untouched or apply their own default.
                setfirstResponseAutoCheck(f,"NotesAddition");
                setfirstResponseAutoCheck(f,"WorklogAddition");
                setWorkLogFreezeUponInForm(f);
                setWorklogMarkAsBilledInForm(f);
                setAccMandatoryForGeneralTasks(f);
                setDiffHoursBasedOnSLAConfig(f);
                setLoginSurveyModeInForm(f);
            }catch (Exception e){
                e.printStackTrace();
                logger.log(Level.SEVERE, "Exception while saving the settings ",e);//No I18N
                ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SettingsAction.failure.save"), true);

                //System Log
                ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Self-Service Portal", "Error while saving the Self-Service Portal settings.", e.toString(), 1, 2); //NO I18N
            }
        }
        // The account, OTP, notification, sales-rep and unknown-user fields are loaded only for
        // the two view modes. These calls are outside any try, so an exception here ends execute.
        if("view".equals(mode) || "viewESM".equals(mode)) {
            setDomainBasedRequesterAssociationInForm(f);
        	setAccountAutoAdditioninForm(f);
        	setAutoAssignNotificationInForm(f);
        	setOTPLoginConfig(f);
        	setCreateRequestForSalesRep(f);
        	setunknownUsersApprovalInForm(f);
        }

        // The forward comes entirely from the superclass, which gets the same mapping, form,
        // request and response.
        ActionForward returnValue=super.execute(mapping,form,request,response);
        return returnValue;
   }
	
	/**
	 * Loads the sales-rep create-request flag through the inherited getHidePermissionToReq for the
	 * CreateRequests permission and the SCPSalesRep role.
	 */
	private void setCreateRequestForSalesRep(MSPSettingsForm f) throws Exception {
        f.setHideReqCreateForSalesRep(getHidePermissionToReq("CreateRequests", "SCPSalesRep"));
    }
    /**
     * Saves the sales-rep flag back through the inherited setRolesToRequester with the same
     * permission and role names used when loading.
     */
    private void updateRolesForSalesRep(MSPSettingsForm f) throws Exception {
    	boolean hideReqCreateForSalesRep = f.getHideReqCreateForSalesRep();
        setRolesToRequester(hideReqCreateForSalesRep, "CreateRequests", "SCPSalesRep");
    }
	
    /**
     * Reads the two OTP login entries under OTPBasedLogin, falling back to defaults when a row is
     * missing.
     */
    private void setOTPLoginConfig(MSPSettingsForm f) throws Exception{
	    String isOTPloginEnabled;
	    String sendOTPOption;
	    Criteria logincri = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "OTPBasedLogin", Criteria.EQUAL);
        logincri = logincri.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"),"isOTPLoginEnabled",Criteria.EQUAL)); 
        DataObject loginObject = DataAccessUtil.getInstance().get("GlobalConfig",logincri);
        if(loginObject.containsTable("GlobalConfig")){
            isOTPloginEnabled = (String)loginObject.getFirstValue("GlobalConfig","PARAMVALUE");// No I18N
        }
        else{
            // With no stored row, OTP login is reported as enabled ("true").
            isOTPloginEnabled = "true";
        }
        f.setEnableOTPLogin(isOTPloginEnabled);
            
	    logincri = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "OTPBasedLogin", Criteria.EQUAL);
        logincri = logincri.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"),"ModeToSend",Criteria.EQUAL)); 
        loginObject = DataAccessUtil.getInstance().get("GlobalConfig",logincri);
        if(loginObject.containsTable("GlobalConfig")){
            sendOTPOption = (String)loginObject.getFirstValue("GlobalConfig","PARAMVALUE");// No I18N
        }
        else {
        	// With no stored row, the OTP delivery mode defaults to "e-mail".
        	sendOTPOption = "e-mail";
        }

        f.setSendOptionOTP(sendOTPOption);
    }
	
    /**
     * Saves both OTP settings through addOrUpdateGlobalConfig, under the same category and
     * parameter names that setOTPLoginConfig reads.
     */
    private void updateOTPLoginConfig(MSPSettingsForm f) throws Exception{
		ServiceDeskUtil.getInstance().addOrUpdateGlobalConfig("OTPBasedLogin", "isOTPLoginEnabled", f.getEnableOTPLogin());
		ServiceDeskUtil.getInstance().addOrUpdateGlobalConfig("OTPBasedLogin", "ModeToSend", f.getSendOptionOTP());
    }
    
    /**
     * Upserts one PerformanceMonitor threshold whose PARAMETER is the request parameter name. A
     * null value changes nothing.
     */
    private void checkParameterForPerformance(String params, String paramValue) throws Exception{
    	
		if (paramValue != null) {
			final Column column1 = Column.getColumn("GlobalConfig", "CATEGORY");
			final Column column2 = Column.getColumn("GlobalConfig", "PARAMETER");
			final Criteria crit1 = new Criteria(column1, "PerformanceMonitor", Criteria.EQUAL);
			final Criteria crit2 = new Criteria(column2, params, Criteria.EQUAL);
			Criteria criteria = crit1.and(crit2);
			DataObject serverDO = DataAccessUtil.getInstance().get("GlobalConfig", criteria);
			Row nameRow;
			// When no row exists, the new row is added to the empty data object that the fetch
			// returned.
			if (serverDO.isEmpty()) {
				nameRow = new Row("GlobalConfig");
				nameRow.set("CATEGORY", "PerformanceMonitor");
				nameRow.set("PARAMETER", params);
				nameRow.set("PARAMVALUE", paramValue);
				serverDO.addRow(nameRow);
				ResourcesUtil.getInstance().add(serverDO);
			} else {
				// When rows exist, PARAMVALUE is set on the fetched data before the update.
				// Example: CPULimit=80 with an existing row changes only its PARAMVALUE to "80".
				serverDO.set("GlobalConfig", "PARAMVALUE", paramValue);
				ResourcesUtil.getInstance().update(serverDO);
			}
		}
	}
    
    /**
     * Despite the get prefix this writes to the database. It stores the notes or worklog
     * first-response default under the category named by type.
     */
    private void getfirstResponseAutoCheck(MSPSettingsForm f,String type) throws Exception{
        String paramAddition = new String();
        // Only "NotesAddition" selects the notes value; any other type string stores the worklog
        // value.
        if("NotesAddition".equals(type)){
            paramAddition=f.getnotesAddition();
        }else{
            paramAddition=f.getworklogAddition();
        }
        
        // A null or empty form value is stored as "Disabled", so the entry always holds some text
        // after a save.
        if(paramAddition == null || "".equals(paramAddition)){
            paramAddition="Disabled";
        }
        Criteria Criteria1=new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), type, Criteria.EQUAL);
        Criteria Criteria11=new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"),"DefaultEnable",Criteria.EQUAL); 
        DataObject AdditionDO=DataAccessUtil.getInstance().get("GlobalConfig",Criteria1.and(Criteria11));
        if(AdditionDO.containsTable("GlobalConfig")){
            Row AdditionRow = AdditionDO.getRow("GlobalConfig");
            AdditionRow.set("PARAMVALUE",paramAddition);
            AdditionDO.updateRow(AdditionRow);
            ResourcesUtil.getInstance().update(AdditionDO);
        }else{
        	AdditionDO = ResourcesUtil.getInstance().constructDataObject();
        	Row AdditionRow = new Row("GlobalConfig");
        	AdditionRow.set("CATEGORY",type);
        	AdditionRow.set("PARAMETER","DefaultEnable");
        	AdditionRow.set("PARAMVALUE",paramAddition);
        	AdditionDO.addRow(AdditionRow);
        	ResourcesUtil.getInstance().add(AdditionDO);
        }
    }
	
    /**
     * Reads the DefaultEnable entry for the given type back into the matching form field.
     */
    private void setfirstResponseAutoCheck(MSPSettingsForm f,String type) throws Exception{
        Criteria Criteria1=new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), type, Criteria.EQUAL);
        Criteria Criteria11=new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"),"DefaultEnable",Criteria.EQUAL); 
        DataObject AdditionDO=DataAccessUtil.getInstance().get("GlobalConfig",Criteria1.and(Criteria11));
        // If no row exists, the form field is left as it was and not reset.
        if(AdditionDO.containsTable("GlobalConfig")){
            String paramAddition=(String)AdditionDO.getFirstValue("GlobalConfig","PARAMVALUE"); // No i18n
            // Only an exact "Enabled" turns the setting on. Any other stored text, null included,
            // sets the matching field to "Disabled".
            if(paramAddition!=null && paramAddition.equals("Enabled")){
                if("NotesAddition".equals(type)){
                    f.setnotesAddition("Enabled"); // No i18n
                }
                else{
                    f.setworklogAddition("Enabled"); // No i18n
                }
            }
            else if("NotesAddition".equals(type)){
                f.setnotesAddition("Disabled"); // No i18n
            }
            else{
                f.setworklogAddition("Disabled"); // No i18n
            }
        }
    }

    /**
     * Maps the stored freeze rule to the lower-case form values the page uses.
     */
    private void setWorkLogFreezeUponInForm(MSPSettingsForm f) throws Exception
    {
        Criteria globalConfigCrit = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "WorkLog", Criteria.EQUAL); // No I18N
        globalConfigCrit = globalConfigCrit.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "MarkAsFreezed", Criteria.EQUAL));

        final String freezeUpon = (String) DBUtilities.getInstance().getResultObject("GlobalConfig", globalConfigCrit, "PARAMVALUE"); // No I18N
        // "BILLED" in any case selects billed. Everything else, including a missing row (null),
        // shows "paid".
        if("BILLED".equalsIgnoreCase(freezeUpon))
        {
            f.setWorkLogFreezeUpon("billed");
        }
        else
        {
            f.setWorkLogFreezeUpon("paid");
        }
            
    }
    
    /**
     * The reverse mapping: "billed" in any case is stored as BILLED and any other value as PAID. A
     * round trip keeps billed as billed and turns everything else into paid.
     */
    private void updateWorkLogFreezeUponInDB(MSPSettingsForm f) throws Exception
    {
        if("billed".equalsIgnoreCase(f.getWorkLogFreezeUpon()))
        {
            ServiceDeskUtil.getInstance().addOrUpdateGlobalConfig("WorkLog", "MarkAsFreezed", "BILLED");
        }
        else
        {
            ServiceDeskUtil.getInstance().addOrUpdateGlobalConfig("WorkLog", "MarkAsFreezed", "PAID");
        }
    }

    /**
     * Copies the stored value as is, so the form field is null when no row exists.
     */
    private void setWorklogMarkAsBilledInForm(MSPSettingsForm f) throws Exception
    {
        Criteria globalConfigCrit = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "WorkLog", Criteria.EQUAL); // No I18N
        globalConfigCrit = globalConfigCrit.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "MarkAsBilledAndPaid", Criteria.EQUAL));

        final String markAsBilledEnabled = (String) DBUtilities.getInstance().getResultObject("GlobalConfig", globalConfigCrit, "PARAMVALUE"); // No I18N
        
        f.setWorklogMarkAsBilled(markAsBilledEnabled);
    }

    /**
     * Writes the form value unchanged, under the same WorkLog category and parameter that
     * setWorklogMarkAsBilledInForm reads.
     */
    private void updateWorklogMarkAsBilledInDB(MSPSettingsForm f) throws Exception
    {
        ServiceDeskUtil.getInstance().addOrUpdateGlobalConfig("WorkLog", "MarkAsBilledAndPaid", f.getWorklogMarkAsBilled());
    }

    /**
     * Gets the account-mandatory flag for general tasks from MSPDeskUtil rather than reading
     * GlobalConfig here.
     */
    private void setAccMandatoryForGeneralTasks(MSPSettingsForm f) throws Exception
    {
        f.setGeneralTasksAccountMandatory(MSPDeskUtil.getInstance().getGeneralTaskAccountMandatory());
    }

    /**
     * String.valueOf turns the form flag into text before it is stored under GeneralTasks
     * ACCOUNT_MANDATORY.
     */
    private void updateAccMandatoryForGeneralTasks(MSPSettingsForm f) throws Exception
    {
        ServiceDeskUtil.getInstance().addOrUpdateGlobalConfig("GeneralTasks", "ACCOUNT_MANDATORY", String.valueOf(f.getGeneralTasksAccountMandatory())); //NO I18N
    }
    
    /**
     * Uses the upper-case WORKLOG category, which is a different string from the WorkLog category
     * of the freeze and billing entries. The read and the write below must keep the same spelling.
     */
    private void setDiffHoursBasedOnSLAConfig(MSPSettingsForm f) throws Exception
    {
        Criteria globalConfigCrit = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "WORKLOG", Criteria.EQUAL); // No I18N
        globalConfigCrit = globalConfigCrit.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "SHOW_DIFF_HOURS_SLA_BASED", Criteria.EQUAL));

        final String showDiffHoursBasedOnSLA = (String) DBUtilities.getInstance().getResultObject("GlobalConfig", globalConfigCrit, "PARAMVALUE"); // No I18N
        
        // Normalizes to "true" or "false": "true" in any case stays true, and any other value or a
        // missing row becomes false.
        if("true".equalsIgnoreCase(showDiffHoursBasedOnSLA)) {
            f.setshowDiffHoursBasedOnSLA("true");
        }
        else {
        	f.setshowDiffHoursBasedOnSLA("false");
        }
    }

    private void updateDiffHoursBasedOnSLAConfig(MSPSettingsForm f) throws Exception
    {
        // Stores the raw form value, so whatever the form holds is written back unchanged.
        ServiceDeskUtil.getInstance().addOrUpdateGlobalConfig("WORKLOG", "SHOW_DIFF_HOURS_SLA_BASED", f.getshowDiffHoursBasedOnSLA());
    }
    /**
     * A missing row shows the domain-based requester association as "false"; any stored text is
     * passed to the form unchanged.
     */
    private void setDomainBasedRequesterAssociationInForm(MSPSettingsForm f) throws Exception{
    	Criteria globalConfigCrit=new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "RequesterAssociation", Criteria.EQUAL);
        globalConfigCrit = globalConfigCrit.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"),"DomainBasedRequesterAssociation",Criteria.EQUAL));
        String enabled= (String) DBUtilities.getInstance().getResultObject("GlobalConfig",globalConfigCrit,"PARAMVALUE"); // No I18N 
        if(enabled!=null){
        	f.setDomainBasedRequesterAssociation(enabled);
        } else {
        	f.setDomainBasedRequesterAssociation("false");
        }
    }
    /**
     * Writes the form value unchanged under RequesterAssociation, the same key read by
     * setDomainBasedRequesterAssociationInForm.
     */
    private void setDomainBasedRequesterAssociation(MSPSettingsForm f) throws Exception{
    	String enabled= f.getDomainBasedRequesterAssociation();
        ServiceDeskUtil.getInstance().addOrUpdateGlobalConfig("RequesterAssociation", "DomainBasedRequesterAssociation", enabled);
    }
    /**
     * A missing row shows account auto-addition as "false"; otherwise the stored text is used as
     * is.
     */
    private void setAccountAutoAdditioninForm(MSPSettingsForm f) throws Exception {
        Criteria globalConfigCrit=new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "AccountAutoAddition", Criteria.EQUAL);
        globalConfigCrit = globalConfigCrit.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"),"Enabled",Criteria.EQUAL));
        String enabled= (String) DBUtilities.getInstance().getResultObject("GlobalConfig",globalConfigCrit,"PARAMVALUE"); // No I18N 
        if(enabled!=null){
            f.setAccountAutoAddition(enabled);
        }else{
            f.setAccountAutoAddition("false");
        }
    }
    /**
     * Unlike the neighbouring loaders, this one has no default: a missing row leaves the form
     * field unchanged.
     */
    private void setunknownUsersApprovalInForm(MSPSettingsForm f) throws Exception {
    	Criteria crit1 = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "SSP_TERNARY_VIEW", Criteria.EQUAL);
    	Criteria crit2 = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "DEFAULT_REQUESTER_APPROVAL", Criteria.EQUAL);
    	crit1 = crit1.and(crit2);
    	String value = (String) DBUtilities.getInstance().getResultObject("GlobalConfig", crit1, "PARAMVALUE"); //NO Need I18N
    	if (value != null) {
    		f.setunknownUsersApproval(value);
    	}
    }
    /**
     * Writes the form value unchanged under the AccountAutoAddition category.
     */
    private void setAccountAutoAddition(MSPSettingsForm f) throws Exception{
        String enabled= f.getAccountAutoAddition();
        ServiceDeskUtil.getInstance().addOrUpdateGlobalConfig("AccountAutoAddition", "Enabled", enabled);
    }
    /**
     * Only exactly "true" enables the notification and rebuilds its recipient list. Any other
     * value, null included, stores "false" and leaves the recipients unchanged.
     */
    private void setAccountAutoAdditionNotification(MSPSettingsForm f) throws Exception{
       
        String enabled= f.getAutoAssignNotification();
        String prev_value= (String) ServiceDeskUtil.getInstance().getGlobalConfigParamValue("AutoAssignNotification", "Enabled");
        if(enabled != null && enabled.equals("true")){
        	ServiceDeskUtil.getInstance().addOrUpdateGlobalConfig("AutoAssignNotification", "Enabled", enabled);
        	populateAutoAssociateNotification(f);
        } else {
        	ServiceDeskUtil.getInstance().addOrUpdateGlobalConfig("AutoAssignNotification", "Enabled", "false");
        }
        
    }
    /**
     * Replaces the recipient group: it creates a new EscalateToMediator entry with one EscalateToN
     * row per selected user, points GlobalConfig at the new id, and then deletes the old mediator.
     */
    private void populateAutoAssociateNotification(MSPSettingsForm f)   throws Exception{
       
        // Must be a non-null comma-separated list of numeric user ids. Each piece is parsed with
        // new Long, so an empty or non-numeric piece throws NumberFormatException before anything
        // is saved.
        String selectedAutoAssignNotifyList=f.getSelectedAutoAssignNotifyList();
        String old_escToIDStr = (String)ServiceDeskUtil.getInstance().getGlobalConfigParamValue("AutoAssignNotification","ESCALATETOID"); 
        DataObject dataObject = ResourcesUtil.getInstance().constructDataObject();
        dataObject = ResourcesUtil.getInstance().constructDataObject();
        Row escRow = new Row("EscalateToMediator");// No I18N
        dataObject.addRow(escRow);
        // The ESCALATETOID read right after this call comes from the data object that
        // addAllHelpdeskData returns, so the user rows can only be linked after it.
        dataObject = MDHSettings.getInstance().addAllHelpdeskData(dataObject);
     	Long escToID = (Long) dataObject.getFirstValue("EscalateToMediator", "ESCALATETOID"); // No I18N
     	String userList[]=selectedAutoAssignNotifyList.split(",");
     	// Example: "5,9" adds two EscalateToN rows, USERID 5 and USERID 9, both carrying the new
     	// mediator's ESCALATETOID.
     	for(int cnt=0;cnt<userList.length;cnt++){
     		Row usrRow = new Row("EscalateToN");// No I18N
     		usrRow.set("ESCALATETOID",dataObject.getFirstValue("EscalateToMediator","ESCALATETOID")); // No I18N
    		usrRow.set("USERID", new Long(userList[cnt])); // No I18N 
    		dataObject.addRow(usrRow);
     	}
     	MDHSettings.getInstance().updateAllHelpdeskData(dataObject);
	
		// The new id is stored in GlobalConfig before the old mediator is deleted, and only when
		// an id was produced.
		if (escToID != null) {
			ServiceDeskUtil.getInstance().addOrUpdateGlobalConfig("AutoAssignNotification", "ESCALATETOID",
					escToID.toString());
		}
		// The old mediator found before the rebuild is removed by its id, matched as the string
		// read from GlobalConfig.
		if(old_escToIDStr!=null){
			Criteria cr = new Criteria(Column.getColumn("EscalateToMediator", "ESCALATETOID"), old_escToIDStr,
					Criteria.EQUAL);
			ResourcesUtil.getInstance().delete(cr);
		}
    }
    /**
     * Loads the enabled flag, defaulting to "false", and the current recipients as both an id list
     * and a display list of first names.
     */
    private void setAutoAssignNotificationInForm(MSPSettingsForm f) throws Exception {
       
        Criteria globalConfigCrit=new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "AutoAssignNotification", Criteria.EQUAL);
        globalConfigCrit = globalConfigCrit.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"),"Enabled",Criteria.EQUAL));
        String enabled= (String) DBUtilities.getInstance().getResultObject("GlobalConfig",globalConfigCrit,"PARAMVALUE"); // No I18N 
        if(enabled!=null){
            f.setAutoAssignNotification(enabled);
        }else{
            f.setAutoAssignNotification("false");
        }
        String escUser = null;
        String userNameStr = null;
        String escToIDStr = (String)ServiceDeskUtil.getInstance().getGlobalConfigParamValue("AutoAssignNotification","ESCALATETOID");// No I18N
       
            // With no stored id, or an id that resolves to no users, both recipient fields are set
            // to null below.
            if(escToIDStr!=null && !"".equals(escToIDStr)){
                Long escToID = new Long(escToIDStr);
                // The users linked to the stored mediator id are converted into the selected-id
                // string and into a list of first names looked up from AaaUser by USER_ID.
                Vector hash = MSPDeskUtil.getInstance().getNotifyUsersForAllHelpDesk(escToID);
                if(hash.size() > 0){
                    escUser = (String)StringUtil.getInstance().makeString(hash);
                    Vector userName = DBUtilities.getInstance().getResultVector("AaaUser", null, "USER_ID", "FIRST_NAME", hash);
                    // First names are joined with ", " for display, while escUser keeps the ids
                    // the save path expects back in selectedAutoAssignNotifyList.
                    userNameStr = StringUtil.getInstance().makeSeparatedString(userName, ", ");	
                }
            }
      
        f.setSelectedAutoAssignNotifyList(escUser);
        f.setAutoAssignNotifyList(userNameStr);
    }
    /**
     * Passes the stored RequiresLogin value to the form unchanged, null when nothing is stored.
     */
    private void setLoginSurveyModeInForm(MSPSettingsForm f) throws Exception{
        String hasLoginSurvey = (String)ServiceDeskUtil.getInstance().getGlobalConfigParamValue("Survey","RequiresLogin");// No I18N
        f.setLoginSurveyMode(hasLoginSurvey);
    }
   /**
    * Stores the form's login-survey mode as is; execute calls this only when the Survey module is
    * enabled.
    */
   private void EnableorDisableLoginSurvey(MSPSettingsForm f) throws Exception{
   		String hasLoginSurvey = f.getloginSurveyMode();
        ServiceDeskUtil.getInstance().addOrUpdateGlobalConfig("Survey","RequiresLogin", hasLoginSurvey);
    }

	/**
	 * Left empty, so calling this hook on this action does nothing with the settings, buffer or
	 * request.
	 */
	protected void handleUserAddInPortal(SettingsForm settings, StringBuffer selfservBuf, HttpServletRequest request) throws Exception {
	}
	
	/**
	 * Writes the form value unchanged under SSP_TERNARY_VIEW, the same key that
	 * setunknownUsersApprovalInForm reads.
	 */
	private void setunknownUsersApproval(MSPSettingsForm f) throws Exception {
		String unknownUsersApproval = f.getunknownUsersApproval();
		ServiceDeskUtil.getInstance().addOrUpdateGlobalConfig("SSP_TERNARY_VIEW", "DEFAULT_REQUESTER_APPROVAL", unknownUsersApproval);
    }
}

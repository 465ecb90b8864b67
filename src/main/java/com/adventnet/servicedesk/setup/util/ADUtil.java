/*
 * Manages directory-based user synchronisation: it validates and saves the full, delta, delete and
 * LDAP sync schedules, reads and writes the key/value ADConfig table and the per-domain
 * DomainBasedADConfig table (mostly through cache lookups), and records admin audit diffs and
 * system-log entries for each change. Directory attributes for one user flow through
 * processUserData, which builds a user JSON and adds or updates that user through the entity API.
 * Manager links that cannot be resolved during that pass are returned to the caller and later
 * applied in batches by managerFieldUpdate. Deleted-user handling checks each active user's GUID
 * against the directory, flips IS_IN_AD, then deletes or only reports the users and attaches CSV
 * files to log entries. Group- and OU-based import build LDAP search filters and hand them to the
 * sync framework, and a static list shared by all callers tracks the imports in progress.
 */
package com.adventnet.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.admin.util.AdminUtil;
import com.adventnet.servicedesk.admin.util.CSVAssetUtil;
import com.adventnet.servicedesk.admin.util.CSVUtil;
import com.adventnet.servicedesk.asset.OUHandler;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.security.Encoder;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.ADAuthenticationUtil;
import com.adventnet.servicedesk.utils.CSVWriteUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ErrorLogUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.taskengine.Scheduler;
import com.adventnet.taskengine.util.PersistenceUtil;
import com.calvodex.ads.fw.adsync.ADSyncHandler;
import com.calvodex.ads.fw.adsync.ADSyncUtil;
import com.calvodex.ads.fw.common.domain.ADSDomainHandler;
import com.calvodex.ads.fw.jni.ADSNativeHandler;
import com.calvodex.ads.fw.ldap.ad.ADSADErrorHandler;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.DepartmentApiUtil;
import com.calvodex.servicedesk.asset.util.ScanUtil;
import com.calvodex.servicedesk.azure.UserSyncUtil;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.setup.util.SecuritySettingsUtil;
import com.calvodex.servicedesk.utils.UserImportUtil;
import com.calvodex.servicedesk.v3api.utils.AdminAuditHistoryUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every field is static, so instances carry no state of their own; callers reach the class through
 * getInstance, which may return a registered subclass.
 */
public class ADUtil 
{

	/**
	 * Overwritten on every getInstance call, so it only ever holds the instance handed out most
	 * recently.
	 */
	private static ADUtil adUtil = null;
        private static Logger logger = Logger.getLogger(ADUtil.class.getName());
        public static final String IMPORTING = "importing";
        public static final String FALSE = "false";
        public static final String TRUE = "true";
        /**
         * One list for the whole JVM, shared by every caller; entries are added and removed
         * through updateProgressToCurrentADImportList and read through getCurrentADProgressList.
         */
        private static List<String> currentADProgressList = new ArrayList<String>();
        /**
         * Notification types stored by updateUserOpNotify for directory deletions; the Azure paths
         * pass their own literal types instead of these constants.
         */
        public static final String USERDELETE = "user-delete";
        public static final String REQCOUNT = "req-count";
        public static final String TECHCOUNT="tech-count";

	
	/**
	 * Asks the utility registry for the class registered under AD_UTIL on every call, so a
	 * registered subclass takes precedence; only when the lookup yields null is a plain ADUtil
	 * created. Being synchronized keeps the lookup and the write to the static field together for
	 * concurrent callers.
	 */
	public static synchronized ADUtil getInstance() throws Exception {
            ServiceDeskUtil.getInstance();
            adUtil = (ADUtil)ServiceDeskUtil.getUtilClassInstance("AD_UTIL", null);
            if (adUtil == null) {
                adUtil = new ADUtil();
            }
            return adUtil;
        }

    /**
     * Enables, reschedules or disables one scheduled task and answers with a JSON holding status,
     * a localized message and, when the task ends up enabled, the next run time keyed by
     * scheduleName. days is a count of days and date an epoch-millisecond string; both are ignored
     * for the delta schedules. Every failure, including an unparsable date, is caught and reported
     * as status Failure rather than thrown.
     */
    public JSONObject updateSchedule(Boolean schedule, Long days, String date, HttpServletRequest request, String taskTemplateName, String scheduleName) throws Exception {
		JSONObject jsonResponse = new JSONObject();
	// Snapshot taken before anything changes, so the old TIME_PERIOD and SCHEDULE_TIME can be
	// compared with the saved values for the audit history.
	DataObject oldScheduleDO = getScheduleObject(scheduleName); // for audit history - check if schedule is enabled or if schedule time or interval changed
	// Read before the change as well, because the audit entry for is_enabled and the disable
	// branch both depend on the state the user started from.
	boolean isScheduleEnabled = AdminUtil.getInstance().isScheduleEnabled(taskTemplateName);
                logger.log(Level.INFO, "inside updateSchedule {0} {1} {2} {3} {4}", new Object[]{schedule, days, date, taskTemplateName, scheduleName});
		
	String subModule = "Active Directory Schedule";
	// Azure schedule names share this method, so the system-log sub-module is switched by name
	// prefix.
	if(scheduleName.startsWith("Azure")) {
	    subModule = "Microsoft Entra ID Schedule";
	}
        try {

            if(schedule) {
                HashMap hash = new HashMap();
                Long time = 0l;

                Long time_period = days;

                // Delta schedules skip every check below: their interval is passed on exactly as
                // received and the start time stays 0, so START_DATE becomes the zero epoch
                // timestamp.
                if(!"ADDeltaUserSyncSchedule".equals(scheduleName) && !"AzureDeltaUserSyncSchedule".equals(scheduleName)) {
                    boolean isFullSync = "ADFullUserSyncSchedule".equals(scheduleName) || "AzureFullUserSyncSchedule".equals(scheduleName);
                    // Checked before the range test so a zero interval gets its own message
                    // instead of the generic range message.
                    if(time_period == 0) {
                        jsonResponse.put("status", "Failure");
                        jsonResponse.put("message", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.adschedule.days.zero"));
                        return jsonResponse;
                    }
                    // && binds tighter than ||, so full syncs need at least 7 days and every
                    // checked schedule must lie in 1..365. Example: days=5 on
                    // ADFullUserSyncSchedule fails with the full-sync message, while days=5 on
                    // DeleteSyncADUserSchedule passes.
                    if(isFullSync && time_period < 7 || time_period < 0 || time_period > 365) {
                        jsonResponse.put("status", "Failure");
                        jsonResponse.put("message", ResourcesUtil.getInstance().getResourceBundle(request).getString(isFullSync?"sdp.fullSyncSchedule.interval.invalid":"sdp.adschedule.interval.invalid"));
                        return jsonResponse;
                    }
                    // The scheduler stores the interval in hours, so 7 days become 168.
                    time_period = time_period * 24;
                    // The start time must lie in the future; a past or current value is rejected
                    // before anything is scheduled.
                    time = Long.parseLong(date);
                    if(time < new Date().getTime()) {
                        jsonResponse.put("status", "Failure");
                        jsonResponse.put("message", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.adschedule.time.greater"));
                        return jsonResponse;
                    }
                }

                hash.put("schedule_name", scheduleName);
		hash.put("taskTemplateName", taskTemplateName);
                hash.put("schedule_interval", time_period);
                hash.put("START_DATE", new Timestamp(time));
		String sysLogMessage = scheduleName + " : Time_Interval : " + time_period + " start_date : " +  time;
		ErrorLogUtil.getInstance().populateCommonSystemLog("Admin",subModule,sysLogMessage,"",2,2);

                // The handler receives the map built above together with the current schedule
                // rows.
                CalendarScheduler.handleADScheduling(hash, getScheduleObject(scheduleName));

                jsonResponse.put("status", "Success");
                jsonResponse.put("message", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SettingsAction.success.save"));
		// Re-read after scheduling so the audit diff compares stored values rather than the
		// request values.
		DataObject newScheduleDO = getScheduleObject(scheduleName); 
		List<FieldDiff> historyDiffValues = new ArrayList();
		// The task was disabled before this save, so the save is recorded as enabling it.
		if(!isScheduleEnabled){
		    historyDiffValues.add(new FieldDiff("is_enabled", false, true));
		}
		if(!Objects.equals(oldScheduleDO.getFirstValue("Periodic", "TIME_PERIOD"), newScheduleDO.getFirstValue("Periodic", "TIME_PERIOD"))){
		    Long oldHours = (Long) oldScheduleDO.getFirstValue("Periodic", "TIME_PERIOD");
		    Long newHours = (Long) newScheduleDO.getFirstValue("Periodic", "TIME_PERIOD");
		    // TIME_PERIOD is kept in hours, so 168 and 336 are audited as 7 and 14 days; a missing
		    // value stays null.
		    Long oldDays = oldHours != null ? oldHours/24 : oldHours;//Hours to days conversion
		    Long newDays = newHours != null ? newHours/24 : newHours;//Hours to days conversion
		    historyDiffValues.add(new FieldDiff("days", oldDays, newDays));
		}
		// Task_Input is left-joined in getScheduleObject, so a schedule that never ran may lack
		// it; the old time is then treated as null.
		Object oldScheduleTime = oldScheduleDO.containsTable("Task_Input") ? oldScheduleDO.getFirstValue("Task_Input", "SCHEDULE_TIME") : null;
		if(!Objects.equals(oldScheduleTime, newScheduleDO.getFirstValue("Task_Input", "SCHEDULE_TIME"))){
		    historyDiffValues.add(new FieldDiff("schedule_time", oldScheduleTime, newScheduleDO.getFirstValue("Task_Input", "SCHEDULE_TIME")));
		}
		if(!historyDiffValues.isEmpty()){
		    // The audit entity is chosen from the schedule name and the record id is the
		    // SCHEDULE_ID of the snapshot taken before saving.
		    AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(historyDiffValues, null, AdminAuditHistoryUtil.getParamMapForAdminAudit("edit", getAPIEntityNameForSchedules(scheduleName), Long.valueOf(oldScheduleDO.getFirstValue("Schedule", "SCHEDULE_ID").toString()), null, null, true));
		}
                
            }

            else{
		// Disabling only does work when the task is currently enabled; otherwise the response is
		// an Info saying there is nothing to save.
		if(isScheduleEnabled){
                    AdminUtil.getInstance().suspendTask(taskTemplateName);
		    ErrorLogUtil.getInstance().populateCommonSystemLog("Admin",subModule,scheduleName + " disabled.","",2,2);

                    jsonResponse.put("status", "Success");
                    jsonResponse.put("message", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SettingsAction.success.save"));
		    List<FieldDiff> historyDiffValues = new ArrayList();
		    historyDiffValues.add(new FieldDiff("is_enabled", true, false));
		    AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(historyDiffValues, null, AdminAuditHistoryUtil.getParamMapForAdminAudit("edit", getAPIEntityNameForSchedules(scheduleName), Long.valueOf(oldScheduleDO.getFirstValue("Schedule", "SCHEDULE_ID").toString()), null, null,true));
		}
                else {
                jsonResponse.put("status", "Info");
                jsonResponse.put("message", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.nochangestosave"));
		}
            }
            // Runs for both branches; after a disable the task is no longer enabled, so no
            // next-run time is added.
            populateScheduleDetInJson(jsonResponse,scheduleName,taskTemplateName);

	} catch(Exception e) {
            logger.log(Level.SEVERE, "Error in updating schedule", e);
            jsonResponse.put("status", "Failure");
            jsonResponse.put("message", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.adschedule.failure"));
	}
	return jsonResponse;
}

    /**
     * Set schedule details in json.
     */
    private void populateScheduleDetInJson(JSONObject responseJSON, String scheduleName, String taskTemplateName) {
        // Adds the next SCHEDULE_TIME under the schedule name, formatted with the current user's
        // time format, only when Task_Input exists and the task is enabled. Any error is logged
        // and leaves the key absent instead of failing the caller.
        try {
            DataObject dob = getScheduleObject(scheduleName);
            if (dob.containsTable("Task_Input") && AdminUtil.getInstance().isScheduleEnabled(taskTemplateName)) {
                Date date = new Date(((Timestamp) dob.getFirstValue("Task_Input", "SCHEDULE_TIME")).getTime());
                SimpleDateFormat sdf = new SimpleDateFormat(ServiceDeskUtil.getInstance().getTimeFormatForUser(ServiceDeskUtil.getInstance().getUserId()));
                String personalizedNxtSch = sdf.format(date);
                responseJSON.put(scheduleName, personalizedNxtSch);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in setting the schedule details in json for schedule :" + scheduleName, e);

        }
    }

	/**
	 * Returns false when a request lacks the parameters its form needs. For saveAD a missing
	 * schedule parameter fails, schedule=true also needs scheduleDays and scheduleDate, and any
	 * other schedule value passes. For userDeleteSettings both deleteSync and deleteOption are
	 * required; any other check value returns true.
	 */
	public boolean validateInput(String check,HttpServletRequest request)throws Exception{
		boolean mandatory = true;
		if("saveAD".equals(check)){
			String schedule = request.getParameter("schedule");
			if(schedule != null){
				if("true".equals(schedule)){
					String days = request.getParameter("scheduleDays");
					String date = request.getParameter("scheduleDate");	
					mandatory = (days == null || date == null) ? false : true;
				}
			}
			else{
				mandatory = false;
			}
		}else if("userDeleteSettings".equals(check)){
                String deleteSync = request.getParameter("deleteSync");
                String deleteOption = request.getParameter("deleteOption");
                mandatory = (deleteSync == null || deleteOption == null) ? false:true;
		}
		return mandatory;
	}

    /**
     * With a profile row, the offset is the GMTOFFSET of the time zone definition keyed by the
     * row's TIMEZONEID, or 0 when no definition matches. Without a row, it is the server default
     * zone's offset at the current instant, which TimeZone reports in milliseconds.
     */
    public Long getClientTimeZoneOffset() throws Exception {
	Long cl = 0L;
	Integer clInt = new Integer(0);
	Long userId = ServiceDeskUtil.getInstance().getUserId();
	Row row = ResourcesUtil.getInstance().getSDUserProfileRow(userId);
	Long timeZone = 0L;
	if (row != null) {
	    timeZone = (Long) row.get("TIMEZONEID");
	    HashMap timeZoneDefinitions = ResourcesUtil.getInstance().getTimeZoneDefinitions();
	    Row r = (Row) timeZoneDefinitions.get(timeZone);
	    if (r != null) {
		clInt = (Integer) r.get("GMTOFFSET");
	    }
	    cl = Long.parseLong(String.valueOf(clInt));
	} else {
	    //no profile row for the user.. Getting server timezone
	    TimeZone timezone = TimeZone.getDefault();
	    cl = new Long(timezone.getOffset(new Date().getTime()));
	}
	return cl;
    }

	/**
	 * Saves the delete-sync flag and delete type in ADConfig, optionally (re)schedules the delete
	 * task, suspends it when sync or scheduling is turned off, and writes one audit entry for all
	 * recorded diffs. The response status is Success, Info or Failure; errors are caught and
	 * reported, not thrown.
	 */
	public JSONObject updateDeleteUserSettings(Boolean deleteSync, String deleteOption, HttpServletRequest request, Boolean delSchedule, String delScheduleDays, String delScheduleDate) throws Exception
	{
		JSONObject jsonResponse = new JSONObject();
		List<FieldDiff> historyDiffValues = new ArrayList();
		try
		{
			String taskTemplateName = "DeleteSyncADUserTemplate";
			String scheduleName="DeleteSyncADUserSchedule";
			
			if(deleteSync){
				HashMap hm = getADConfigDetails();
				// The stored flag is a string, so the Boolean is compared through String.valueOf;
				// "true" already stored means no update and no diff.
				if(!String.valueOf(deleteSync).equals(hm.get("SYNC_DELETED_USER"))){
	                                                           updateADConfig("SYNC_DELETED_USER", "true");
				    jsonResponse.put("status", "Success");
				    jsonResponse.put("message", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SettingsAction.success.save"));
				    historyDiffValues.add(new FieldDiff("is_delete_sync_enabled", false, true));
				}
				// The delete type is written and audited only when it differs; the diff keeps the
				// previous stored value as the old value.
				if(!deleteOption.equals(hm.get("DELETE_USER_TYPE"))){
					updateADConfig("DELETE_USER_TYPE", deleteOption);
					jsonResponse.put("status", "Success");
				    jsonResponse.put("message", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SettingsAction.success.save"));
					historyDiffValues.add(new FieldDiff("delete_sync_type", hm.get("DELETE_USER_TYPE"), deleteOption));
				}
				 String sysLogMessage = "Deleted Users Settings in AD page changed to : " + deleteSync + " : " + deleteOption;
				 ErrorLogUtil.getInstance().populateCommonSystemLog("Admin","Active Directory",sysLogMessage,"",2,2);
					// With scheduling requested, the response built so far is replaced wholesale
					// by the updateSchedule result, and delScheduleDays must parse as a long or
					// the whole save fails.
					if(delSchedule)
					{
						Long date = Long.parseLong(delScheduleDays);
						jsonResponse = ADUtil.getInstance().updateSchedule(deleteSync,date,delScheduleDate,request,taskTemplateName,scheduleName);
					}
			}
			else{
				 // Turning sync off writes false and records a true-to-false diff even when the
				 // stored flag was already false.
				 updateADConfig("SYNC_DELETED_USER", "false");
				 String sysLogMessage = "Deleted Users Settings in AD page changed to : " + deleteSync + " : " + deleteOption;
				 ErrorLogUtil.getInstance().populateCommonSystemLog("Admin","Active Directory",sysLogMessage,"",2,2);
					jsonResponse.put("status", "Success");
				    jsonResponse.put("message", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SettingsAction.success.save"));
					historyDiffValues.add(new FieldDiff("is_delete_sync_enabled", true, false));
			}
			// Whenever sync is off or no schedule was requested, an enabled delete task is
			// suspended; Info is only used when none of the steps above set a status.
			if(!deleteSync || !delSchedule){
				if(AdminUtil.getInstance().isScheduleEnabled(taskTemplateName)){
                                    AdminUtil.getInstance().suspendTask(taskTemplateName);
				    ErrorLogUtil.getInstance().populateCommonSystemLog("Admin","Active Directory Schedule","AD Delete sync disabled.","",2,2);

					jsonResponse.put("status", "Success");
				    jsonResponse.put("message", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SettingsAction.success.save"));
				}
				else if(!jsonResponse.has("status")){
				    jsonResponse.put("status", "Info");
				    jsonResponse.put("message", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.nochangestosave"));
				}
			}
			// Delete settings are audited against the active_directory entity with the fixed id 1,
			// as saveAD does.
			if(!historyDiffValues.isEmpty()){
			    AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(historyDiffValues, null, AdminAuditHistoryUtil.getParamMapForAdminAudit("edit", "active_directory", 1L, null, null, true));
			}
		} catch(Exception e) {
			logger.log(Level.SEVERE, "Error in updating deleted user settings", e);
			jsonResponse.put("status", "Failure");
			jsonResponse.put("message", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.adschedule.failure"));
		}
		return jsonResponse;
	}
	
	/**
	 * Thin wrapper that fixes the LDAP template and schedule names; a null or empty day count is
	 * passed on as null, and the result or a Failure JSON is returned.
	 */
	public JSONObject updateLdapSchedule(HttpServletRequest request, Boolean ldapSchedule, String ldapScheduleDays, String ldapScheduleDate)throws Exception{
		JSONObject jsonResponse = new JSONObject();
		try {	
			String taskTemplateName = "LDAPFullUserSyncTemplate";
			String scheduleName = "LDAPFullUserSyncSchedule";
			Long date = (ldapScheduleDays != null && !ldapScheduleDays.isEmpty()) ? Long.parseLong(ldapScheduleDays) : null;
			jsonResponse = getInstance().updateSchedule(ldapSchedule, date, ldapScheduleDate, request, taskTemplateName, scheduleName);
		} catch(Exception e){
			logger.log(Level.SEVERE, "Error in updating LDAP schedule", e);
			jsonResponse.put("status", "Failure");
            jsonResponse.put("message", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.adschedule.failure"));
		}
		return jsonResponse;
	}
	
	/**
	 * True when either the stored SYNC_DELETED_USER string differs from the flag or the stored
	 * DELETE_USER_TYPE differs from the option; both must match for false.
	 */
	private Boolean valueChangedForDeleteSettings(Boolean deleteSync, String deleteOption) throws Exception{
		boolean result;
		HashMap hash = getADConfigDetails();
		if(String.valueOf(deleteSync).equals(hash.get("SYNC_DELETED_USER")) && deleteOption.equals(hash.get("DELETE_USER_TYPE"))){
			result = false;
		}	
		else{
			result = true;
		}
		return result;
	}

	/**
	 * Returns every ADConfig PARAMETER/PARAMVALUE pair as strings. On a cache miss the table is
	 * read and the map is cached under ADCONFIG together with the table name ADConfig; on a hit
	 * the cached map is returned as obtained.
	 */
	public HashMap getADConfigDetails() throws Exception {

		HashMap hm = (HashMap)CacheUtil.getFromCache("ADCONFIG");
		HashMap returnhm=new HashMap();
		if(hm==null){
			SelectQuery sq = new SelectQueryImpl(Table.getTable("ADConfig"));
			sq.addSelectColumn(Column.getColumn("ADConfig","*"));
			DataObject d = DataAccessUtil.getInstance().get(sq);
			ArrayList tableNames=new ArrayList();
			tableNames.add("ADConfig");
			Iterator i = d.getRows("ADConfig");
			while(i.hasNext()) {
				Row r=(Row)i.next();
				returnhm.put((String)r.get("PARAMETER"), (String)r.get("PARAMVALUE"));
			}
			// The table-name list is handed to the cache along with the map.
			CacheUtil.addToCache("ADCONFIG",returnhm,tableNames);
			hm=returnhm;
		}
		return hm;
	}
	/**
	 * Turns directory authentication on or off from the ADAuthEnabled parameter. Enabling is
	 * delegated to saveADAuthSettings and only attempted when authentication is currently off;
	 * disabling switches back to default authentication. Any change adds an is_ad_auth_enabled
	 * diff to the audit history, and errors produce a Failure JSON.
	 */
	public JSONObject saveAD(HttpServletRequest request) throws Exception
	{
		JSONObject result = new JSONObject();
		List<FieldDiff> historyDiffValue = new ArrayList();
		try
		{
			String adAuth = request.getParameter("ADAuthEnabled");
			if("true".equals(adAuth))
			{
				// The diff is recorded after the call, whatever status the delegate returned.
				if(!ADAuthenticationUtil.getInstance().isADAuthenticationEnabled()){
					result = saveADAuthSettings(request);
					historyDiffValue.add(new FieldDiff("is_ad_auth_enabled", false, true));
				}
			}
			else{
				if(ADAuthenticationUtil.getInstance().isADAuthenticationEnabled()){
					ADAuthenticationUtil.getInstance().enableDefaultAuthentication();
					historyDiffValue.add(new FieldDiff("is_ad_auth_enabled", true, false));
					ErrorLogUtil.getInstance().populateCommonSystemLog("Admin", "Active Directory", "User: trying to disable Active Directory Authentication", "", 2, 2);
					result.put("status", "Success");
					result.put("message", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.ad.adauth.disable.success"));
				}
				else {
					// Authentication was already off, so nothing is saved.
					result.put("status","Info");
					result.put("message",ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.nochangestosave"));
				}
			}
			if(!historyDiffValue.isEmpty()){
				AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(historyDiffValue, null, AdminAuditHistoryUtil.getParamMapForAdminAudit("edit", "active_directory", 1L, null, null, true));
			}
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE, "Error in updating AD authentication", e);
			result.put("status", "Failure");
            result.put("message", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.adschedule.failure"));
		}
		return result;
	}

        /**
         * Inner-joins domain rows with their directory server rows and keeps only domains flagged
         * ISPUBLIC; domains without a server row drop out. The result is cached under
         * PUBLIC_DOMAIN_INFO, registered with both table names.
         */
        public DataObject getPublicDomainDO() throws Exception{

            DataObject dObject= (DataObject)CacheUtil.getFromCache("PUBLIC_DOMAIN_INFO");
            if(dObject == null) {
                String tableName = "DomainInfo";
                String tableName1 = "SDActiveDirectoryInfo";
                SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
                sq.addSelectColumn(Column.getColumn(tableName, "DOMAINID"));
                sq.addSelectColumn(Column.getColumn(tableName, "ISPUBLIC"));
                sq.addSelectColumn(Column.getColumn(tableName1, "AD_ID"));
                sq.addSelectColumn(Column.getColumn(tableName1, "DOMAIN_ID"));
                sq.addSelectColumn(Column.getColumn(tableName1, "SERVER_NAME"));
                String[] baseColumns = {"DOMAINID"};
                String[] referenceColumns = {"DOMAIN_ID"};
                Join j1 = new Join(tableName, tableName1, baseColumns, referenceColumns, Join.INNER_JOIN);
                sq.addJoin(j1);
                Boolean isPublic = true;
                Criteria c = new Criteria(Column.getColumn("DomainInfo", "ISPUBLIC"), isPublic, Criteria.EQUAL);
                sq.setCriteria(c);
                dObject = DataAccessUtil.getInstance().get(sq);
                ArrayList tableNames = new ArrayList();
                tableNames.add("DomainInfo");
                tableNames.add("SDActiveDirectoryInfo");
                CacheUtil.addToCache("PUBLIC_DOMAIN_INFO", dObject, tableNames);
            }
            return dObject;

        }

	/**
	 * Refuses to enable directory authentication when getPublicDomainDO is empty, answering
	 * Failure with the incorrect-domain-controller message; otherwise logs the attempt, enables it
	 * and answers Success.
	 */
	private JSONObject saveADAuthSettings(HttpServletRequest request)throws Exception
	{
		JSONObject result = new JSONObject();
		DataObject dObject = getPublicDomainDO();
		if(dObject.isEmpty()){
			result.put("status", "Failure");
			result.put("message", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.activedirectory.enable.failure.incorrectdomaincontroller"));
		}
		else{
			StringBuffer delBuf = new StringBuffer();
			delBuf.append("User: trying to enable Active Directory Authentication\n");
			ErrorLogUtil.getInstance().populateCommonSystemLog("Admin","Active Directory",delBuf.toString(),"",2,2);
			ADAuthenticationUtil.getInstance().enableADAuthentication();
		    result.put("status", "Success");
		    result.put("message", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.activedirectory.enable.success"));
		}
		return result;
	}
        /**
         * Updates PARAMVALUE of the existing ADConfig row whose PARAMETER matches; no row is
         * inserted, so an unknown parameter changes nothing.
         */
        public void updateADConfig(String parameter,String paramvalue) throws Exception{

            UpdateQuery uq = new UpdateQueryImpl("ADConfig");
	    uq.setCriteria(new Criteria(Column.getColumn("ADConfig","PARAMETER"),parameter,Criteria.EQUAL));
	    uq.setUpdateColumn("PARAMVALUE",paramvalue);
	    ResourcesUtil.getInstance().update(uq);
        }
        
    /**
     * Deletes the given requester ids in batches and writes two CSV files, one for successful and
     * one for failed deletions, named from the domain. Returns failedCount and successCount as
     * strings plus attDetails, the merged file map of both writers, which callers attach to a log
     * entry. Ids must be numeric strings because each is parsed with Long.parseLong.
     */
    public HashMap writeCSVfile(ArrayList userIdAL, String domainName, String importFrom) throws Exception {
    	logger.log(Level.INFO, importFrom + ": Automatic deletion:{0} users", userIdAL.size());
        int successUserCount = 0;
        int failedUserCount = 0;
        CSVWriteUtil cwS = new CSVWriteUtil();
        CSVWriteUtil cwF = new CSVWriteUtil();
        String basefileName = "Requesters_" + domainName + "_Deletion";
        ArrayList headers = new ArrayList();
        headers.add("ciid");
        headers.add("userid");
        headers.add("loginName");
        headers.add("firstName");
        headers.add("lastname");
        headers.add("middleName");
        headers.add("jobtitle");
        headers.add("email");
        headers.add("mobile");
        headers.add("phone");
        headers.add("sitename");
        headers.add("departmentName");
        headers.add("domainName");
        cwS.initializeObject(basefileName+"_Success", "SystemLog", headers);
        cwF.initializeObject(basefileName+"_Failure", "SystemLog", headers);
        int i = 0;
        // The default of 100 is replaced in both branches: AD reads USER_DELETE_BATCH_COUNT from
        // ADConfig, any other source reads the same key from the Azure configuration.
        Integer batch =100 ;
        if("AD".equals(importFrom))
        {
	        HashMap adconfig = getADConfigDetails();
	        batch=Integer.parseInt((String)adconfig.get("USER_DELETE_BATCH_COUNT")); 
        }
        else
        {
        	batch=Integer.parseInt(UserSyncUtil.getInstance().getAzureConfigData("USER_DELETE_BATCH_COUNT"));
        }
        String[] userArray=(String[])userIdAL.toArray(new String[userIdAL.size()]);

        // Slices [i, i+batch) clipped to the list size. Example: 250 ids with batch 100 give
        // slices 0-100, 100-200 and 200-250.
        for (; i < userArray.length; i += batch) {
            int j = i + batch;
            if (userArray.length <= i + batch) {
                j = userArray.length;
            }
            String[] userTempArray = Arrays.copyOfRange(userArray, i, j);

            ArrayList userTempAL = new ArrayList(userIdAL.subList(i, j));
            Long delUserIdArray[]=new Long[userTempAL.size()];
            for(int id=0;id<userTempAL.size();id++)
            {
            	delUserIdArray[id]=Long.parseLong((String)userTempAL.get(id));
            }
        // Details are fetched before deletion, because the deleted users can no longer be looked
        // up afterwards.
        HashMap userDetails = getUserDetails(delUserIdArray);//this is used for getting the user details to get populated to the CSV file to be generated
    	int k = 0 ; 
        ArrayList contentSuccess = new ArrayList();
        ArrayList contentFailure = new ArrayList();
        logger.log(Level.INFO, importFrom + ": Delete api:");
        JSONObject delResult = new JSONObject();
        try {
            // A failed delete call is only logged; the result stays empty, so users of that batch
            // appear in neither file nor count.
            delResult = UserAdminUtil.getInstance().deleteRequestersFromAD(userTempAL);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error in deleting requesters", e);
        }
        // Each response_status entry carries an id and a status; the id selects the details
        // gathered above.
        JSONArray result = delResult.has("response_status") ? delResult.getJSONArray("response_status") : new JSONArray();
        for (; k < result.length(); k++) {
            JSONObject res = result.getJSONObject(k);
            String status = res.getString("status");
            String uid = res.getString("id");
            HashMap hm = (HashMap) userDetails.get(uid);
            // A user missing from the details lookup still gets a CSV row holding just its id.
            if (hm == null) {
                hm = new HashMap();
                hm.put("userid", uid);
            }

            // Only the literal status failed counts as a failure; any other status is treated as a
            // successful deletion and logged per user.
            if ("failed".equals(status)) {
                failedUserCount++;
                contentFailure.add(hm);

            } else {
                successUserCount++;
                String subModule = importFrom.equals("AD") ? "AD User Delete Sync" : "Microsoft Entra ID User Delete Sync";
                ErrorLogUtil.getInstance().populateCommonSystemLog("Admin", subModule, hm.get("name") + " - user got deleted during delte sync", "", 2, 3);

                contentSuccess.add(hm);
            }

        }
        // The writers were initialized once before the loop, so each batch appends to the same two
        // files.
        if (!contentSuccess.isEmpty()) {
            cwS.write(contentSuccess);
        }
        if (!contentFailure.isEmpty()) {
            cwF.write(contentFailure);
        }
    }
        HashMap successFile = new HashMap();
        successFile = cwS.getFileMap();
        HashMap failureFile = new HashMap();
        failureFile = cwF.getFileMap();
        HashMap fileMap = new HashMap();
        // Both writers' file maps are merged so a single attDetails entry covers success and
        // failure files.
        fileMap.putAll(successFile);
        fileMap.putAll(failureFile);

        HashMap deleteResult = new HashMap();
        deleteResult.put("failedCount", String.valueOf(failedUserCount));
        deleteResult.put("successCount", String.valueOf(successUserCount));
        deleteResult.put("attDetails", fileMap);
        return deleteResult;

    }

	/**
	 * Uses sAMAccountName as the single CSV column header.
	 */
	public void addFailedUsersAsCSV(HashMap<String,List<String>> failedUsersMap,Long errorId)
	{
	    addFailedUsersAsCSV(failedUsersMap, errorId, "sAMAccountName");
	}

        /**
         * Writes one single-column CSV per map key, named Failed_Users_ plus the key, with one row
         * per value, and attaches all files to the given error-log entry. Failures are logged and
         * never reach the caller.
         */
        public void addFailedUsersAsCSV(HashMap<String,List<String>> failedUsersMap,Long errorId, String header)
	{
	try{
	// One writer is reused; initializeObject is called per key and its file map is collected after
	// each write.
	CSVWriteUtil csF = new CSVWriteUtil();
	HashMap fileMap=new HashMap();
                for(String key:failedUsersMap.keySet()){
                String fileName = "Failed_Users_"+key;
		ArrayList headers = new ArrayList();
                headers.add(header);
                csF.initializeObject(fileName, "SystemLog", headers);
                ArrayList content = new ArrayList();
                List<String> value=failedUsersMap.get(key);
                for(String sam:value){
		HashMap map = new HashMap();
                map.put(header,sam);
		content.add(map);
                }
                // Keys with an empty list still get an initialized file whose map is collected,
                // but nothing is written to it.
                if(!content.isEmpty()){
                try {
                            csF.write(content);
                        } catch (Exception e) {
                            logger.log(Level.SEVERE, "Error writing data to file", e);
                        }
                }
                fileMap.putAll(csF.getFileMap());
            }
                HashMap failedUsersResult = new HashMap();
                failedUsersResult.put("attDetails", fileMap);
                // Attachment ids are created first and then mapped to the error entry, only when
                // the creation returned a list.
                ArrayList attachid =ErrorLogUtil.getInstance().addAndRetAttachmentIdCommon(errorId, failedUsersResult);
                if (attachid != null) {
                ErrorLogUtil.getInstance().addErroidAttachmentMapping(errorId, attachid);
                }
	} catch(Exception e){
	    logger.log(Level.SEVERE,"Error while converting failed users list to CSV",e);
	}
	}

        /**
         * Fetches users by id through the entity list API and returns a map from the user id
         * string to getUserDetailsAsHM output. Errors are logged and yield whatever was collected,
         * possibly an empty map.
         */
        public HashMap getUserDetails(Long[] delUserIdArray) {
            HashMap userDetails = new HashMap();
            try {
                
                JSONObject search_criteria = new JSONObject();
                search_criteria.put("field", "id");
                search_criteria.put("condition", "=");
                // One search with all ids, and row_count set to their number so a single page can
                // hold every match.
                search_criteria.put("values", delUserIdArray);
                
                JSONObject listInfo = new JSONObject().put("search_criteria", search_criteria);
                listInfo.put("row_count", delUserIdArray.length);

                JSONArray usersJSON = null;
                // MDH setups read the org-level orguser entity; otherwise the helpdesk user entity
                // is read with the org-admin flag set false for the call and set to true after it.
                if(MDHSettings.getInstance().isMDHSetup()){
                	usersJSON = SDPAPIUtil.getJSONArrayForEntity("orguser", listInfo, null, false, false);
                }
                else{
                	MDHThreadLocal.setOrgAdminOperation(Boolean.FALSE);
                	usersJSON = SDPAPIUtil.getJSONArrayForEntity("user", listInfo, null, false, false);
                	MDHThreadLocal.setOrgAdminOperation(Boolean.TRUE);
                }
                for(int i = 0;i<usersJSON.length(); i++)
                {
                    JSONObject user =(JSONObject)usersJSON.get(i);
                    String userid = (String) user.get("id");
                    HashMap userDet = getUserDetailsAsHM(user);
                    userDetails.put(userid, userDet);
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Error in getting user details", e);
            }
            return userDetails;
        }
        /**
         * Flattens a user JSON into the keys used as CSV headers by writeCSVfile, plus name for
         * logging. JSON nulls become Java nulls; departmentName and sitename come from the nested
         * department and its site, and domainName from the nested domain, each only when that
         * object is present.
         */
        public HashMap getUserDetailsAsHM(JSONObject user) {
            HashMap hm = new HashMap();
            hm.put("userid", user.isNull("id") ? null : user.get("id"));
            hm.put("firstName", user.isNull("first_name") ? null : user.get("first_name"));
            hm.put("middleName", user.isNull("middle_name") ? null : user.get("middle_name"));
            hm.put("lastname", user.isNull("last_name") ? null : user.get("last_name"));
            hm.put("jobtitle", user.isNull("jobtitle") ? null : user.get("jobtitle"));
            hm.put("email", user.isNull("email_id") ? null : user.get("email_id"));
            hm.put("mobile", user.isNull("mobile") ? null : user.get("mobile"));
            hm.put("phone", user.isNull("phone") ? null : user.get("phone"));
            hm.put("loginName",user.isNull("login_name")?null:user.get("login_name"));
            hm.put("name",user.isNull("name")?null:user.get("name"));
            if (!user.isNull("department")) {
            hm.put("departmentName",user.getJSONObject("department").isNull("name")?null:user.getJSONObject("department").get("name"));
                    if(!user.getJSONObject("department").isNull("site")){
                            hm.put("sitename", user.getJSONObject("department").getJSONObject("site").isNull("name")?null:user.getJSONObject("department").getJSONObject("site").get("name"));
                    }
            }
            if (!user.isNull("domain")) {
                hm.put("domainName", user.getJSONObject("domain").isNull("name") ? null : user.getJSONObject("domain").get("name"));
            }
            return hm;
        }
	
      /**
       * Records who ran the import in LAST_IMPORTED_BY; without a current user id, 1 is stored.
       * Errors are logged, not thrown.
       */
      public void updateADImportUser(){
		try{
			Long userid = ServiceDeskUtil.getInstance().getUserId();
            if(userid == null){
                userid = new Long(1L);
            }
            updateADConfig("LAST_IMPORTED_BY", String.valueOf(userid));
        } catch (Exception e){
        		logger.log(Level.SEVERE,"Exception while saving the imported by user details",e);
            }
	}
	
	/**
	 * Stores the current epoch milliseconds as LAST_IMPORTED_AT; errors are logged, not thrown.
	 */
	public void updateADImportTime(){
		try{
			Long currentTime = System.currentTimeMillis();
            updateADConfig("LAST_IMPORTED_AT", String.valueOf(currentTime));
		} catch (Exception e) {
				logger.log(Level.SEVERE, "!!! Exception while updating Last Ad Info", e);
		}
	}

        /**
         * Sets IS_IN_AD on every SDUser row matching the criteria, through the MDH settings update
         * call.
         */
        public void updateISINAD(Criteria crit,String paramvalue) throws Exception {
            UpdateQuery uqi = new UpdateQueryImpl("SDUser");
            uqi.setCriteria(crit);
            uqi.setUpdateColumn("IS_IN_AD", paramvalue);
            MDHSettings.getInstance().updateAllHelpdeskData(uqi);
        }
         /**
          * Sets IS_IN_AD for the given user ids in IN-lists of at most BATCH_VALUE ids (default
          * 10000); an empty or null list does nothing. Example with 25000 ids and 10000 per batch:
          * updates run for 0-10000, 10000-20000 and 20000-25000, the last step clipping the end to
          * the list size and then breaking.
          */
         public void updateISINAD(ArrayList userid,String paramvalue) throws Exception
    {
        int div_number=10000;
        if((userid!=null) && !userid.isEmpty() ){
            HashMap adconfigvalues = getADConfigDetails();
            if(adconfigvalues.containsKey("BATCH_VALUE"))
                div_number = Integer.parseInt((String)adconfigvalues.get("BATCH_VALUE"));  

        int orig_size=0;
        int flag=div_number;
        // Lists shorter than one batch take the single-update branch below.
        if(userid.size()>=div_number)
            {
                while(div_number<=userid.size())
                    {
                        List result_userid=new ArrayList();
                        result_userid=userid.subList(orig_size, div_number);
                UpdateQuery uqi = new UpdateQueryImpl("SDUser");
                uqi.setCriteria(new Criteria(Column.getColumn("SDUser", "USERID"), result_userid.toArray(), QueryConstants.IN));
                uqi.setUpdateColumn("IS_IN_AD", paramvalue);
                MDHSettings.getInstance().updateAllHelpdeskData(uqi);
                        // Exact multiples end here: 20000 ids yield 0-10000 then 10000-20000 and
                        // stop.
                        if(div_number==userid.size()){
                        break;
                        }
                        if((div_number+flag)<userid.size()){
                            orig_size=orig_size+flag;
                            div_number=div_number+flag;
                        }    
                        else{
                        orig_size=orig_size+flag;
                        div_number=userid.size();
                            
                        }
                }
            }
        else
            {
           
                        UpdateQuery uqi = new UpdateQueryImpl("SDUser");
                    uqi.setCriteria(new Criteria(Column.getColumn("SDUser", "USERID"), userid.toArray(), QueryConstants.IN));
                    uqi.setUpdateColumn("IS_IN_AD", paramvalue);
                    MDHSettings.getInstance().updateAllHelpdeskData(uqi);
            }
        }
    }

        
	/**
	 * Inserts one UserOpNotification row linking a log entry to a domain; the count is stored in
	 * the MESSAGEID column.
	 */
	public void updateUserOpNotify(Long errorid,Long domainid,String notifyType,final int count) throws Exception {
		
		DataObject ADNotifyDO = ResourcesUtil.getInstance().constructDataObject();
		Row ADNotifyRow = new Row("UserOpNotification");
		ADNotifyRow.set("ERRORLOGID", errorid);
		ADNotifyRow.set("NOTIFYTYPE", notifyType);
		ADNotifyRow.set("MESSAGEID", count);
		ADNotifyRow.set("DOMAINID", domainid);
		ADNotifyDO.addRow(ADNotifyRow);
		ResourcesUtil.getInstance().add(ADNotifyDO);
	}

        /**
         * Looks up DOMAINID by exact domain name; returns null when no row matches.
         */
        public Long getDomainID(String domainName)throws Exception {
        DataObject domainDO = DataAccessUtil.getInstance().get("DomainInfo",new Criteria(Column.getColumn("DomainInfo", "DOMAINNAME"), domainName,QueryConstants.EQUAL));
        Long domainID = null;
        if(domainDO.containsTable("DomainInfo")){
            Row domainRow = domainDO.getFirstRow("DomainInfo");
            domainID = (Long)domainRow.get("DOMAINID");
        }
            return domainID;
        }
    /**
     * Marks every active user of the domain whose row satisfies the MDH user criteria as
     * IS_IN_AD=importing.
     */
    public void updateImportingStatus(Long domainID) throws Exception {
        Criteria crit = new Criteria(Column.getColumn("SDUser", "DOMAIN_ID"), domainID, QueryConstants.EQUAL);
        crit = crit.and(new Criteria(Column.getColumn("SDUser", "STATUS"), "ACTIVE", QueryConstants.EQUAL));
        crit = crit.and(MDHSettings.getInstance().getUserCriteria("SDUser"));
        updateISINAD(crit, IMPORTING);
   } 
    /**
     * Rearranges a GUID string into the backslash-escaped byte form used in an LDAP objectGUID
     * filter. The first and last characters are dropped, the first three groups have their byte
     * pairs reversed, and the rest keep their order. Example:
     * {00112233-4455-6677-8899-AABBCCDDEEFF} becomes
     * \33\22\11\00\55\44\77\66\88\99\AA\BB\CC\DD\EE\FF. The input must hold at least 38
     * characters, or substring throws.
     */
    public String mendObjectGUIDForSearch(String objGUID){
	String objGUID1 =null;
        objGUID = objGUID.substring(1, objGUID.length() - 1);
        String backSlash="\\";
       objGUID1 =backSlash+objGUID.substring(6, 8) +backSlash+objGUID.substring(4, 6)+backSlash+objGUID.substring(2, 4)+backSlash+objGUID.substring(0, 2);
       objGUID1 = objGUID1+backSlash+objGUID.substring(11, 13)+backSlash+objGUID.substring(9, 11)+backSlash+objGUID.substring(16, 18)+backSlash+objGUID.substring(14, 16);
       objGUID1 = objGUID1+backSlash+objGUID.substring(19, 21)+backSlash+objGUID.substring(21, 23);
       objGUID1 = objGUID1+backSlash+objGUID.substring(24, 26)+backSlash+objGUID.substring(26, 28)+backSlash+objGUID.substring(28, 30)+backSlash+objGUID.substring(30, 32);
       objGUID1 = objGUID1+backSlash+objGUID.substring(32, 34)+backSlash+objGUID.substring(34, 36);
       return objGUID1;
   } 
    /**
     * Divides the numeric string by 10000, subtracts a fixed offset and returns the result as a
     * string. "0" and results at or above the upper cap return 253402280999000; results at or
     * below zero return 66600000. A non-numeric value throws NumberFormatException.
     */
    public String convertToDateFormat(String value)
    {
      Long time=(Long.parseLong(value)/10000)-11644473600000l;
      if(time>=253402281000000l|| "0".equals(value))
           {
              time=253402280999000l;
           }
     else if(time <=0){
          time=66600000l;
        }
      return String.valueOf(time);
    } 
    
    /**
     * Removes every organization admin id from the list, compared as strings, and returns the same
     * list object it received, now modified.
     */
    public ArrayList removeOrgAdminUsers(ArrayList delUserID)
    {
        ArrayList orgAdminUsers = MDHSettings.getInstance().getAllOrganizationAdmins();
        for(int i=0;i<orgAdminUsers.size();i++)
        {
            delUserID.remove(String.valueOf(orgAdminUsers.get(i)));
        }
        
        return delUserID;
    }
    
       /**
     * To Update the Progress To current User SyncList.
     * @param progress
     * @param add   true for add to list and false for removal from list
     */
    public static void updateProgressToCurrentADImportList(String progress, boolean add){
    if(add){
        currentADProgressList.add(progress);
    }
    else{
        // List.remove(Object) drops only the first equal entry, so a progress value added twice
        // needs two removals.
        currentADProgressList.remove(progress);
    }
}
        /**
         * Returns the shared field itself, so callers see later additions and removals.
         */
        public static List getCurrentADProgressList() {
        return currentADProgressList;
        }
        
        /**
         * Turns one directory user's attributes into a user JSON and adds or updates that user
         * through the entity API, then stores its GUID mapping and sets IS_IN_AD true. The
         * returned map holds userStatus (Not assigned, added, updated or failed), userid when
         * known, and manager_dn when the manager could not be resolved yet, for a later
         * managerFieldUpdate pass. Only a missing sAMAccountName or an early lookup failure
         * throws; API failures are caught and reported as failed.
         */
        public static HashMap processUserData(Properties userProperties, Long domainId, String domainName, Properties sdadProps) throws Exception {
                Map<String, List> temporaryMap = (Map<String, List>) (Map) userProperties; // No I18N
                // Attribute names from the directory may differ in case, so the properties are
                // copied into a case-insensitive map before any lookup.
                Map<String, List> userProp = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
                userProp.putAll(temporaryMap);
    
    		HashMap result = new HashMap();
                String userStatus = "Not assigned";
                SDADMappingUtil mapUtil =  SDADMappingUtil.getInstance();
                boolean isUserAlreadyAvailable  = false;
                // With ALLOW_NULL_UPDATION on for the domain, missing attributes are sent as JSON
                // null to clear stored values instead of being left out.
                boolean isNullUpdationAllowed = getInstance().isImportEnabled(domainId, "ALLOW_NULL_UPDATION"); //No I18N
                Long addeduserid = null;
        	JSONObject userInputData = new JSONObject();
                
               if(userProp !=null && !userProp.isEmpty()){
    		// The login name is required; the display name is masked in the message.
    		if(userProp.get("sAMAccountName")==null)
                {
            		throw new Exception("User cannot be processed without login name.. displayName :"+SecurityUtil.getInstance().getMaskedContent((String) userProp.get("displayName").get(0)));
    		}
    		String fullName = null;
                String firstName = null;
                String middleName = null;
                String lastName = null;
                String employeeid=null;
                fullName = userProp.get("displayName")!=null?(String)userProp.get("displayName").get(0):null;//No i18N
                 firstName = userProp.get("givenName")!=null?(String)userProp.get("givenName").get(0):null;
                middleName = userProp.get("middleName")!=null?(String)userProp.get("middleName").get(0):null;
                lastName = userProp.get("sn")!=null?(String)userProp.get("sn").get(0):null;
                
                String userName = null; 
                String userPwd = null; 
                // Login names are stored lower-cased, so MyUser and myuser map to the same
                // account.
                userName = ((String) userProp.get("sAMAccountName").get(0)).toLowerCase();
                userPwd = ServiceDeskUtil.getInstance().getUserExactPassword();


    		String emailAddress = null; 
                String telephoneNumber = null; 
                String mobile = null; 
                // The directory attribute for each field comes from the domain's field mapping in
                // sdadProps; only the first value of a multi-valued attribute is used.
                emailAddress = userProp.get(mapUtil.getADFieldName("email",sdadProps))!=null?(String) userProp.get(mapUtil.getADFieldName("email",sdadProps)).get(0):null;//No i18N
                telephoneNumber = userProp.get(mapUtil.getADFieldName("phone",sdadProps))!=null?(String) userProp.get(mapUtil.getADFieldName("phone",sdadProps)).get(0):null;
                mobile = userProp.get(mapUtil.getADFieldName("mobile",sdadProps))!=null?(String) userProp.get(mapUtil.getADFieldName("mobile",sdadProps)).get(0):null;
                employeeid=userProp.get(mapUtil.getADFieldName("employeeid",sdadProps))!=null?(String) userProp.get(mapUtil.getADFieldName("employeeid",sdadProps)).get(0):null;

                // Site and department are imported only when the mapping names a directory
                // attribute for them.
                Boolean officeEnabledForImport = false;
                Boolean deptEnabledForImport = false;
                String adFieldName = mapUtil.getADFieldName("site", sdadProps);
                if (!mapUtil.isNullOrEmpty(adFieldName)) {
    			officeEnabledForImport = true;
    		}
                adFieldName = mapUtil.getADFieldName("department", sdadProps);
                if (!mapUtil.isNullOrEmpty(adFieldName)) {
    			deptEnabledForImport = true;
    		}
                
		String department = null; 
                String office = null;
    		if(deptEnabledForImport)
    		{
                    department = userProp.get(mapUtil.getADFieldName("department", sdadProps))!=null?(String) userProp.get(mapUtil.getADFieldName("department", sdadProps)).get(0):null;
                    if(department != null )
                    {
                        // Whitespace-only values become null so they count as missing later.
                        department = department.trim();
                        if("".equals(department)){
                            department = null;
                        }
                    }
                }
    		if(officeEnabledForImport)
    		{
                    office = userProp.get(mapUtil.getADFieldName("site", sdadProps))!=null ? (String)userProp.get(mapUtil.getADFieldName("site", sdadProps)).get(0):null; 
    			
                     if(office != null )
                    {
                        office = office.trim();
                        if("".equals(office)){
                            office = null;
                        }
                    }
    		}
    		String title = null;
                title = userProp.get(mapUtil.getADFieldName("jobTitle",sdadProps))!=null?(String) userProp.get(mapUtil.getADFieldName("jobTitle",sdadProps)).get(0):null;
              ServiceDeskUtil.getInstance().getADFieldDateFormat();
		Object adData = null;
    		// A user without displayName is named after its sAMAccountName.
    		if(fullName==null)
    		{
		    fullName=(String) userProp.get("sAMAccountName").get(0);
    		}
    		if(fullName!=null){
    		    userInputData.put("name", fullName);
    		}else
    		{
		    userInputData.put("name", fullName);
    		}
    		// Example: with null updation on and no givenName, first_name is sent as JSON null;
    		// with it off the key is left out and the stored value kept.
    		if(firstName !=null || isNullUpdationAllowed)
                {
                    adData = firstName != null ? firstName : JSONObject.NULL;
		    userInputData.put("first_name", adData);
                }
    		if(middleName !=null || isNullUpdationAllowed)
                {
                    adData = middleName != null ? middleName : JSONObject.NULL;
		    userInputData.put("middle_name", adData);
                }


                if(lastName !=null || isNullUpdationAllowed)
                {
                    adData = lastName != null ? lastName : JSONObject.NULL;
		    userInputData.put("last_name", adData);
                }
                // For mapped fields, null is only sent when the mapping names an attribute, so an
                // unmapped field is never cleared.
                if(employeeid!=null || (isNullUpdationAllowed && !mapUtil.getADFieldName("employeeid",sdadProps).equals("")))
		{
		    adData = employeeid != null ? employeeid : JSONObject.NULL;
		    userInputData.put("employee_id", adData);
		}
		if(emailAddress !=null || ( isNullUpdationAllowed && !mapUtil.getADFieldName("email",sdadProps).equals("")))
		{
                    adData = emailAddress != null ? emailAddress : JSONObject.NULL;
		    userInputData.put("email_id", adData);
                }
		if(telephoneNumber != null   || ( isNullUpdationAllowed && !mapUtil.getADFieldName("phone",sdadProps).equals("")))
		{
		    adData = telephoneNumber != null ? telephoneNumber : JSONObject.NULL;
		    userInputData.put("phone", adData);
		}
		if(mobile != null || ( isNullUpdationAllowed && !mapUtil.getADFieldName("mobile",sdadProps).equals("")))
		{
		    adData = mobile != null ? mobile : JSONObject.NULL;
		    userInputData.put("mobile", adData);
		}
		if(title!=null || ( isNullUpdationAllowed && !mapUtil.getADFieldName("jobTitle",sdadProps).equals("")))
		{
		    adData = title != null ? title : JSONObject.NULL;
		    userInputData.put("jobtitle", adData);
		}
		// Runs only when reportingTo is mapped; a manager already known by DN becomes
		// reporting_to, an unknown one is handed back to the caller through manager_dn.
		if(!mapUtil.getADFieldName("reportingTo",sdadProps).equals("")){//handle manager also

    			String managerDN = (List) userProp.get("manager_dn") != null ? (String) userProp.get("manager_dn").get(0) : null;
    			if (managerDN != null) {
    			    Long managerId = UserAdminUtil.getInstance().checkForReportingTo(managerDN);
                	if(managerId != null){
                        JSONObject reportingToJSON = new JSONObject();
                        reportingToJSON.put("id",managerId);
                     	userInputData.put("reporting_to", reportingToJSON);
                	}
                	else{
			    result.put("manager_dn", managerDN);
                		}
    		    	}else if(isNullUpdationAllowed){
				userInputData.put("reporting_to", JSONObject.NULL);
			}
		}
    		// The domain is attached both as a nested object and as a flat domain_id.
    		JSONObject domainJSON = new JSONObject();
    		domainJSON.put("id", CSVAssetUtil.getInstance().getDomainId(domainName, Boolean.valueOf(true)));
    		userInputData.put("domain", domainJSON);
                    userInputData.put("isFrom", "AD");
        	    userInputData.put("domain_id", domainJSON.get("id"));
    		//******************** UDF Data processing *********************//
		JSONObject additionalFieldJSON = new JSONObject();
               
                    if(sdadProps!=null){	
                        Enumeration sdadPropEnum = sdadProps.keys();
                        String key  = null;
                        while(sdadPropEnum.hasMoreElements()){
                            key = (String)sdadPropEnum.nextElement();
                            // Multi-valued UDF attributes are joined with commas, skipping empty
                            // values. Example: values a, empty and b give "a,b"; if nothing
                            // remains, the field is cleared only with null updation on.
                            if(key.startsWith("udf_")){
                                List<String> values = (userProp.get(mapUtil.getADFieldName(key, sdadProps))!=null)? userProp.get(mapUtil.getADFieldName(key, sdadProps)): null;
                                StringBuilder value1 = null;
                                if(values != null){
                                    Iterator<String> valueItr = values.iterator();
                                    String ele = null;
                                    while(valueItr.hasNext()){
                                        ele = valueItr.next();
                                        if(ele != null && !ele.isEmpty()){
                                            if(value1 == null){
                                                value1 = new StringBuilder(ele);
                                            }else{
                                                value1.append(",").append(ele);
                                            }
                                        }}}
                                if(value1 != null && value1.length()>0){
                                    additionalFieldJSON.put(key,UserImportUtil.getProperValueForUDF(key, value1.toString(), "AD"));
                                }else{
                                    if(isNullUpdationAllowed)
                                        additionalFieldJSON.put(key, JSONObject.NULL);
                                }}}}else{
                    logger.log(Level.INFO, "SD AD Map is null. Processing only default fields in AD import");
                }
                if(additionalFieldJSON.length() >0 ){
		    userInputData.put("user_udf_fields", additionalFieldJSON);
                }

		String distinguishedName = null;

		Long accountId = null;
        String defSiteName = null;
		ServiceDeskUtil.getInstance();
			// Under an MSP license the account is resolved first: for a shared domain from the
			// thread-local value under key 1, otherwise from the user's distinguishedName, and for
			// other domains from the domain itself; its default site is used for new users without
			// an office.
			if(ServiceDeskUtil.isMSPLicense()){
            	Long domainID = (Long) DBUtilities.getInstance().getResultObject("DomainInfo", new Criteria(Column.getColumn( "DomainInfo", "DOMAINNAME"), domainName, QueryConstants.EQUAL), "DOMAINID");
				boolean sharedDom = MSPFactory.getMSPAssetUtil().isSharedDomain(domainID);
                if(sharedDom){
                	if(MSPThreadLocal.get().get("1") != null){
                    	String accid= (String) MSPThreadLocal.get().get("1");
                    	accountId = Long.parseLong(accid);
                	}else{
                    	distinguishedName =userProp.get("distinguishedName")!=null?(String)userProp.get("distinguishedName").get(0):null;//No i18N
						accountId = MSPFactory.getMSPAssetUtil().getAccIdFromOUname(distinguishedName); 
                	}
                }
				else{
                	accountId = MSPFactory.getMSPAssetUtil().getAccountForDomain(domainID);
                }
               defSiteName = ServiceDeskUtil.getInstance().getSiteName(MSPFactory.getAccountUtil().getDefaultSiteForAccount(accountId));
    		}
    		// objectGUID is read without a null check, so every processed entry must carry it.
    		String objectGUID=(String)userProp.get("objectGUID").get(0);
    		boolean userUpdatedBasedOnGUID = false;
			if(userName != null)
			{
				Long userId = null;
				if(userId == null)
				{
				    UserAdminUtil.getInstance();
                    // The stored objectGUID mapping is tried first; a hit marks the user as
                    // matched by GUID, which is passed on when the mapping is rewritten below.
                    userId = UserAdminUtil.getUserIdBasedOnObjectGUID(objectGUID);
                   addeduserid=userId;
                }
				if(userId != null)
				{
                    userUpdatedBasedOnGUID=true;
				}
				// Without a GUID match the user is looked up by email and login within the domain;
				// MSP or SCP setups also pass the account and the OrganizationUser type.
				if(userId == null)
				{
			ServiceDeskUtil.getInstance();
			if(!ServiceDeskUtil.isMSPOrSCP()){
					userId = UserAdminUtil.getInstance().getUserIdToUpdate(emailAddress, userName, domainName, null, "AD");
            }
			else{
					userId = UserAdminUtil.getInstance().getUserIdToUpdate(emailAddress, userName, domainName, accountId, "AD", "OrganizationUser");
            }
		    addeduserid=userId;
				}
			JSONObject deptJSON = new JSONObject();
			// New users get a department resolved from the department and site names, plus login
			// name and the password read earlier.
			if(userId == null){//new user...
					ServiceDeskUtil.getInstance();
					if(ServiceDeskUtil.isMSPLicense()){
                    	// Blank or -1 offices fall back to the account's default site.
                    	if(office == null || office.equals("") || office.equals("-1")){
                    		office = defSiteName;
                    	}
                    	deptJSON.put("id", CSVUtil.getInstance().getDepartmentID(department, office, String.valueOf(accountId)));
					} else{
                    	deptJSON.put("id", CSVUtil.getInstance().getDepartmentID(department, office,null,null,null,"ADImport"));//no i18n
					}
                userInputData.put("login_name", userName);
                userInputData.put("password", userPwd);
                    }
					else{// existing user ,update the new details
						// Existing users are updated by id and keep their CI type.
						isUserAlreadyAvailable = true;
						Long userCiId = CMDBUtil.getInstance().getCIIDForUser(userId);
						Long userCITypeId = CMDBUtil.getInstance().getCITypeId(userCiId);
						String oldLoginName = (String)ServiceDeskUtil.getInstance().getLoginNameFor(userId);
				userInputData.put("id", userId);
				userInputData.put("citype_id", userCITypeId);
				
		        			// A missing office is replaced by the user's current site unless null
		        			// updation and site import are both on; in that case the current site
		        			// is only kept under an MSP license, so elsewhere the site is cleared.
		        			if( (office == null) || office.equals("-1") ){
                        			
				        if(isNullUpdationAllowed && officeEnabledForImport) {
							ServiceDeskUtil.getInstance();
							if(ServiceDeskUtil.isMSPLicense()){
                              Long userPreSiteID = ServiceDeskUtil.getInstance().getRequesterSite(userId);
                              String userPreSite = (String) ServiceDeskUtil.getInstance().getAllSite().get(userPreSiteID);
                              office = "".equals(userPreSite)?null:userPreSite;
		                    }
		            	}else{
                              Long userPreSiteID = ServiceDeskUtil.getInstance().getRequesterSite(userId);
                              String userPreSite = (String) ServiceDeskUtil.getInstance().getAllSite().get(userPreSiteID);
                              office = "".equals(userPreSite)?null:userPreSite;
                        }}
		            	// Department follows the same rule: the current department is kept unless
		            	// null updation and department import are on, in which case only MSP
		            	// licenses keep it.
		            	if(department == null  ){
                    		if(isNullUpdationAllowed &&  deptEnabledForImport)
							{
							    ServiceDeskUtil.getInstance();
							    if(ServiceDeskUtil.isMSPLicense())
							    {
                       				String userPreDept = ServiceDeskUtil.getInstance().getUserDeptName(userId);
                      				department = "".equals(userPreDept)?null:userPreDept;
		                    }
		            		}else
							{
                    		String userPreDept = ServiceDeskUtil.getInstance().getUserDeptName(userId);
                    		department = "".equals(userPreDept)?null:userPreDept;
                    		}
			}
                		
                ServiceDeskUtil.getInstance();
		        			if(ServiceDeskUtil.isMSPLicense())
                deptJSON.put("id", CSVUtil.getInstance().getDepartmentID(department, office, String.valueOf(accountId)));
					else{
		deptJSON.put("id", CSVUtil.getInstance().getDepartmentID(department, office,null,null,null,"ADImport"));//no i18N
                }
		        			// A user who already has a login name gets the directory one; a user
		        			// without one only gets login and password when not a portal
		        			// technician in any helpdesk.
		        			if(oldLoginName != null){
		            	userInputData.put("login_name", userName);
		        }
                			else if(!MDHSettings.getInstance().isPortalTechnicianInAnyHelpdesk(userId)){
                    	userInputData.put("login_name", userName);
                    	userInputData.put("password", userPwd);
		        }
					}
		        			// A department id of None means no match, so the department is
		        			// cleared.
		        			if( deptJSON.length()> 0 && !"None".equals(deptJSON.get("id"))){
                userInputData.put("department", deptJSON);
		            }
					else {
                userInputData.put("department", JSONObject.NULL);
		           }
        		}

            boolean onlyContactImport = true;

			// Under an SCP license, contact search set to all makes imports regular users; any
			// other setting imports contacts only.
			if(ServiceDeskUtil.isSCPLicense()){
            String contactSearch = (String)ServiceDeskUtil.getInstance().getGlobalConfigParamValue("RequesterFeatures","ContactSearch");//No i18N	
                if( contactSearch!=null && contactSearch.equalsIgnoreCase("all")){//No i18N
                	onlyContactImport = false;
                }
            }
			if(!isUserAlreadyAvailable){
                try{     
                        	APIRequest apiRequest = null;
                        	Object isSchedule = MDHThreadLocal.getAdditionalInfo("isSchedule");
                        	userInputData.put("dataFrom", "ADHandler");//No i18N
                            // On MDH setups only org admins or scheduled runs may add, through the
                            // orguser entity; any other MDH caller is refused.
                            if((MDHUsers.getInstance().isUserContainsRole("SDOrgAdmin") && MDHSettings.getInstance().isMDHSetup()) || (MDHSettings.getInstance().isMDHSetup() && (isSchedule != null && "true".equals(isSchedule)))){
                        		apiRequest = SDPAPIUtil.invokeAPICall("orguser", null, EntityOperation.ADD, userInputData, null, null, null, Boolean.valueOf(false), Boolean.valueOf(false), Boolean.valueOf(false),  MDHThreadLocal.getUserId(), Boolean.valueOf(true), null, Boolean.valueOf(true), Boolean.valueOf(true));//No i18N
                    		
                        	}else if(MDHSettings.getInstance().isMDHSetup()){
                        		throw new Exception("User cannot be added ");
                        	}else{	
                        		String entity = "user";//No i18N
                        		if(ServiceDeskUtil.isSCPLicense()){
                                    // Contact-only imports go through the technician entity
                                    // without login name or password; otherwise the user is
                                    // attached to the MSP organization account.
                                    if(onlyContactImport){
                                        entity = "technician";//no i18n
                                        userInputData.remove("login_name");
                                        userInputData.remove("password");
                                    }
                                    else{
                                    JSONObject accJSON = new JSONObject();
                                    accJSON.put("id", MSPFactory.getAccountUtil().getMSPOrganization());
                                    userInputData.put("account", accJSON);
                                    }
                        	}
                        	// Scheduled SCP runs switch to the default helpdesk for the call; the
                        	// finally block restores the previous one even when the call throws.
                        	if(ServiceDeskUtil.isSCPLicense() && isSchedule !=null && "true".equals(isSchedule)){
                            		Long currentHelpDeskID = MDHThreadLocal.getHelpdesk();
                            		try{
                                		Long defHelpDesk = MDHSettings.getInstance().getDefaultHelpdeskId();
                                		MDHThreadLocal.setHelpdeskId(defHelpDesk);
                                		apiRequest = SDPAPIUtil.invokeAPICall(entity, null, EntityOperation.ADD, userInputData, null, null, null, Boolean.valueOf(false), Boolean.valueOf(false), Boolean.valueOf(false),  MDHThreadLocal.getUserId(), Boolean.valueOf(true), null, Boolean.valueOf(true));//No i18N
                            		}
							finally{
                                		MDHThreadLocal.setHelpdeskId(currentHelpDeskID);
                            		}
                        	}
                        	else{
                            		apiRequest = SDPAPIUtil.invokeAPICall(entity, null, EntityOperation.ADD, userInputData, null, null, null, Boolean.valueOf(false), Boolean.valueOf(false), Boolean.valueOf(false),  MDHThreadLocal.getUserId(), Boolean.valueOf(true), null, Boolean.valueOf(true), Boolean.valueOf(true));//No i18N
                        	}
			}
                        // A non-success result is logged and turned into an exception, which the
                        // catch below reports as failed.
                        JSONObject status = apiRequest.er.getResultJSON(EntityOperation.ADD);
                        if(!apiRequest.er.getFinalStatus().equals(MessageType.SUCCESS)){
                            	logger.log(Level.INFO, "API Response : {0}", ((EntityMessages) apiRequest.er.getMessages().get(0)).getMessagesJSON(null,false).optJSONArray("messages"));//No I18N
                            	throw new Exception("Exception occurred while importing User : "+SecurityUtil.getInstance().getMaskedContent(userInputData.getString("login_name"))+". So, User is not imported");//No I18N
                        	}
                                // The created record sits under orguser, user or technician
                                // depending on the entity, so the keys are tried in that order.
                                JSONObject userResponseJSON = (JSONObject)status.opt("orguser");
                                if(userResponseJSON == null){
                                    userResponseJSON = (JSONObject)status.opt("user");
                                }
                                if(userResponseJSON == null){
                                    userResponseJSON = (JSONObject)status.opt("technician");
                                }
                                Long userID = userResponseJSON.getLong("id");
        	                addeduserid=userID;
                                userStatus = "added";
                                result.put("userid",userID);	
				           // Contact-only SCP imports outside MDH store the directory login name
				           // separately after creation.
				           if(ServiceDeskUtil.isSCPLicense() && !MDHSettings.getInstance().isMDHSetup()  && onlyContactImport){
                                			UserAdminUtil.getInstance().addOrUpdateLoginNameforUser(userID, userName, domainName);
                	    	 }
				}catch(Exception ex){
                			logger.log(Level.SEVERE, "Error in Importing User (ADD). Continuing...",ex);
					userStatus = "failed";
					ServiceDeskUtil.getInstance();
                			// A failed add is rolled back and processing continues with userStatus
                			// failed.
                			ServiceDeskUtil.rollback("Exception in rollback while adding AD users"); 
				}
			}
			else{
				try{
                            
                            // The id travels as the API's record argument, so it is removed from
                            // the body.
                            Long userId = userInputData.getLong("id");
                            userInputData.remove("id");
                            userInputData.put("dataFrom", "ADHandler");//No i18N
                            // This filtering runs only for MSP licenses when the existing user is
                            // a technician; a department or reporting_to already set to JSON null
                            // stays in the payload.
                            if(ServiceDeskUtil.isMSPLicense() && "Technician".equalsIgnoreCase(ServiceDeskUtil.getInstance().getUserType(userId))){
                            	/*
                                 * For technicians, the department is kept only when it has changed to one
                                 * whose site belongs to the MSP organization, and reporting_to is kept only
                                 * when it points to a technician.
                                 */
                            	if(userInputData.has("department") && !userInputData.isNull("department")){
                            		boolean removeDept = true;
                            		JSONObject deptJson = userInputData.getJSONObject("department");
                            		if(deptJson != null && deptJson != JSONObject.NULL  && deptJson.has("id") && !deptJson.isNull("id")){
                            			Long deptId = deptJson.getLong("id");
                            			if(deptId != null){
                            				Long preDeptId = UserAdminUtil.getInstance().getUserDepartment(userId);
                            				if(!deptId.equals(preDeptId)){
		                                    Long siteId = DepartmentApiUtil.getInstance().getSite(deptId);
					                        Long accId = MSPFactory.getAccountUtil().getAccountForSite(siteId);
					                        if(accId.equals(MSPFactory.getAccountUtil().getMSPOrganization())){
					                        	removeDept = false;
					                        }
                            				}
                            			}
                            		}
                            		if(removeDept){
                            			userInputData.remove("department");
                            		}
                            	}
                            	if(userInputData.has("reporting_to") && !userInputData.isNull("reporting_to")){
                            		boolean removeReportingTo = true;
                            		JSONObject reportingToJson = userInputData.getJSONObject("reporting_to");
                            		if(reportingToJson != null && reportingToJson != JSONObject.NULL  && !userInputData.isNull("reporting_to") && reportingToJson.has("id") && !reportingToJson.isNull("id")){
                            			Long repToId = reportingToJson.getLong("id");
                            			if(repToId != null && "Technician".equalsIgnoreCase(ServiceDeskUtil.getInstance().getUserType(repToId))){
					                        	removeReportingTo = false;
					                        }
                            		}
                            		if(removeReportingTo){
                            			userInputData.remove("reporting_to");
                            		}
                            	}
                            }
                                // userid is reported even if the update then fails.
                                result.put("userid",userId);
                                APIRequest apiRequest = null;
                                Object isSchedule = MDHThreadLocal.getAdditionalInfo("isSchedule");
                                // Same entity and permission rules as the add branch, except that
                                // SCP licenses pick the technician entity for portal technicians.
                                if((MDHUsers.getInstance().isUserContainsRole("SDOrgAdmin") && MDHSettings.getInstance().isMDHSetup()) || (MDHSettings.getInstance().isMDHSetup() && (isSchedule != null && "true".equals(isSchedule)))){
                    			apiRequest = SDPAPIUtil.invokeAPICall("orguser", userId, EntityOperation.UPDATE, userInputData, null, null, null, Boolean.valueOf(false), Boolean.valueOf(false), Boolean.valueOf(false),  MDHThreadLocal.getUserId(), Boolean.valueOf(true), null, Boolean.valueOf(true), Boolean.valueOf(true));//No i18N
                    			
                    		}else{
                    			if(MDHSettings.getInstance().isMDHSetup()){
                            		throw new Exception("User cannot be updated");
                            	}else{	
                            		String entity = "user";//No i18N
	                            	if(ServiceDeskUtil.isSCPLicense()){
	                                    boolean isPortalTech = MDHUsers.getInstance().isPortalTechnician(userId);
	                                    if(isPortalTech){
                                            entity = "technician";//no i18n
                                            userInputData.remove("login_name");
                                            userInputData.remove("password");
                                    }
                                    else{
                                    JSONObject accJSON = new JSONObject();
                                    accJSON.put("id", MSPFactory.getAccountUtil().getMSPOrganization());
                                    userInputData.put("account", accJSON);
                                    }
	                        	  if(isSchedule != null && "true".equals(isSchedule)){
                                    Long currentHelpDeskID = MDHThreadLocal.getHelpdesk();
                                    try{
                                    Long defHelpDesk = MDHSettings.getInstance().getDefaultHelpdeskId();
                                    MDHThreadLocal.setHelpdeskId(defHelpDesk);
                                     apiRequest = SDPAPIUtil.invokeAPICall(entity, userId, EntityOperation.UPDATE, userInputData, null, null, null, Boolean.valueOf(false), Boolean.valueOf(false), Boolean.valueOf(false),  MDHThreadLocal.getUserId(), Boolean.valueOf(true), null, Boolean.valueOf(true));//No i18N
                                    }
                                    finally{
                                    MDHThreadLocal.setHelpdeskId(currentHelpDeskID);
                                    }
                                  }else{
                                     apiRequest = SDPAPIUtil.invokeAPICall(entity, userId, EntityOperation.UPDATE, userInputData, null, null, null, Boolean.valueOf(false), Boolean.valueOf(false), Boolean.valueOf(false),  MDHThreadLocal.getUserId(), Boolean.valueOf(true), null, Boolean.valueOf(true));//No i18N
                                    }
		                                }
	                            	else{
		                    			apiRequest = SDPAPIUtil.invokeAPICall("user", userId, EntityOperation.UPDATE, userInputData, null, null, null, Boolean.valueOf(false), Boolean.valueOf(false), Boolean.valueOf(false),  MDHThreadLocal.getUserId(), Boolean.valueOf(true), null, Boolean.valueOf(true), Boolean.valueOf(true));//No i18N
	                            	}
                    			}
                    		}
                    		// A non-success result is logged and thrown, then reported as failed
                    		// by the catch below.
                    		if(!apiRequest.er.getFinalStatus().equals(MessageType.SUCCESS)){
	                            logger.log(Level.INFO, "API Response : {0}", ((EntityMessages) apiRequest.er.getMessages().get(0)).getMessagesJSON(null,false).optJSONArray("messages"));//No I18N
	                            throw new Exception("Exception occured while importing User : "+SecurityUtil.getInstance().getMaskedContent(userInputData.getString("login_name"))+". So, User is not imported");//No I18N
	                        }
                                logger.log( Level.INFO, "user Updated Successfully using API" );
                                // A portal technician without a stored login name gets the
                                // directory login name stored outside MDH.
                                if(ServiceDeskUtil.isSCPLicense()){
                	                boolean isPortalTech = MDHUsers.getInstance().isPortalTechnician(userId);
                		        if(!MDHSettings.getInstance().isMDHSetup() && (ServiceDeskUtil.getInstance().getLoginNameFor(userId) == null) && isPortalTech){
                                        UserAdminUtil.getInstance().addOrUpdateLoginNameforUser(userId, userName, domainName);
                		        }
                		}

                                userStatus = "updated";   
        
                }catch(Exception epn){
                    		// Unlike the add branch, no rollback is issued here.
                    		logger.log(Level.SEVERE, "Error in Importing User (UPDATE).Continuing...",epn);
							userStatus = "failed";
                                    

				}			
		}
    		try
    		{
		    // Runs even when the add or update failed; the mapping and IS_IN_AD are only written
		    // for a known user id.
		    String disN=userProp.get("distinguishedName")!=null?(String)userProp.get("distinguishedName").get(0):null;
		    String upn = userProp.get("userPrincipalName")!=null?(String)userProp.get("userPrincipalName").get(0):null;
		    if(objectGUID != null && userProp.get("distinguishedName").get(0) != null){
			String lookupObjectGUID=ADUtil.getInstance().mendObjectGUIDForSearch(objectGUID);
		UserAdminUtil.getInstance().addingObjectGUIDForUser(addeduserid, objectGUID, disN,lookupObjectGUID,upn, userUpdatedBasedOnGUID);
		    }
		if(addeduserid != null )
                {
                    ArrayList aluserid = new ArrayList();
		    aluserid.add(addeduserid);
			// A successfully processed user is marked as present in the directory.
			ADUtil.getInstance().updateISINAD(aluserid, TRUE);
		}
			}
    		catch(Exception e){
    		     logger.log(Level.SEVERE, "Error occurred in processing AD properties", e);
    		    }		
				
    	
                }
               result.put("userStatus",userStatus);
               return result;
    }

    	/**
    	 * Visits every helpdesk in turn, loading its details into the thread-local context. In
    	 * delete-technician mode it counts which of the given ids are technicians there and logs
    	 * and notifies per helpdesk, with a CSV for delta syncs. Otherwise it gathers the
    	 * technician ids from all helpdesks and returns them; an id that is a technician in two
    	 * helpdesks appears twice.
    	 */
    	public ArrayList updateList(ArrayList processList,String domainName,Long domainID,boolean isDelTechSync,String importFrom,String deltaOrFullSync, HashMap<String, String> deletedUserDetails) throws Exception {
    		ArrayList<String> allTechs = new ArrayList<String>();
    			DataObject dobj = MDHSettings.getInstance().getHelpDeskDetailsDOCache();
    			if(!dobj.isEmpty()){
    			        // Remembered so the caller's helpdesk can be restored after the loop.
    			        Long presentHelpDesk = MDHThreadLocal.getHelpdesk();
    				Iterator iter = dobj.getRows("HelpDeskDetails");
    				while(iter.hasNext()){
    				    Row row = (Row) iter.next();
    				    Long portalId = (Long)row.get("ID");
    				    MDHThreadLocal.loadHelpdeskDetails(portalId);
    				    Long techCount = 0L;
    				    try{
                                        // Validation is skipped for each helpdesk's lookup and
                                        // re-enabled in finally, so one failing helpdesk does not
                                        // leave it off.
                                        MDHThreadLocal.setUserSkipValidation(true);
    				    	if(isDelTechSync){
    				    		ArrayList deletedTechList = UserAdminUtil.getInstance().isTechList(processList);
                                                techCount = Long.valueOf(deletedTechList.size());
    				    		if(!techCount.equals(0L)){
    				    			//To update the notification to all helpdesk only for delete tech sync
                                                        String notifyType = importFrom.equals("Azure AD")?"azure-tech-count":TECHCOUNT;
                                                        String subModule = importFrom.equals("AD")? "AD User Delete Sync":"Microsoft Entra ID User Delete Sync";
                                                        String message = techCount+" Technician(s) were found to be deleted in Domain Controller when importing Users from domain : "+domainName;
                                                        if(importFrom.equals("Azure AD")){
                                                            message = message + "\n" + deltaOrFullSync;
                                                        }
                                                        Long errorid = ErrorLogUtil.getInstance().populateSystemLogRetID("Admin", subModule, message, "No Exception", 2, 2);
                                                        // Delta syncs use their own notification type and
                                                        // attach the deleted technicians as CSV.
                                                        if("Delta sync".equals(deltaOrFullSync)){
                                                            notifyType = "azure-delta-tech-count";
                                                            this.addDeletedUsersAsCSV(deletedTechList,deletedUserDetails, errorid, domainName,false,true);
                                                        }
                                                        getInstance().updateUserOpNotify(errorid, domainID, notifyType, techCount.intValue());
    				    		}}else
                                    allTechs.addAll(UserAdminUtil.getInstance().isTechList(processList));
    				    	}
    				    catch(Exception e){
    				    	logger.log(Level.SEVERE, "Error when getting deleted technician count for the portal:"+portalId, e);
    				    }
                                    finally {
                                            MDHThreadLocal.setUserSkipValidation(false);
                                    }
                        }
                        // Restores the helpdesk that was current before the loop.
                        MDHThreadLocal.loadHelpdeskDetails(presentHelpDesk);
                    }
    		return allTechs;
    	}

    	/**
    	 * Sets reporting_to for users whose manager DN was collected during import. Unknown
    	 * managers are imported first (from Azure or from the directory), and if that manager's
    	 * own manager is new it is appended to the list being iterated, so whole chains resolve in
    	 * one call. Updates are sent through the bulk API in batches of
    	 * MANAGER_UPDATE_BATCH_COUNT; any error is logged and not thrown.
    	 */
    	public void managerFieldUpdate(LinkedHashMap<String, JSONArray> managerAssociations, ArrayList objectAttrib, String domainName, Long domainId, Properties selectedProps, String importFrom){
    		try{
    			int MANAGER_UPDATE_BATCH_COUNT =  Integer.parseInt((String)ADUtil.getInstance().getADConfigDetails().get("MANAGER_UPDATE_BATCH_COUNT")); 
        			ArrayList<String> managers = new ArrayList<>();
        			managers.addAll(managerAssociations.keySet());
        			JSONArray inputJsonArray = new JSONArray();
        			ArrayList<String> userFields = UserSyncUtil.getInstance().getUserFields();
				// The loop bound is re-read each pass because managers may be appended inside it.
				for(int managerIndex=0; managerIndex < managers.size(); managerIndex++){
					String manager_dn = managers.get(managerIndex);
					Long managerId = null;

					// Azure managers are looked up in the user id mapping table, directory
					// managers by DN.
					if ("AzureAD".equals(importFrom)) {
					    // get the manager's user id from UserIDMapping table
						managerId = UserSyncUtil.getInstance().getUserIDBasedOnUserIDMappingTable(manager_dn, null);
					} else {
						UserAdminUtil.getInstance();
						managerId = UserAdminUtil.checkForReportingTo(manager_dn);
					}

					if(managerId == null){
					    if ("AzureAD".equals(importFrom)) {
						try {
							JSONObject userObject = UserSyncUtil.getInstance().getSingleUserDataFromAzureAD(domainId, manager_dn, false);
							if (userObject.getInt("responseCode") == 200) {
								Long domainInfoID = CSVAssetUtil.getInstance().getDomainId(domainName, true);
								HashMap<String, String> result = UserSyncUtil.getInstance().processUserDataAndInvokeAPI(userObject.getJSONObject("responseJSON"), new HashMap<String, String>((Map) selectedProps), domainName, domainInfoID, userFields, false);
								String managerObjectID = result.get("managerObjectID");
								// parseLong throws on a missing userID; the catch then skips this
								// manager and its subordinates.
								managerId = Long.parseLong(result.get("userID"));
								if(!"failed".equals(result.get("userStatus")) && managerId != null){
									// setManagerAssociations returns true only for a manager not
									// yet in the map, which prevents queuing the same manager
									// twice.
									if(managerObjectID != null && setManagerAssociations(managerAssociations, managerObjectID, managerId)){
										managers.add(managerObjectID);
									}
								}
								else{
									throw new Exception("user addition via API failed");
								}
							}
							else{
								throw new Exception("Data of the user could not be fetched from AD");
							}
						}
						catch (Exception e) {
							logger.log(Level.SEVERE, "Error occurred in importing the following ReportingTo user-" + SecurityUtil.getInstance().getMaskedContent(manager_dn, SecurityUtil.MASKING_TYPE.SUFFIX)+".Cause :", e);
							continue;
						}
					    }
					    else {
                        	try{
	                            	Properties userProperties = ADSyncUtil.getObjectWithDN(domainName, manager_dn, objectAttrib);
	                            	if(userProperties == null || userProperties.isEmpty()){
	                            		throw new Exception("Data of the user could not be fetched from AD");
	                            	}
							getInstance();
	                            // Importing the manager also reports the manager's own unresolved
	                            // manager through manager_dn.
	                            HashMap result = processUserData(userProperties, domainId, domainName, selectedProps);
	            			String managersManagerDN = (String) result.get("manager_dn");
		            		managerId = (Long) result.get("userid");
	                            	if(!"failed".equals(result.get("userStatus")) && managerId != null){
	                            	if(managersManagerDN != null && setManagerAssociations(managerAssociations, managersManagerDN, managerId)){
	                        			managers.add(managersManagerDN);
			            	    }}
		            		else{
		            			throw new Exception("user addition via API failed");
		            		}
                         	    	}catch (Exception e) {
                         	    		logger.log(Level.SEVERE, "Error occurred in importing the following ReportingTo user-" + SecurityUtil.getInstance().getMaskedContent(manager_dn, SecurityUtil.MASKING_TYPE.SUFFIX), e);
						// A manager that cannot be imported leaves its subordinates' reporting_to
						// unchanged.
						continue;
				    		}
					    }
					}
				
					JSONArray userIds = managerAssociations.get(manager_dn);
					// One reporting_to object is shared by all subordinates of this manager.
					JSONObject reportingTo = new JSONObject().put("id", managerId);
		    			for(int userIndex=0; userIndex<userIds.length(); userIndex++){
		    				JSONObject inputJson = new JSONObject();
		            		inputJson.put("id", userIds.getLong(userIndex));
		            		inputJson.put("reporting_to", reportingTo);
						if("AzureAD".equals(importFrom)){
		            			inputJson.put("dataFrom", "AzureAD");
		            		}else{
							inputJson.put("dataFrom", "ADHandler");
						}
		            		inputJsonArray.put(inputJson);
		            		// Flushes on a full batch or at the last user of the last known
		            		// manager. Example with batch 2: A with three users and B with one
		            		// send [A1,A2] then [A3,B1].
		            		if(inputJsonArray.length() == MANAGER_UPDATE_BATCH_COUNT || (managerIndex == managers.size() -1 && userIndex == userIds.length() -1)){
		            			try{
				            		assignReportingTo(inputJsonArray);
		                        	}catch(Exception e){
		 	                    		logger.log(Level.SEVERE, "Error occurred in Reporting To field update via API.", e);
		            			}finally{
		            				// The batch is reset even after a failed update, so later
		            				// batches still go out.
		            				inputJsonArray = new JSONArray(); 
		            			}}}}
		    			// Catches users left over when the last manager in the list was skipped.
		    			if(inputJsonArray.length() > 0){
		            			assignReportingTo(inputJsonArray);
		    			}	
		    	}
		    	catch (Exception e) {
		    		logger.log(Level.SEVERE, "Reporting To field update failed.", e);
		    	}
		}

    	/**
    	 * Sends one bulk update; on MDH setups only org admins or scheduled runs may use orguser,
    	 * any other MDH caller is refused, and elsewhere the user entity is used. A non-success
    	 * final status throws, with the per-user responses added to the message only at FINE
    	 * logging.
    	 */
    	public void assignReportingTo(JSONArray userJSONArray) throws Exception{
    		APIRequest apiRequest;
    		String isSchedule = String.valueOf(MDHThreadLocal.getAdditionalInfo("isSchedule"));
    		if(MDHSettings.getInstance().isMDHSetup() && (MDHUsers.getInstance().isUserContainsRole("SDOrgAdmin") || "true".equals(isSchedule))){
    			apiRequest = SDPAPIUtil.invokeBulkUpdateAPI("orguser", null, userJSONArray, MDHThreadLocal.getUserId(), false, false, true, false, null, true, false);
    		}
    		else if(MDHSettings.getInstance().isMDHSetup()){
                	throw new Exception("Users cannot be updated");
            }
			else{
				apiRequest = SDPAPIUtil.invokeBulkUpdateAPI("user", null, userJSONArray, MDHThreadLocal.getUserId(), false, false, true, false, null, true, false);//No i18N
    		}
        	if(!apiRequest.er.getFinalStatus().equals(MessageType.SUCCESS)){
                	throw new Exception("API call failed for one or more users." + (logger.isLoggable(Level.FINE)?("\nAPI response :"+apiRequest.er.getResultJSON(EntityOperation.UPDATE).getJSONArray("response_status")):""));
            }
    	}

	/**
	 * Keeps the domain's current SSL setting when it is already registered, otherwise assumes no
	 * SSL.
	 */
	public void addOrUpdateDomainDetailsInFWTable(String domainName, String userName, String password, String serverName, String oldDomainName) throws Exception
	{
		if(ADSDomainHandler.checkDomainExists(domainName))
		{
			addOrUpdateDomainDetailsInFWTable(domainName, userName, password, serverName, oldDomainName, ADSDomainHandler.isLDAPSSLEnabled(domainName));
		}
		else 
		{
			addOrUpdateDomainDetailsInFWTable(domainName, userName, password, serverName, oldDomainName, false);
		}
	}

	/**
	 * Registers or updates the domain in the framework tables and makes sure its OU and group
	 * import flags exist. Reading the naming context first contacts the server, so bad credentials
	 * throw before anything is written. A non-null oldDomainName that differs from domainName
	 * renames the stored domain first.
	 */
	public void addOrUpdateDomainDetailsInFWTable(String domainName, String userName, String password, String serverName, String oldDomainName, boolean isSSL) throws Exception
	{
	Properties domainDetails = constructDomainDetailsObject(domainName, userName, password, serverName);
			
		String defaultNamingContext = getDefaultNamingContext(domainName, serverName, userName, password,isSSL);
		if(defaultNamingContext!=null){
			domainDetails.put("DEFAULT_NAMING_CONTEXT", defaultNamingContext);
		}
		if(oldDomainName !=null && !oldDomainName.equals(domainName)){
			Long domainId = com.calvodex.ads.fw.domain.ADSDomainHandler.getDomainId(oldDomainName);
			com.calvodex.ads.fw.domain.ADSDomainHandler.updateDomainName(String.valueOf(domainId), oldDomainName, domainName, defaultNamingContext);
		}
		// When renaming, the id is looked up under the old name.
		Long domainID=0L;
		if(oldDomainName!=null)
			domainID = getDomainIDFromCache(oldDomainName);
		else
			domainID = getDomainIDFromCache(domainName);

	// A domain is added only when no old name is given and it is not registered yet; both import
	// flags are then seeded as false.
	if(oldDomainName == null && !(ADSDomainHandler.checkDomainExists(domainName))) {
			ADSDomainHandler.addDomainDetails(domainDetails, new boolean[]{false});
		    logger.log(Level.INFO, "New domain added in MEOne fw table");
			populateDomainBasedADConfigTableEntries(domainID);
		}
		else{
			ADSDomainHandler.updateDomainDetails(domainDetails, new boolean[0]);
		    logger.log(Level.INFO, "Domain details updated in MEOne fw table");
			DataObject adDO = getDomainBasedADConfigCache();
			Criteria cr = new Criteria(Column.getColumn("DomainBasedADConfig","DOMAINID"),domainID,QueryConstants.EQUAL);
			Row row = adDO.getRow("DomainBasedADConfig",cr);
			// Updated domains get the flag rows only if none exist for this id in the cached
			// config.
			if(row == null){
				populateDomainBasedADConfigTableEntries(domainID);
			}
		}
	}

	/**
	 * Seeds OU_BASED_IMPORT_ENABLED and GROUP_BASED_IMPORT_ENABLED as false for one domain in a
	 * single add.
	 */
	private void populateDomainBasedADConfigTableEntries(Long domainID) throws Exception
	{
	    logger.log(Level.INFO,"Adding entries of DomainBasedAdConfig table for the domainID:{0}",domainID);
		DataObject dObj = ResourcesUtil.getInstance().constructDataObject();
		Row row = new Row("DomainBasedADConfig");
		row.set("PARAMETER", "OU_BASED_IMPORT_ENABLED"); //No I18N
		row.set("PARAMVALUE", "false"); //No I18N
		row.set("DOMAINID", domainID);
		dObj.addRow(row);
		
		row = new Row("DomainBasedADConfig");
		row.set("PARAMETER", "GROUP_BASED_IMPORT_ENABLED"); //No I18N
		row.set("PARAMVALUE", "false"); //No I18N
		row.set("DOMAINID", domainID);
		dObj.addRow(row);
		ResourcesUtil.getInstance().add(dObj);
	}

	/**
	 * Upserts one DomainBasedADConfig parameter for a domain: the row found by domain and
	 * parameter is updated, otherwise a new one is added.
	 */
	public void populateDomainBasedADConfigTableEntries(Long domainID, String parameter, String paramValue) throws Exception
	{
		SelectQuery sq = new SelectQueryImpl(Table.getTable("DomainBasedADConfig"));
		Criteria cr = new Criteria(new Column("DomainBasedADConfig","DOMAINID"),domainID,QueryConstants.EQUAL);
		cr = cr.and(new Criteria(new Column("DomainBasedADConfig","PARAMETER"),parameter,QueryConstants.EQUAL));
		sq.addSelectColumn(Column.getColumn("DomainBasedADConfig", "ID"));
		sq.setCriteria(cr);
		DataObject DO = ResourcesUtil.getInstance().get(sq);
		boolean isUpdate = DO.containsTable("DomainBasedADConfig");
		Row row = isUpdate?DO.getFirstRow("DomainBasedADConfig"): new Row("DomainBasedADConfig");
		row.set("PARAMETER", parameter);
		row.set("PARAMVALUE", paramValue);
		row.set("DOMAINID", domainID);
		if(isUpdate)
		{
		    DO.updateRow(row);
		}
		else
		{
		    DO.addRow(row);
		}
		ResourcesUtil.getInstance().update(DO);	
	}

	/**
	 * Uses the stored SSL setting for a registered domain and no SSL otherwise.
	 */
	public String getDefaultNamingContext(String domainName,String serverName,String userName,String password) throws Exception
	{
		if(ADSDomainHandler.checkDomainExists(domainName))
		{
			return getDefaultNamingContext(domainName, serverName, userName, password, ADSDomainHandler.isLDAPSSLEnabled(domainName));
		}
		else 
		{
			return getDefaultNamingContext(domainName, serverName,userName,password, false);
		}
	}

	/**
	 * Connects to the single given controller with the given credentials and returns its default
	 * naming context. A blank context throws, carrying the LDAP error for the domain when one was
	 * reported; the server name is masked in the message.
	 */
	public String getDefaultNamingContext(String domainName,String serverName,String userName,String password,boolean isSSL) throws Exception
	{
	Properties domainProperties = new Properties();
	domainProperties.setProperty("DOMAIN_NAME", domainName);
	domainProperties.setProperty("USER_DOMAIN_NAME", domainName);
	domainProperties.setProperty("USER_NAME", userName);
	domainProperties.setProperty("USER_DISTINGUISHED_NAME", userName);
	ArrayList<String> dcList = new ArrayList<>();
	dcList.add(serverName);
	domainProperties.put("DOMAIN_CONTROLLER_LIST", dcList);
	domainProperties.setProperty("PASSWORD", password);
	domainProperties.setProperty("NAME_TRANSLATE", Boolean.toString(false));
			
	domainProperties.setProperty("IS_AUTHENTICATION_REQUIRED", Boolean.toString(true));
	domainProperties.setProperty("SSL", Boolean.toString(isSSL));
	
		Properties details = ADSNativeHandler.getDomainDetails(domainProperties);
		String default_naming_context = details.getProperty("DEFAULT_NAMING_CONTEXT");
		ADSADErrorHandler error = (ADSADErrorHandler)details.get("ERROR");
		if(default_naming_context!=null && !default_naming_context.trim().isEmpty())
		{
		return default_naming_context;
		}
		else
		{
			if(error!=null && error.getError(domainName)!=null)
		{
                        throw new Exception("Connection to the server - "+SecurityUtil.getInstance().getMaskedContent(dcList.get(0))+" failed.\nLDAP response :"+error.getError(domainName));
		}
		else
		{
                        throw new Exception("Default naming context returned from the domain controller "+SecurityUtil.getInstance().getMaskedContent(dcList.get(0))+" is null or empty");
		}
	}
	}

	public boolean isScheduleRunning(String scheduleName, String templateName) {
		try {
		Scheduler scheduler = ResourcesUtil.getInstance().getTaskEngine();
		// Only a task that has task input and an admin status of 3 is checked further; it counts
		// as running while any of its audit rows is PROCESSING. Errors give false.
		if(scheduler.getAllTaskInput(scheduleName, templateName).size()>0 && scheduler.getScheduledTaskAdminStatus(scheduleName, templateName) == 3) {
			Long scheduleID = PersistenceUtil.getIDByNameForSchedule(scheduleName);
			Criteria cri = new Criteria(Column.getColumn("Schedule_Audit", "SCHEDULE_ID"),scheduleID,QueryConstants.EQUAL);
			cri = cri.and(Column.getColumn("Schedule_Audit", "TASK_EXECUTION_STATUS"),"PROCESSING",QueryConstants.EQUAL);
			DataObject dObj = ResourcesUtil.getInstance().get("Schedule_Audit",cri);
			return (dObj.size("Schedule_Audit")>0);
		}
		else return false;
		}
		catch(Exception e)
		{
		    logger.log(Level.SEVERE, "Error in checking schedule status", e);
			return false;
		}
	}

    /**
     * Returns the first Task_Input row of the schedule, or null when the schedule is missing or
     * the lookup fails.
     */
    public Row getTaskInputTableRow(String scheduleName) {
		try {
			DataObject dObject = getScheduleObject(scheduleName);
	    if(dObject == null || dObject.isEmpty())
			{ return null ; }
	    return dObject.getFirstRow("Task_Input");
	} 
	catch (Exception e) {
	    logger.log(Level.SEVERE, "Exception occurred while getting task_input row", e);
			return null;
	}
    }
    
    /**
     * Returns the schedule row with its Periodic row (inner join) and Task_Input row (left join),
     * so a schedule without a Periodic row comes back empty. Returns null on any error.
     */
    public DataObject getScheduleObject(String scheduleName) {
        try {
	    String table0="Schedule";
	    String table1="Task_Input";
	    String table2="Periodic";
	    SelectQueryImpl sq=new SelectQueryImpl(Table.getTable(table0));
	    sq.addSelectColumn(Column.getColumn(table0, "*"));
	    sq.addSelectColumn(Column.getColumn(table1, "*"));
	    sq.addSelectColumn(Column.getColumn(table2, "*"));
	    Criteria c=new Criteria(Column.getColumn(table0, "SCHEDULE_NAME"), scheduleName, QueryConstants.EQUAL);
	    sq.setCriteria(c);
	    String[] base = {"SCHEDULE_ID"};
	    Join j0 = new Join(table0,table1,base,base,Join.LEFT_JOIN);
	    sq.addJoin(j0);
	    Join j1 = new Join(table0,table2,base,base,Join.INNER_JOIN);
	    sq.addJoin(j1);
	    return DataAccessUtil.getInstance().get(sq);
	} catch (Exception e) {
	    logger.log(Level.SEVERE, "Exception occurred while getting schedule", e);
          }
		return null;
	}
    
	/**
	 * Describes the LDAP full-sync schedule for the settings page: enabled flag, interval in days,
	 * next run as raw epoch milliseconds and formatted, and the previous run formatted when one
	 * exists.
	 */
	public JSONObject getLDAPScheduleDetails() throws Exception {
		JSONObject json = new JSONObject();
		Long userId = ServiceDeskUtil.getInstance().getUserId();
		DataObject ldapDO = getScheduleObject("LDAPFullUserSyncSchedule");
		Row task_inputRow = null;
		if(ldapDO != null && !ldapDO.isEmpty()){
			task_inputRow = ldapDO.getRow("Task_Input");
		}
		if(AdminUtil.getInstance().isScheduleEnabled("LDAPFullUserSyncTemplate")){
			json.put("schedule", true);
			logger.log(Level.INFO, "LDAPFullUserSyncSchedule is Enabled");
			Row periodicRow = ldapDO.getRow("Periodic");
			if(periodicRow != null){
				Long timePeriod = (Long)periodicRow.get("TIME_PERIOD");
				// Hours to days: 168 becomes 7.
				timePeriod = timePeriod/24;//Hours to days conversion
				json.put("scheduleDays", timePeriod.toString());
			}
			if(task_inputRow != null){
				Long date = ((Timestamp)task_inputRow.get("SCHEDULE_TIME")).getTime();
				String perScheduleDate = ServiceDeskUtil.getTimeAsString(userId,date, "N/A");
				json.put("sheduleDate", String.valueOf(date));
				json.put("perScheduleDate", perScheduleDate);
			}
		}
		else{
			json.put("schedule", false);
		logger.log(Level.INFO, "LDAPFullUserSyncSchedule is Disabled");
		}
		if(task_inputRow != null){
		// An EXECUTION_START_TIME of 0 means no earlier run, so no previous date is added.
		Long  date = ((Timestamp)task_inputRow.get("EXECUTION_START_TIME")).getTime();
			if (date != 0) {
				String personalizedPreviousFullSch = ServiceDeskUtil.getTimeAsString(userId, date, "N/A");
				json.put("previousScheduleDate", personalizedPreviousFullSch);
			}
		}
		return json;
	}	
    
    /**
     * The banner is shown only when SHOW_BANNER is not false and the full sync runs more often
     * than weekly. Example: TIME_PERIOD 72 hours gives true, 168 gives false; a missing schedule
     * or error gives false.
     */
    public boolean scheduleBannerNeeded()
    {
        try
        {
            HashMap hash = getADConfigDetails();
            if("false".equals(hash.get("SHOW_BANNER")))
	    {
                return false;
    }
    DataObject dObject = getScheduleObject("ADFullUserSyncSchedule");
            if(dObject == null || dObject.isEmpty())
            {
                return false;
            }
            Row row = dObject.getFirstRow("Periodic");
            if(row == null)
            {
                return false;
            }
            else{
                Long timePeriod = (Long)row.get("TIME_PERIOD");
                if(timePeriod >= 168)
                {
                    return false;
                }
                else{
                    return true;
                }
            }

        }
        catch(Exception e)
        {
            logger.log(Level.SEVERE, "Error in checking if schedule banner is needed", e);
            return false;
        }
    }
    
    /**
     * Maps a known directory error key to fixed English text; unknown keys give null.
     */
    public String getErrorMessage(String errorKey) {
        HashMap<String,String> errorMessageMap = new HashMap<String,String>();
        errorMessageMap.put("ads.error.native.failure.no_view_permission", "User does not have permission to view the domain");
        errorMessageMap.put("ads.error.native.domainutil.no_read_permission", "User does not have permission to view the domain");
        errorMessageMap.put("ads.error.native.object.authentication_problem", "Domain user username/password is wrong.");
        errorMessageMap.put("ads.domain_confg.native.failure.username/password.wrong", "Domain user username/password is wrong.");   
        errorMessageMap.put("ads.error.native.domainutil.invalid_user_pwd", "Domain user username/password is wrong.");
        errorMessageMap.put("ads.domain_confg.native.failure.given_servers_not_opertional", "The Given Servers are Not operational");   
        return errorMessageMap.get(errorKey);    
    }
    
    /**
     * Maps the same error keys to resource-bundle keys; unknown keys give null.
     */
    public String getErrorMessageKey(String errorKey) {
        HashMap<String,String> errorMessageKeyMap = new HashMap<String,String>();
        errorMessageKeyMap.put("ads.error.native.failure.no_view_permission", "sdp.admin.ad.sso.noaccess");
        errorMessageKeyMap.put("ads.error.native.domainutil.no_read_permission", "sdp.admin.ad.sso.noaccess");
        errorMessageKeyMap.put("ads.error.native.object.authentication_problem", "sdp.login.error");
        errorMessageKeyMap.put("ads.domain_confg.native.failure.username/password.wrong", "sdp.login.error");   
        errorMessageKeyMap.put("ads.error.native.domainutil.invalid_user_pwd", "sdp.login.error");
        errorMessageKeyMap.put("ads.domain_confg.native.failure.given_servers_not_opertional", "sdp.admin.ad.sso.adserver.failure");   
        return errorMessageKeyMap.get(errorKey);  
    }

    /**
     * Checks each active user of the domain against the directory by GUID, sets IS_IN_AD true or
     * false, and passes the missing ones to deleteUsersAndSendNotification. Users whose search
     * failed are left unchanged, and deleted and tracked counts are refreshed at the end.
     */
    public void checkDeletedUsersInSDUser(Long domainId, String domainName, Boolean isMDHSetup, HashMap adconfighm) throws Exception {
        // get all objectids
        SelectQueryImpl userSql = new SelectQueryImpl(Table.getTable("ADUserProps"));
        userSql.addSelectColumn(Column.getColumn("ADUserProps","USERID"));
        userSql.addSelectColumn(Column.getColumn("ADUserProps","OBJECTGUID"));
        userSql.addSelectColumn(Column.getColumn("ADUserProps","LOOKUP_OGUID"));
        userSql.addSelectColumn(new Column("SDUser", "USERID"));
        userSql.addSelectColumn(new Column("SDUser", "STATUS"));
        // The left join keeps ADUserProps rows, but the SDUser criteria drops users who are not
        // active in this domain.
        Join join = new Join("ADUserProps", "SDUser", new String[]{"USERID"}, new String[]{"USERID"}, Join.LEFT_JOIN);
        userSql.addJoin(join);

        Criteria userCrit = new Criteria(Column.getColumn("SDUser", "DOMAIN_ID"), domainId, QueryConstants.EQUAL);
        userCrit = userCrit.and(new Criteria(Column.getColumn("SDUser", "STATUS"), "ACTIVE", QueryConstants.EQUAL));
        userSql.setCriteria(userCrit);

        DataObject adUsersDO = DataAccessUtil.getInstance().get(userSql);
        Iterator itr =  adUsersDO.getRows("ADUserProps");
        String searchString = "(&(objectClass=user)(objectGUID=";
        Properties domainDetails = ADSDomainHandler.getDomainCredentialValues(domainName);
        ArrayList<String> attributes = new ArrayList<String>();
        attributes.add("objectGUID");
        String defaultNamingcontext = (String)domainDetails.get("DEFAULT_NAMING_CONTEXT");
        ArrayList activeUserIDs = new ArrayList();
        ArrayList deletedUserIDs = new ArrayList();
        
        while (itr.hasNext()) {
            Row row = (Row)itr.next();
            Long userID = row.getLong("USERID");
            ADSADErrorHandler errhdlr = new ADSADErrorHandler();
            // LOOKUP_OGUID already holds the escaped form built by mendObjectGUIDForSearch, so it
            // is inserted into the filter as is.
            String searchFilter = searchString + (String)row.get("LOOKUP_OGUID") + "))";
            ArrayList deleted = ADSNativeHandler.getObjectsWithOutListener(domainDetails, defaultNamingcontext, attributes, searchFilter, errhdlr);

            // No error and no result means the object is gone; ids are kept as strings for the
            // delete path but as Longs for the active list.
            if(errhdlr.getError(searchFilter) == null){
                if(deleted.isEmpty()){
                    deletedUserIDs.add(String.valueOf(userID));
                }
                else{
                    activeUserIDs.add(userID);   
                }}
            else{
                logger.log(Level.SEVERE,"Error while checking the user { userID:{0}, ObjectGUID:{1}} in AD : {2}",new Object[]{userID, SecurityUtil.getInstance().getMaskedContent(row.getString("LOOKUP_OGUID"), SecurityUtil.MASKING_TYPE.SUFFIX), errhdlr.getError(searchFilter).get("ERROR_CODE")});
            }}

        if(!activeUserIDs.isEmpty()){
            Criteria cri_notDeleted = new Criteria(Column.getColumn("SDUser", "USERID"), activeUserIDs.toArray(), QueryConstants.IN);
            adUsersDO.set("SDUser", "IS_IN_AD", "true", cri_notDeleted);
        }

        if(!deletedUserIDs.isEmpty()){
            Criteria cri_deleted = new Criteria(Column.getColumn("SDUser", "USERID"), deletedUserIDs.toArray(), QueryConstants.IN);
            adUsersDO.set("SDUser", "IS_IN_AD", "false", cri_deleted);
        }

        // Both flag changes are persisted in one update of the fetched data object.
        DataAccessUtil.getInstance().update(adUsersDO);

        if(!deletedUserIDs.isEmpty())
        {
            deleteUsersAndSendNotification(domainId, domainName, isMDHSetup, (String) adconfighm.get("DELETE_USER_TYPE"), deletedUserIDs, "AD", null, null); //No I18N
        }

        UserAdminUtil.getInstance().updateDeletedUserAndTechCount();
    }

    /**
     * Handles users missing from the directory. With deleteUserType auto, technicians and org
     * admins are removed from the list and the rest are deleted via writeCSVfile; otherwise they
     * are only reported. Each case writes a log entry and a UserOpNotification; technicians are
     * reported per helpdesk through updateList on MDH setups and once otherwise.
     */
    public void deleteUsersAndSendNotification(Long domainId, String domainName, Boolean isMDHSetup, String deleteUserType, ArrayList deletedUserIDs,String importFrom, String deltaOrFullSync, HashMap<String, String> deletedUserDetails) throws Exception{
        // Copied before the auto branch trims the list, so updateList still sees technicians.
        ArrayList allDelUsers = new ArrayList(deletedUserIDs);
        ArrayList delTechID = UserAdminUtil.getInstance().getTechList(deletedUserIDs);
        if("auto".equals(deleteUserType))
        {
            deletedUserIDs.removeAll(delTechID);
            deletedUserIDs = removeOrgAdminUsers(deletedUserIDs);
        }

        // Outside auto mode the list still holds technicians, so this count includes them.
        int requesterDelCount = deletedUserIDs.size();
        int technicianDelCount = delTechID.size();
        logger.log(Level.FINE, "marking the fields as false for users: {0}", deletedUserIDs);
            String subModule = importFrom.equals("AD")? "AD User Delete Sync":"Microsoft Entra ID User Delete Sync";

        if(deletedUserIDs.size() !=0)
        {
            if("auto".equals(deleteUserType))
            {
                    // Deletion happens here; its success and failure CSVs are attached to the log
                    // entry.
                    HashMap fileDetails = writeCSVfile(deletedUserIDs,domainName,importFrom);
                    String message = requesterDelCount + " User(s) were deleted while importing Users from " + domainName + " domain. \nSuccessfully deleted Users : " + (String)fileDetails.get("successCount") + " \nUsers failed when deleting : " + (String)fileDetails.get("failedCount");
                        if(importFrom.equals("Azure AD")){
                            message = message + "\n" +deltaOrFullSync;
                        }
                        String notifyType = importFrom.equals("Azure AD")? "azure-user-delete":USERDELETE;
                        
                        Long errorid = ErrorLogUtil.getInstance().populateCommonSystemLogRetID("Admin", subModule, message,"No Exception ", 2, 3);
                        updateUserOpNotify(errorid, domainId,  notifyType, requesterDelCount);
                        ArrayList attachid = ErrorLogUtil.getInstance().addAndRetAttachmentIdCommon(errorid, fileDetails);
                        if (attachid != null) {
                            ErrorLogUtil.getInstance().addErroidAttachmentMapping(errorid, attachid);
                        }
            }
            else {
                String notifyType = importFrom.equals("Azure AD")? "azure-req-count" : REQCOUNT;
                    String message = requesterDelCount+" User(s) were found to be deleted in Domain Controller when importing Users from domain : "+domainName;
                        if(importFrom.equals("Azure AD")){
                            message = message + "\n" +deltaOrFullSync ;
                        }
                        Long errorid = ErrorLogUtil.getInstance().populateCommonSystemLogRetID("Admin", subModule, message, "No Exception", 2, 2);
                        // Delta syncs use their own notification type and attach the reported
                        // users as CSV.
                        if("Delta sync".equals(deltaOrFullSync))
                        {
                            notifyType = "azure-delta-req-count";
                            this.addDeletedUsersAsCSV(deletedUserIDs,deletedUserDetails, errorid, domainName, true, isMDHSetup);
                        }
                        updateUserOpNotify(errorid, domainId, notifyType, requesterDelCount);
                    }
            }
        if(!isMDHSetup){
            if(delTechID.size() !=0){
                    String notifyType = importFrom.equals("Azure AD")? "azure-tech-count":TECHCOUNT;
                    String message = technicianDelCount+" Technician(s) were found to be deleted in Domain Controller when importing Users from domain : "+domainName;
                    if(importFrom.equals("Azure AD")){
                        message = message + "\n" +deltaOrFullSync ;
                    }
                    Long errorid = ErrorLogUtil.getInstance().populateSystemLogRetID("Admin", subModule, message, "No Exception", 2, 2);
                    if("Delta sync".equals(deltaOrFullSync))
                    {
                        notifyType = "azure-delta-tech-count";
                        this.addDeletedUsersAsCSV(delTechID,deletedUserDetails, errorid, domainName, false,isMDHSetup);//No I18N
                    }
                    updateUserOpNotify(errorid, domainId,  notifyType, technicianDelCount);
        }}
        else {
            // MDH setups report technicians per helpdesk instead.
            updateList(allDelUsers,domainName, domainId,true,importFrom,deltaOrFullSync, deletedUserDetails);//No I18N
    }
    }

    /**
     * Writes one CSV with user id, principal name and a details link for each id and attaches it
     * to the log entry. Errors are logged and swallowed.
     */
    public void addDeletedUsersAsCSV(ArrayList<String> deletedUserIDS, HashMap<String, String> deletedUserDetails, Long errorId, String domainName, boolean isUser, boolean isMDHSetup) {
	try{
	CSVWriteUtil csF = new CSVWriteUtil();
	String webUrl = ServiceDeskUtil.getInstance().getScheme()+"://"+ServiceDeskUtil.getInstance().getSDWebUrl(); // No I18N
            String fileName = "Deleted_Users_"+domainName;
            ArrayList<String> headers = new ArrayList<String>();
            headers.add("UserID");//No I18N
            headers.add("UserPrincipalName");//No I18N
            headers.add("View Details Link");//No I18N
            csF.initializeObject(fileName, "SystemLog", headers);

            ArrayList content = new ArrayList();

            Iterator<String> itr = deletedUserIDS.iterator();
            while(itr.hasNext()){
                String id = itr.next();
                HashMap map = new HashMap();
                map.put(headers.get(0), id); // UserID
                // The name column comes from the caller's id-to-name map and is empty when the id
                // is missing.
                map.put(headers.get(1), deletedUserDetails.get(id)); // User/ Technician name @ userPrincipalName
                String url = webUrl;
                // The link differs for users and technicians, and for user rows also between MDH
                // and other setups.
                if(isUser){
                    if(isMDHSetup){
                        url = url + "/ESM.do?type=users&viewType=details&userId="+id; // No I18N
                    }
                    else{
                        url = url + "/SetUpWizard.do?forwardTo=requester&isUser=true&viewType=details&userId="+id; // No I18N
                    }
                }
                else{
                    url = url + "/SetUpWizard.do?forwardTo=technician&isUser=false&viewType=details&userId="+id; // No I18N
                }
                map.put(headers.get(2), url);
		content.add(map);
            }
            if(!content.isEmpty()){
            try {
                        csF.write(content);
                    } catch (Exception e) {
                        logger.log(Level.SEVERE, "Error writing data to file", e);
                    }
            }
            HashMap failedUsersResult = new HashMap();
            failedUsersResult.put("attDetails", csF.getFileMap());
            ArrayList attachid =ErrorLogUtil.getInstance().addAndRetAttachmentIdCommon(errorId, failedUsersResult);
            if (attachid != null) {
                ErrorLogUtil.getInstance().addErroidAttachmentMapping(errorId, attachid);
            }
	} catch(Exception e){
	    logger.log(Level.SEVERE,"Error while converting deleted users list to CSV:::",e);
	}
}

    /**
     * Returns the directory attributes to request for users: the fixed identity attributes, plus
     * either every mapped attribute of the domain (when selectedAttributes is null) or the values
     * of selectedAttributes. The case-insensitive set removes duplicates such as mail and Mail.
     */
    public ArrayList<String> getAttributeListForDomain(String domainName, Properties selectedAttributes) throws Exception {
        Set attributes = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
        attributes.add("displayName"); //No I18N
        attributes.add("givenName"); //No I18N
        attributes.add("middleName"); //No I18N
        attributes.add("sn"); //No I18N
        attributes.add("sAMAccountName"); //No I18N
        attributes.add("objectGUID"); //No I18N
        attributes.add("distinguishedName"); //No I18N
        attributes.add("userPrincipalName"); //No I18N
        if (selectedAttributes == null) {
        	DataObject attributeDO = SDADMappingUtil.getInstance().getMappingDOForDomain(domainName);
            if(attributeDO!=null && attributeDO.containsTable("SDADFieldMap")){
				Iterator rows = attributeDO.get("SDADFieldMap", "ADFieldName");
				while(rows.hasNext()){
					String adName = (String)rows.next();
					attributes.add(adName);
				}
            }
		}
		else {
            for (Object key : selectedAttributes.keySet()) {
            	String adAttribute = (String) selectedAttributes.get((String) key);
            	attributes.add(adAttribute);
            }
				}
            // manager_dn is requested alongside manager so processUserData can read the manager's
            // DN.
            if (attributes.contains("manager"))// If manager is selected, manager_dn will be the attribute contained the DN of the manager.
			{
            attributes.add("manager_dn");//No I18N
				}
           
            // Group membership import also needs cn, primaryGroupID and objectSid.
            if (attributes.contains("memberOf")) {//manual userimport group association
            attributes.add("cn");//No I18N
            attributes.add("primaryGroupID");//No I18N
            attributes.add("objectSid");//No I18N
			}
        ArrayList<String> attributesWithoutDuplicates = new ArrayList<String>();
		attributesWithoutDuplicates.addAll(attributes);
        return attributesWithoutDuplicates;
    }

	public void syncOUAndUpdateOUListToFWTables(String domainName, Long domainID) throws Exception {
		// Runs only when OU-based import is enabled for the domain; errors are logged and the OU
		// sync result is cleared in finally.
		if (getInstance().isImportEnabled(domainID, "OU_BASED_IMPORT_ENABLED")) {
			try {
				logger.log(Level.INFO, "OUSync::: Before start the transaction to import the ous.");
				Properties domainProp = ADSDomainHandler.getDomainCredentialValues(domainName);

				// OU sync is enabled once, then the OUs are synchronized before the selected ones
				// are read.
				if (!ADSyncUtil.isSyncConfigured((Long) domainProp.get("DOMAIN_ID"), new String[]{"organizationalUnit"})) { //No I18N
					new OUHandler().enableSync(domainProp, "organizationalUnit"); //No I18N
				}
				ADSyncHandler.synchronizeData(domainProp, new String[] { "organizationalUnit" }, false, false); //No I18N

				// A FAILURE entry in the sync result aborts before the user sync is changed.
				String syncFailureMsg = OUHandler.getOusyncresult() == null ? null : (String) OUHandler.getOusyncresult()
						.get("FAILURE");

				if (syncFailureMsg != null) {
					throw new Exception(syncFailureMsg);
				}

				SelectQuery sq = new SelectQueryImpl(Table.getTable("ADOrganizationalUnits")); // No I18N
                                sq.addSelectColumn(Column.getColumn("ADOrganizationalUnits", "OUID")); // No I18N
                                sq.addSelectColumn(Column.getColumn("ADOrganizationalUnits", "DISTINGUISHED_NAME")); // No I18N

                                sq.addSelectColumn(Column.getColumn("DomainInfo", "DOMAINID")); // No I18N
                                Join j1 = new Join("ADOrganizationalUnits", "DomainInfo", new String[]{"DOMAINID"}, new String[]{"DOMAINID"},
                                        Join.LEFT_JOIN);
                                sq.addJoin(j1);
                                Criteria cr = new Criteria(Column.getColumn("ADOrganizationalUnits", "ISUSERSIMPORTED"), Boolean.valueOf(true), QueryConstants.EQUAL);
                                cr = cr.and(new Criteria(Column.getColumn("DomainInfo", "DOMAINNAME"), domainName, QueryConstants.EQUAL));
				// Keeps OUs that are not deleted, or whose name equals the domain name, among
				// those marked for user import.
				Criteria crit = new Criteria(Column.getColumn("ADOrganizationalUnits", "IS_DELETED"), Integer.valueOf(0), QueryConstants.EQUAL, false);
				crit = crit.or(new Criteria(Column.getColumn("ADOrganizationalUnits", "OUNAME"), domainName, QueryConstants.EQUAL, false));
				cr = cr.and(crit);
				sq.setCriteria(cr);
				ServiceDeskUtil.getInstance();
				// Under an MSP license the query passes through addMSPCriteria.
				if (ServiceDeskUtil.isMSPLicense()) {
					sq = addMSPCriteria(sq, domainName);
				}
				DataObject selectedOUsDO = DataAccessUtil.getInstance().get(sq);
				
				ArrayList<String> baseDNList = new ArrayList<String>();
				
				if(!selectedOUsDO.isEmpty()){
					Iterator it = selectedOUsDO.get("ADOrganizationalUnits", "DISTINGUISHED_NAME");
					while(it.hasNext()){
						baseDNList.add((String) it.next());
					}
				}
				
				List<String> attributes = getInstance().getAttributeListForDomain(domainName, null);

				Properties userFWObject = ADSyncUtil.getObjectSettings(null, "user", null);
				String searchString = (String) userFWObject.get("SEARCH_STRING");

				// User sync is then limited to the selected OUs' DNs, with the framework's user
				// search string and the domain's attributes.
				ADSyncUtil.enableDisableSync((Long) domainProp.get("DOMAIN_ID"), "user", baseDNList, searchString, attributes, true);
				
				logger.log(Level.INFO, "OUSync::: After commit the transaction.");
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Error in synchronizing OUs and updating the list to FW tables", e);
			} finally {
				OUHandler.removeOusyncresult();
			}
		}
	}

    /**
     * Returns domains joined with their OUs; the criteria on the joined table keeps only domains
     * with at least one OU marked for user import.
     */
    public DataObject getADDomainDetails() throws Exception {
        String tableName = "DomainInfo";
        String tableName1 = "ADOrganizationalUnits";
        SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
        sq.addSelectColumn(Column.getColumn(tableName, "DOMAINID"));
        sq.addSelectColumn(Column.getColumn(tableName, "DOMAINNAME"));

        sq.addSelectColumn(Column.getColumn(tableName1, "OUID"));

        String[] baseColumns = {"DOMAINID"};
        String[] referenceColumns = {"DOMAINID"};
        Join j1 = new Join(tableName, tableName1, baseColumns, referenceColumns, Join.LEFT_JOIN);
        sq.addJoin(j1);
        Criteria c = new Criteria(Column.getColumn("ADOrganizationalUnits", "ISUSERSIMPORTED"), Boolean.valueOf(true), QueryConstants.EQUAL);
        sq.setCriteria(c);
        return DataAccessUtil.getInstance().get(sq);
    }

    /**
     * Runs OU sync for each returned row; a domain with several imported OUs appears once per OU
     * and is synced that many times.
     */
    public void syncOUsOfAllDomains() throws Exception {
        DataObject dObject = getADDomainDetails();
        Iterator it = dObject.getRows("DomainInfo");

        while (it.hasNext()) {
            Row row = (Row) it.next();
            String domainName = (String) row.get("DOMAINNAME");
            Long domainID = (Long) row.get("DOMAINID");
            getInstance().syncOUAndUpdateOUListToFWTables(domainName, domainID);
        }
    }
    
	/**
	 * Renames root OUs of the domain, those with no ADOUsRelationInfo row, whose name still equals
	 * the old domain name.
	 */
	public void updateOUNameOnDomainNameChange(String oldDomainName, String domainName, Long domainID) throws Exception {
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ADOUsRelationInfo")); // No I18N
		Join outable = new Join("ADOUsRelationInfo", "ADOrganizationalUnits", new String[] { "OUID" }, new String[] { "OUID" }, Join.LEFT_JOIN);
		sql.addJoin(outable);
		sql.addSelectColumn(Column.getColumn("ADOUsRelationInfo", "OUID"));
		sql.setCriteria(new Criteria(Column.getColumn("ADOrganizationalUnits", "DOMAINID"), domainID, QueryConstants.EQUAL));
		// Subquery: OUs of the domain that have a relation row.
		DerivedColumn column = new DerivedColumn("OUID", sql);
				
		SelectQueryImpl sql1 = new SelectQueryImpl(Table.getTable("ADOrganizationalUnits")); // No I18N
		sql1.addSelectColumn(Column.getColumn("ADOrganizationalUnits", "OUID"));
		// Subquery: OUs of the domain without a relation row, used as the IN list below.
		Criteria cr = new Criteria(Column.getColumn("ADOrganizationalUnits", "OUID"), column,QueryConstants.NOT_IN);
		cr = cr.and(new Criteria(Column.getColumn("ADOrganizationalUnits","DOMAINID"), domainID, QueryConstants.EQUAL));
		sql1.setCriteria(cr);
		DerivedColumn column1 = new DerivedColumn("OUID", sql1);	
		
		UpdateQuery updateQuery = new UpdateQueryImpl("ADOrganizationalUnits"); //No I18N
                Criteria c = new Criteria(Column.getColumn("ADOrganizationalUnits","OUNAME"), oldDomainName, QueryConstants.EQUAL);
		 	c = c.and(new Criteria(Column.getColumn("ADOrganizationalUnits","OUID"),column1,QueryConstants.IN));
		updateQuery.setCriteria(c);
		updateQuery.setUpdateColumn("OUNAME", domainName);	
		DataAccessUtil.getInstance().update(updateQuery);		
		
    }
    
    /**
     * True when random passwords are on, or when the stored predefined password passes the
     * password rule.
     */
    public Boolean validPredefinedPassword() throws Exception {
        if (ServiceDeskUtil.getInstance().isRandomPasswordEnabled()) {
            return true;
        }
        String userPassword = GlobalConfigUtil.getInstance().getGlobalConfigValue("PREDEFINED", "LA_PASS");
        userPassword = Encoder.convertFromBase(userPassword);
        String pwdValidationResult = SecuritySettingsUtil.validateForPasswordRule("-", userPassword); //No I18N
        if ("success".equalsIgnoreCase(pwdValidationResult)) {
            return true;
        }
        return false;
}

    
    /**
     * Hook for subclasses; here the query is returned unchanged.
     */
    protected SelectQuery addMSPCriteria(SelectQuery sq, String domainName) throws Exception{
    	return sq;
    }
	


    /**
     * Maps schedule names to audit entity names; other names give null.
     */
    private String getAPIEntityNameForSchedules(String scheduleName) throws Exception {
	if(scheduleName.equals("LDAPFullUserSyncSchedule")){
	    return "ldap_sync_schedule";
	}
	else if(scheduleName.equals("ADFullUserSyncSchedule")){
	    return "ad_full_sync_schedule";
	}
	else if(scheduleName.equals("ADDeltaUserSyncSchedule")){
	    return "ad_delta_sync_schedule";
	}
	else if(scheduleName.equals("DeleteSyncADUserSchedule")){
	    return "ad_delete_sync_schedule";
	}
	else if(scheduleName.equals("AzureFullUserSyncSchedule")){
	    return "azure_full_sync_schedule";
	}
	else if(scheduleName.equals("AzureDeltaUserSyncSchedule")){
	    return "azure_delta_sync_schedule";
	}
	return null;
	}

	/**
	 * Saves the group selection from the groupObject array and limits user sync to members of the
	 * groups found in the directory. Found groups are added or refreshed in SDGroups/ADGroups,
	 * groups not found are kept without a directory link, and deselected groups are deleted. When
	 * a new group was linked, the stored sync result for user_fromgroup is removed.
	 */
	public void groupSync(String groupNames, String selectedDomain, Long domainID) throws Exception {
		
        ArrayList<String> groupAttributes = new ArrayList<String>();
		groupAttributes.add("distinguishedName");// No I18N
		groupAttributes.add("objectGUID");// No I18N
		groupAttributes.add("sAMAccountName");//No I18N

		String userSearchString = "(&(objectClass=user)(objectCategory=person)(!displayName=Internet Guest Account)(!sAMAccountName=IWAM_*)(!sAMAccountName=IUSR_*)(|"; //No I18N			
		String groupSearchString = "(&(objectClass=group)(|"; //No I18N		
		// Previously selected groups; every name still present is removed from this set, so what
		// remains was deselected.
		DataObject dObj = getGroupDO(domainID, true, false);
		TreeSet<String> groups = getPreviousSelectedGroups(dObj);	
		
		Boolean newGroupAdded = false;
		Boolean groupSearchStringUpdated = false;
		Properties domainProp = ADSDomainHandler.getDomainCredentialValues(selectedDomain); 
		JSONObject selectedGroupsJson = new JSONObject(groupNames);
		JSONArray selectedGroupsJsonArray = selectedGroupsJson.getJSONArray("groupObject");
		// @ may appear in group names, so it is neither rejected nor escaped.
		ArrayList<String> escapeList = new ArrayList<String>();
		escapeList.add("@");
		Set groupsFromUser = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
		for(int i= 0; i<selectedGroupsJsonArray.length(); i++){
			String selectedGroup =((String)selectedGroupsJsonArray.get(i)).trim();
			if(!"".equals(selectedGroup)){	
				try{
					// A name with a forbidden character throws here and is left out of the search,
					// but is still recorded as selected and ends up in the not-found handling.
					groupSearchString = groupSearchString + "(sAMAccountName="+escapeLDAPCharacters(selectedGroup,false,escapeList)+")";
					groupSearchStringUpdated = true;
				}catch (ServiceDeskException sde){
					logger.log(Level.SEVERE, "Error in escaping LDAP characters", sde);
				}
				groupsFromUser.add(selectedGroup);
			}
		}
		groupSearchString = groupSearchString+"))";
		
		// No directory search is made when no valid name was given.
		if(groupSearchStringUpdated){
			ArrayList groupPropertiesList =  ADSNativeHandler.getObjectsWithOutListener(domainProp, (String)domainProp.get("DEFAULT_NAMING_CONTEXT"), groupAttributes, groupSearchString);
			if(!groupPropertiesList.isEmpty()){
				for(int i= 0; i<groupPropertiesList.size(); i++){
					Properties groupProperty = (Properties) groupPropertiesList.get(i);
					String group = (String)((List)groupProperty.get("sAMAccountName")).get(0);//No I18N
					String distinguishedName = (String)((List)groupProperty.get("distinguishedName")).get(0);//No I18N
					String objectGUID = (String)((List)groupProperty.get("objectGUID")).get(0);//No I18N		
					// Existing links are matched by GUID so a renamed group updates its row
					// instead of creating one.
					Criteria c = new Criteria(Column.getColumn("ADGroups", "OBJECT_GUID"),objectGUID,QueryConstants.EQUAL);
					Row groupRow = dObj.getRow("ADGroups", c);//No I18N

					// A new link reuses an SDGroups row with the same name, if one exists.
					if(groupRow == null){//new group selected
						Criteria cr = new Criteria(Column.getColumn("SDGroups", "SAMACCOUNTNAME"),group,QueryConstants.EQUAL);
						Row sdGroupsRow = dObj.getRow("SDGroups", cr);
						if(sdGroupsRow == null){
							sdGroupsRow = new Row("SDGroups");
							sdGroupsRow.set("SAMACCOUNTNAME",group);
							sdGroupsRow.set("DOMAINID",domainID);
							dObj.addRow(sdGroupsRow);
						}
						Row adGroupsRow = new Row("ADGroups");
						adGroupsRow.set("SDGROUPSID",sdGroupsRow.get("ID"));
						adGroupsRow.set("DISTINGUISHED_NAME",distinguishedName);
						adGroupsRow.set("OBJECT_GUID",objectGUID);
						dObj.addRow(adGroupsRow);
						newGroupAdded = true;
					}
					else{
						groupRow.set("DISTINGUISHED_NAME",distinguishedName);
						dObj.updateRow(groupRow);
						Criteria cr = new Criteria(Column.getColumn("SDGroups", "ID"),groupRow.get("SDGROUPSID"),QueryConstants.EQUAL);
						Row groupNameRow = dObj.getRow("SDGroups", cr);
						groupNameRow.set("SAMACCOUNTNAME",group);
						dObj.updateRow(groupNameRow);
					}
					groupsFromUser.remove(group);
					groups.remove(group);
					// Escapes *, ( and ) in the DN before it goes into the memberOf filter.
					distinguishedName = escapeGroupDistinguishedName(distinguishedName);
					userSearchString = userSearchString + "(memberOf="+distinguishedName+")";//No I18N
				}
			}
		}
		// Names left here were not found in the directory: a new name gets an SDGroups row without
		// a link, while an existing row loses its ADGroups link.
		if(!groupsFromUser.isEmpty()){//groups not found in the domain controller
			Iterator itr = groupsFromUser.iterator();
			while(itr.hasNext()){
				String grp = (String)itr.next();
				Criteria c = new Criteria(Column.getColumn("SDGroups", "SAMACCOUNTNAME"),grp,QueryConstants.EQUAL);
				c = c.and(new Criteria(Column.getColumn("SDGroups", "DOMAINID"),domainID,QueryConstants.EQUAL));
				Row groupRow = dObj.getRow("SDGroups", c);
				if(groupRow == null){
					Row sdGroupsRow = new Row("SDGroups");
					sdGroupsRow.set("SAMACCOUNTNAME",grp);
					sdGroupsRow.set("DOMAINID",domainID);
					dObj.addRow(sdGroupsRow);	
				}else{ //invalid group, removing its AD group entry
					Criteria criteria = new Criteria(Column.getColumn("ADGroups", "SDGROUPSID"),groupRow.get("ID"),QueryConstants.EQUAL);
					Row adRow = dObj.getRow("ADGroups",criteria);
					if(adRow != null){
						dObj.deleteRows("ADGroups", criteria);
					}
				}
				groups.remove(grp);
			}
		}
			
		// Deselected groups are deleted by name.
		if(!groups.isEmpty()){//unselected groups
			Object[] deletedGroups = groups.toArray();
			Criteria delCriteria = new Criteria(Column.getColumn("SDGroups","SAMACCOUNTNAME"),deletedGroups,QueryConstants.IN);
			dObj.deleteRows("SDGroups", delCriteria);
		}
		DataAccessUtil.getInstance().update(dObj);
		
		// Closes the OR list; when no group was found it stays empty.
		userSearchString = userSearchString+"))";//No I18N
			
		HashMap hashMain = new HashMap();
		HashMap hashSub = new HashMap();
		hashSub.put("SEARCH_STRING", userSearchString);//No I18N
		List<String> userAttributes = getInstance().getAttributeListForDomain(selectedDomain, null);

		hashSub.put("ATTRIBUTES", userAttributes);
		// Searches include subtrees.
		hashSub.put("EXCLUDE_SUBTREE_SEARCH", false);
		hashMain.put("user_fromgroup", hashSub); //No I18N
		
		Long domainid = ADSyncUtil.getDomainId(selectedDomain);
		ADSyncUtil.enableSyncBasedOnSearchString(domainid, hashMain);
		
		if(newGroupAdded){
			ADSyncUtil.deleteADSyncResult(domainid, "user_fromgroup", (String)domainProp.get("DEFAULT_NAMING_CONTEXT"));//No I18N
		}
	}

	public void disableOUSync(String selectedDomain, Long domainID) throws Exception {
		// Clears the OU flag and stops user sync for the domain.
		updateDomainBasedADConfigTable("OU_BASED_IMPORT_ENABLED", "false", domainID);
		ADSyncUtil.disableSync(com.calvodex.ads.fw.domain.ADSDomainHandler.getDomainId(selectedDomain), "user", null);
	}

	public void disableGroupSync(String selectedDomain, Long domainID) throws Exception {
		// Clears the group flag and removes the user_fromgroup search from sync.
		updateDomainBasedADConfigTable("GROUP_BASED_IMPORT_ENABLED", "false", domainID);
		Long domainId = com.calvodex.ads.fw.domain.ADSDomainHandler.getDomainId(selectedDomain);
		HashMap hashMain = new HashMap();
		hashMain.put("user_fromgroup", null); //No I18N
		ADSyncUtil.disableSyncBasedOnSearchString(domainId, hashMain);
	}

	/**
	 * Returns SDGroups rows of a domain left-joined with their ADGroups rows; with isInvalid only
	 * groups with no directory DN are kept.
	 */
	private DataObject getGroupDO(Long domainID,Boolean allColumnsNeeded,Boolean isInvalid) throws Exception{
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("SDGroups"));
		Join join = new Join("SDGroups","ADGroups",new String[]{"ID"},new String[]{"SDGROUPSID"},Join.LEFT_JOIN);
		sql.addJoin(join);
		if(allColumnsNeeded){
			sql.addSelectColumn(Column.getColumn("SDGroups", "*"));
			sql.addSelectColumn(Column.getColumn("ADGroups", "*"));
		}
		else{
			sql.addSelectColumn(Column.getColumn("SDGroups", "ID"));
			sql.addSelectColumn(Column.getColumn("SDGroups", "SAMACCOUNTNAME"));
		}
		Criteria criteria = new Criteria(Column.getColumn("SDGroups", "DOMAINID"),domainID,QueryConstants.EQUAL);
		if(isInvalid){
			criteria = criteria.and(new Criteria(Column.getColumn("ADGroups", "DISTINGUISHED_NAME"), null, QueryConstants.EQUAL));
	}
		sql.setCriteria(criteria);
		return DataAccessUtil.getInstance().get(sql);
    
    }
    
    private TreeSet<String> getPreviousSelectedGroups(DataObject groupDO) throws Exception
	{
	    // Case-insensitive, so names differing only in case count as one group.
	    TreeSet<String> groups = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
	    if(groupDO!=null && !groupDO.isEmpty())
		{
	    Iterator itr = groupDO.getRows("SDGroups");
		while(itr.hasNext())
		{
		    Row row = (Row)itr.next();
		    groups.add((String)row.get("SAMACCOUNTNAME"));	
		}
	    }
	    return groups;
	}

	/**
	 * Returns the domain's group names joined with commas, optionally only those without a
	 * directory link.
	 */
	public String getCommaSeparatedSelectedGroups(Long domainID, Boolean isInvalid) throws Exception
	{
	    DataObject groupDO = getGroupDO(domainID,false,isInvalid);
	    TreeSet<String> groups = getPreviousSelectedGroups(groupDO);
		return getCommaSeparatedValues(groups);
	}

	/**
	 * Joins names in the set's case-insensitive order; an empty set gives an empty string.
	 */
	private String getCommaSeparatedValues(TreeSet<String> groups) {
	    String groupNames="";
	    for(String group:groups)
		{
			if(!groupNames.equals("") ){
				groupNames = groupNames+",";
		}
			groupNames = groupNames+group;
	}
		return groupNames;
	}
	
	/**
	 * Reads the parameter for the domain from the cached config; a missing row or any value other
	 * than true gives false.
	 */
	public boolean isImportEnabled(Long domainID, String parameter) throws Exception {
		Boolean isEnabled = false;
		DataObject domainBasedADConfigDO = getDomainBasedADConfigCache();
		Criteria crit = new Criteria(Column.getColumn("DomainBasedADConfig", "PARAMETER"), parameter, QueryConstants.EQUAL);
		crit = crit.and(new Criteria(Column.getColumn("DomainBasedADConfig", "DOMAINID"), domainID, QueryConstants.EQUAL));
		if (domainBasedADConfigDO.containsTable("DomainBasedADConfig")) {
			Row row = domainBasedADConfigDO.getRow("DomainBasedADConfig", crit);
			isEnabled = row != null ? Boolean.parseBoolean((String) row.get("PARAMVALUE")) : isEnabled;
		}
		return isEnabled;
	}

	/**
	 * This method is to update DomainBased AD Configuration table entries like group based import enabled and ou based import enabled
	 */
	public void updateDomainBasedADConfigTable(String parameter, String paramValue, Long domainID) throws Exception
	{
		// Only updates an existing row; a missing parameter stays missing.
		UpdateQuery updateQuery = new UpdateQueryImpl("DomainBasedADConfig"); //No I18N
		Criteria crit = new Criteria(Column.getColumn("DomainBasedADConfig","DOMAINID"),domainID,QueryConstants.EQUAL); //No I18N
		crit = crit.and(new Criteria(Column.getColumn("DomainBasedADConfig","PARAMETER"),parameter,QueryConstants.EQUAL));//No I18N
		updateQuery.setCriteria(crit);
		updateQuery.setUpdateColumn("PARAMVALUE", paramValue);//No I18N
		ResourcesUtil.getInstance().update(updateQuery);		
	}
	
    /**
     * Escapes a value for an LDAP filter by replacing characters with backslash hex codes. Without
     * escapeAllCharacters, any forbidden character still in the list throws ServiceDeskException;
     * escapeList removes characters from that list, so they are neither rejected nor escaped.
     * Example: "R&D (EU)" becomes "R\26D \28EU\29".
     */
    public static String escapeLDAPCharacters(String loginName, boolean escapeAllCharacters, ArrayList<String> escapeList) throws Exception {
	ArrayList<String> notAllowedList = new ArrayList<String>(Arrays.asList("\\", "/", "[", "]", ":", ";", "|", "=", "+", "*", "?", "<", ">", "@","\""));//No I18N
	ArrayList<String> notAllowedHex = new ArrayList<String>(Arrays.asList("\\5c", "\\2f", "\\5b", "\\5d", "\\3a", "\\3b", "\\7c", "\\3d", "\\2b", "\\2a", "\\3f", "\\3c", "\\3e", "\\40", "\\22"));//No I18N

	ArrayList<String> allowedList = new ArrayList<String>(Arrays.asList("&", "!", "-", "(", ")", "'"));//No I18N
	ArrayList<String> allowedHex = new ArrayList<String>(Arrays.asList("\\26", "\\21", "\\2d", "\\28", "\\29", "\\27"));//No I18N

	if(escapeList != null)
	{
		for(int i=0; i<escapeList.size(); i++)
		{
            // Each listed character must be in the forbidden list; otherwise indexOf gives -1 and
            // remove throws.
            int escapeIndex = notAllowedList.indexOf(escapeList.get(i));
	    notAllowedList.remove(escapeIndex);
	    notAllowedHex.remove(escapeIndex);
	}
	}


	// Backslash is first in the list so the backslashes added by later replacements are not
	// escaped again.
	for (int index = 0; index < notAllowedList.size(); index++) {
	    if(!escapeAllCharacters && loginName.contains(notAllowedList.get(index))){
		logger.log(Level.SEVERE, "The character {0} is not allowed in loginName", notAllowedList.get(index));//No I18N
		throw new ServiceDeskException("IllegalCharacters in loginName");
	}
	    String replaceStr = notAllowedHex.get(index);
	    loginName = loginName.replace(notAllowedList.get(index), replaceStr);
	}

	// Permitted characters are always escaped, whatever the flags.
	for (int index = 0; index < allowedList.size(); index++) {
	    loginName = loginName.replace(allowedList.get(index), allowedHex.get(index));
	}

	return loginName;
    }
    /**
     * Escapes only *, ( and ) in a DN for use inside a memberOf filter.
     */
    private String escapeGroupDistinguishedName(String groupName) {
	ArrayList<String> chars = new ArrayList<String>(Arrays.asList("*", "(", ")"));//No I18N
	ArrayList<String> escapeChars = new ArrayList<String>(Arrays.asList("\\2A", "\\28", "\\29"));		//No I18N
	for (int i = 0; i < chars.size(); i++) {
	    groupName = groupName.replace(chars.get(i), escapeChars.get(i));
	}

	return groupName;
    }

    public DataObject getDomainBasedADConfigCache() throws Exception {
		DataObject dobj = (DataObject) CacheUtil.getFromCache("DOMAINBASEDADCONFIG"); //No I18N
		// An empty cached object is re-read from the table, so a domain without rows triggers a
		// query on every call.
		if (dobj == null || dobj.isEmpty()) {
			dobj = DataAccessUtil.getInstance().get("DomainBasedADConfig", (Criteria) null);
			List tableList = new ArrayList();
			tableList.add("DomainBasedADConfig"); //No I18N
			CacheUtil.addToCache("DOMAINBASEDADCONFIG", dobj, tableList); //No I18N
		}
		return dobj;
    }

    /**
     * Returns every parameter of one domain as strings from the cached config.
     */
    public HashMap getDomainBasedADConfigTableDetails(Long domainID) throws Exception{
	HashMap domainBasedADConfig = new HashMap();
	DataObject ouGroupDO = getDomainBasedADConfigCache();
	Criteria cr = new Criteria(Column.getColumn("DomainBasedADConfig", "DOMAINID"), domainID, QueryConstants.EQUAL);
	Iterator itr = ouGroupDO.getRows("DomainBasedADConfig", cr);
	while(itr.hasNext()){
	    Row row = (Row)itr.next();
	    domainBasedADConfig.put((String)row.get("PARAMETER"), (String)row.get("PARAMVALUE"));
    }
	return domainBasedADConfig;
    }
       /**
        * Looks the domain up in the cached domain details by exact name; returns null when absent.
        */
       public Long getDomainIDFromCache(String domainName) throws Exception{
	   Long domainID = null;
	   DataObject domainObject = ScanUtil.getInstance().getAllDomainDetails();
	   if(domainObject.containsTable("DomainInfo")){
	   Criteria nameCrit = new Criteria(Column.getColumn("DomainInfo","DOMAINNAME"), domainName, QueryConstants.EQUAL);
	   Row domainRow = domainObject.getRow("DomainInfo",nameCrit);
	   domainID = (domainRow == null) ? null : (Long)domainRow.get("DOMAINID");
	} 
	   return domainID;
    }

    /**
     * Adds the given user as a subordinate of the given manager in managerAssociations.
     * @return true if the given manager was not already available in managerAssociations
     */
    public Boolean setManagerAssociations(LinkedHashMap<String, JSONArray> managerAssociations, String manager_dn, Long userId) {
	// Example: adding user 5 under a new DN creates [5] and returns true; adding user 6 under the
	// same DN gives [5,6] and returns false.
	Boolean isNewManagerAdded = false;
	JSONArray userIdArr = managerAssociations.get(manager_dn);
	if(userIdArr != null){
	    userIdArr.put(userId);
    }
	else{
	    userIdArr = new JSONArray().put(userId);
	    managerAssociations.put(manager_dn, userIdArr);
	    isNewManagerAdded = true;
	}
	return isNewManagerAdded;
    }

    /**
     * Builds the property set the framework uses to add or update a domain; the controller list
     * holds one Properties object with the server name.
     */
    public Properties constructDomainDetailsObject(String domainName, String userName, String password, String serverName) {
	Properties domainDetails = new Properties();
	domainDetails.setProperty("DOMAIN_NAME", domainName);
	domainDetails.setProperty("IS_AUTHENTICATION_REQUIRED", "true");		
	domainDetails.setProperty("USER_DISTINGUISHED_NAME", userName);		
	domainDetails.setProperty("PASSWORD", password);			
	ArrayList dcList = new ArrayList();
	Properties dcs = new Properties();
		dcs.setProperty("DOMAIN_CONTROLLER_NAME", serverName);
	dcList.add(dcs);
	domainDetails.put("DOMAIN_CONTROLLER_LIST", dcList);
		return domainDetails;
    }

        /**
         * Tests the connection by reading the naming context; false on any failure, which is
         * logged.
         */
        public boolean checkConnectionWithAD(org.json.JSONObject domainDetails) {
		boolean result = true;

		try{
			String domainName = domainDetails.getString("domainName"); // No I18N
			String userName = domainDetails.getString("userName"); // No I18N
			String password = domainDetails.getString("password"); // No I18N
			String domainController = domainDetails.getString("domainController"); // No I18N
			boolean isSSL = domainDetails.getBoolean("isSSL");
			// A non-blank password arrives RSA-encrypted; a blank one means the stored domain
			// password is used.
			if(password != null && !password.trim().isEmpty()){
                                        password = SecurityUtil.getInstance().decryptDataWithRSA(password);
			}
			else{
				DataObject domainCreds = ScanUtil.getInstance().getDomainInfo(domainName);
				Row passwordInfo = domainCreds.getFirstRow("PasswordInfo"); 
				password = passwordInfo.getString("DOMAINPASSWORD");//No I18N
			}
			ADUtil.getInstance().getDefaultNamingContext(domainName, domainController, userName, password, isSSL);
		}
		catch (Exception e) {
			result = false;
			logger.log(Level.SEVERE, "Domain controller verification failed.", e);
		}

		return result;
	}
	
	/**
	 * Returns OUs matching the caller's criteria with their parent links; OUs without a relation
	 * row are kept by the left join.
	 */
	public DataObject getOUDetails(Criteria criteria) throws Exception{
        SelectQuery getOUDetails = new SelectQueryImpl(Table.getTable("ADOrganizationalUnits")); // No i18N
        Join joinRelationshipTable = new Join("ADOrganizationalUnits", "ADOUsRelationInfo", new String[] {"OUID"}, new String[] {"OUID"}, Join.LEFT_JOIN);
        getOUDetails.addJoin(joinRelationshipTable);
        getOUDetails.addSelectColumn(Column.getColumn("ADOrganizationalUnits", "OUID"));//No I18N
        getOUDetails.addSelectColumn(Column.getColumn("ADOrganizationalUnits", "OUNAME"));//No I18N
        getOUDetails.addSelectColumn(Column.getColumn("ADOrganizationalUnits", "OBJECT_GUID"));//No I18N
        getOUDetails.addSelectColumn(Column.getColumn("ADOrganizationalUnits", "DISTINGUISHED_NAME"));//No I18N
        getOUDetails.addSelectColumn(Column.getColumn("ADOUsRelationInfo", "OUID"));//No I18N
        getOUDetails.addSelectColumn(Column.getColumn("ADOUsRelationInfo", "PARENTOUID"));// No I18N
        getOUDetails.setCriteria(criteria);
        DataObject OUDetails =DataAccessUtil.getInstance().get(getOUDetails);
        return OUDetails;
    }
        
        /**
         * Updates the existing AzureConfig row for the parameter; no row is inserted.
         */
        public void updateAzureADConfig(String parameter, String paramvalue) throws Exception {
		UpdateQuery uq = new UpdateQueryImpl("AzureConfig");
		uq.setCriteria(new Criteria(Column.getColumn("AzureConfig", "PARAMETER"), parameter, QueryConstants.EQUAL));
		uq.setUpdateColumn("PARAMVALUE", paramvalue);
		DataAccessUtil.getInstance().update(uq);
	}

}

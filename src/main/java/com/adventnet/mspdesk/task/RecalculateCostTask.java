/*
 * Scheduled task that recalculates the costs of one billing contract, choosing the hourly or
 * per-incident calculation from the plan type passed in the task's user object. A running flag on
 * MSPBillingUtil is raised for the duration of the run and is lowered again in finally. On success
 * it writes a system log with start and end times and pushes a notification to the user who
 * started the run. On failure it writes an error log instead.
 */
package com.adventnet.mspdesk.task;

import com.adventnet.mspdesk.util.MSPBillingUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.servicedesk.notification.plugin.NotificationActionInvoker;

import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class RecalculateCostTask implements Task{
	private static final Logger LOGGER = Logger.getLogger(RecalculateCostTask.class.getName());
    public RecalculateCostTask() {
    }
    
    @Override
    public void executeTask(TaskContext tcontext) {
    	try {
    		MSPBillingUtil.getInstance().setIsRecalculateCostScheduleRunning(true);
    		// The user object must be a JSONObject with contractId, planType and initiator_id
    		// keys. optLong yields 0 for a missing key, so a missing contractId leads to
    		// recalculating contract 0.
    		JSONObject contractData = (JSONObject) tcontext.getUserObject();
    		Long contractId = contractData.optLong("contractId");
			String planType = contractData.optString("planType");
			Long initiatorId = contractData.optLong("initiator_id");
			LOGGER.log(Level.INFO,"Started executing Recalcuating cost for contract {0}",contractId);
			String logMsg = "Cost Recalculation for the contract id "+contractId+" is done\n";
			logMsg +="Schedule StartTime : " + new Date(System.currentTimeMillis())+"\n";
			// Only the exact string Charge Per Hour selects hourly recalculation; any other or
			// missing planType takes the incident-based path.
			if("Charge Per Hour".equals(planType)) {
				MSPBillingUtil.getInstance().recalculateCostForHourlyContract(contractId);
			}else {
				MSPBillingUtil.getInstance().recalculateCostForIncidentContract(contractId);
			}
			LOGGER.log(Level.INFO,"Recalcuating cost for contract {0} is succesfully done",contractId);
			logMsg +="Schedule EndTime : " + new Date(System.currentTimeMillis())+"\n";

			// The system log and notification happen only after recalculation returns normally; an
			// exception in either recalculation skips both and goes to the catch.
			ServiceDeskUtil.getInstance().populateSystemLog("Billing Contract", "Recalcualte Cost", logMsg, "", 2, 2, initiatorId);
			sendPushNotificaitonOnRecalculateCostSuccess(initiatorId,contractId);
    	}catch(Exception e) {
    		LOGGER.log(Level.SEVERE,"Exception occured while running recalculate cost task");
    		e.printStackTrace();
    		try {
				// Writing the error log has its own try, so a failure there is only logged and
				// cannot escape executeTask.
				ServiceDeskUtil.getInstance().populateErrorLog("Billing Contract", "Exception occured while running recaluculate cost "+e.getMessage(), "");
			} catch (Exception se) {
				LOGGER.log(Level.SEVERE,"Exception while trying to populateErrorLog, for Exception thrown while trying to get the unpicked requests.", se);
			}
    	}finally {
    		MSPBillingUtil.getInstance().setIsRecalculateCostScheduleRunning(false);
    	}
    }
    
    /**
     * Adds one DynamicNotifications row for the contract, owned by the system user, and one
     * UserNotifications row linking it to initiatorId. It stores both rows in one add call and
     * then pushes the stored DataObject. Every exception is caught and logged here, so despite the
     * throws clause a notification failure never reaches executeTask's error handling.
     */
    public void sendPushNotificaitonOnRecalculateCostSuccess(Long initiatorId,Long contractId) throws Exception{
		  try {
		  DataObject notifDO = ResourcesUtil.getInstance().constructDataObject();
	
	  //*****************DYNAMIC NOTIFICATIONS TABLE************************************************************************
	  	Row notifyRow= new Row("DynamicNotifications");
	  	notifyRow.set("MODULEID",contractId);
	  	notifyRow.set("MODULE","Billing Contract");
	  	notifyRow.set("NOTIFY_TIME", System.currentTimeMillis());
	  	notifyRow.set("NOTIFY_TYPE","recalculate-cost");
	  	notifyRow.set("OWNERID", ServiceDeskUtil.getInstance().getSystemUser());
	  	notifDO.addRow(notifyRow);
	  
	//*****************USER NOTIFICATIONS TABLE************************************************************************
	  		Row users_notifyRow= new Row("UserNotifications");
	  		// The link value is read from the dynamic row before anything is stored; both rows
	  		// then go through the same add call below.
	  		users_notifyRow.set("DYNAMICNOTIFICATIONID",notifyRow.get("DYNAMICNOTIFICATIONID"));
	  		users_notifyRow.set("USERID",initiatorId);
	  		users_notifyRow.set("ISREAD",false);
	  		notifDO.addRow(users_notifyRow);
	   
	  		DataObject addedDO= ResourcesUtil.getInstance().add(notifDO);
	  		NotificationActionInvoker.getInstance().pushNotification(addedDO);
	  
		  }catch(Exception e) {
			LOGGER.log(Level.SEVERE,"Exception in sending push notification for recalculate cost schedule");
	  		e.printStackTrace();
		  }
	  }
    
    @Override
    public void stopTask() {
    }
}

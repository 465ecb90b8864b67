/*
 * Archives work orders for inactive accounts on MSP-licensed installs, one helpdesk at a time. It
 * first reads whether the global DataArchiveTemplate schedule is enabled. For each helpdesk ID it
 * loads that helpdesk's thread-local context. It skips the helpdesk when there are no inactive
 * accounts, or when both the global and per-helpdesk archive schedules are on. Otherwise it flags
 * the context and runs the work-order archive. A failure is logged for that helpdesk and the loop
 * moves on. The context is removed after every helpdesk.
 */
package com.adventnet.mspdesk.task;

import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.servicedesk.admin.util.AdminUtil;
import com.adventnet.servicedesk.archive.util.MSPArchiveUtil;
import com.adventnet.servicedesk.archive.util.SDArchiveConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;

import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class InactiveRequestsArchiveTask implements Task{
    private Logger logger = Logger.getLogger(InactiveRequestsArchiveTask.class.getName());
    public InactiveRequestsArchiveTask() {
        // Logs the name of the thread that creates the task.
        logger.log(Level.INFO,"Thread name is : {0}", Thread.currentThread().getName());
    }

    public void executeTask(TaskContext taskContext) {
        if (!ServiceDeskUtil.isMSPLicense()){
            return;
        }
        // Defaults to true, so if the status lookup below throws, the per-helpdesk schedule check
        // alone decides whether to skip. That exception is logged without its stack trace.
        boolean sdArchiveTaskEnabled = true;
        try {
            if (!(AdminUtil.getInstance().isScheduleEnabled("DataArchiveTemplate"))) {
                sdArchiveTaskEnabled = false;
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE,  "Exception trying to get status of SDArchiveTask");
        }
        // Raw map whose keys are cast to Long helpdesk IDs.
        Map helpdesks = MDHSettings.getInstance().getHelpdeskDetails();
        Long helpdeskID = null;
        Iterator it = helpdesks.keySet().iterator();
        while(it.hasNext()) {
            helpdeskID = (Long) it.next();
        // Null keys are skipped without loading any context.
        if(helpdeskID!=null){
        try {
            MDHThreadLocal.loadHelpdeskDetails(helpdeskID);
            if(AccountUtil.getInstance().getInActiveAccountList().isEmpty()){
                logger.info("No inactive accounts present, so no need to run InactiveRequestsArchiveTask");
                // The continue still runs the finally block, so the context loaded for this
                // helpdesk is removed.
                continue;
            }
            // Both must be true to skip. If the global schedule is off, the archive runs whatever
            // the helpdesk's own setting is.
            if(sdArchiveTaskEnabled && SDArchiveConfigUtil.getInstance().isDataArchiveScheduleEnabled()){
                logger.info("Archiving schedule is already enabled, so no need to run InactiveRequestsArchiveTask");
                continue;
            }
            // Set only after the skip checks, so it is in place during the archive call and
            // cleared by remove in finally.
            MDHThreadLocal.setAdditionalInfo("ArchivingInactiveEntities", true);
            logger.log(Level.INFO, "InactiveRequestsArchiveTask : Started ---> HELPDESKID : "+ helpdeskID);
            MSPArchiveUtil.getInstance().runWorkOrderArchive();
            logger.log(Level.INFO, "InactiveRequestsArchiveTask : Completed ---> HELPDESKID : "+ helpdeskID);
        }
        catch (Exception e) {
            logger.log(Level.SEVERE,  "Exception while running InactiveRequestsArchiveTask. ---> HELPDESKID : "+ helpdeskID, e);
        } finally {
            // Runs for skipped, failed and completed helpdesks alike, so the next helpdesk starts
            // from a freshly loaded context.
            MDHThreadLocal.remove();
        }
        }
        }
    }

    public void stopTask() throws TaskExecutionException {
    }
    
}

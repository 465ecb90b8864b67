// Stand-in for the help desk platform's task of the AD deleted-user sync (DeleteSyncADUserTemplate of conf/task-engine.conf).
package com.adventnet.servicedesk.setup.task;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.util.ADUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.ads.fw.common.domain.ADSDomainHandler;
import com.calvodex.mdh.MDHSettings;

import java.util.HashMap;
import java.util.Iterator;

/**
 * The scheduled sync of users deleted in the directory: while the AD settings sync them
 * (ADConfig SYNC_DELETED_USER "true"), each domain registered on its controller (DomainInfo with
 * the directory framework's domain) has its users gone from the directory deleted or counted, as
 * ADConfig DELETE_USER_TYPE says (ADUtil.checkDeletedUsersInSDUser).
 */
public class DeleteSyncADUserTask implements Task {

    public void executeTask(TaskContext taskContext) throws TaskExecutionException {
        try {
            ADUtil ad = ADUtil.getInstance();
            HashMap config = ad.getADConfigDetails();
            if (!"true".equals(config.get("SYNC_DELETED_USER"))) {
                return;
            }
            for (Iterator domains = DataAccess.get("DomainInfo", (Criteria) null).getRows("DomainInfo"); domains.hasNext(); ) {
                Row domain = (Row) domains.next();
                if (ADSDomainHandler.checkDomainExists(domain.getString("DOMAINNAME"))) {
                    ad.checkDeletedUsersInSDUser(domain.getLong("DOMAINID"), domain.getString("DOMAINNAME"), MDHSettings.getInstance().isMDHSetup(), config);
                }
            }
        } catch (Exception e) {
            throw new TaskExecutionException(e.getMessage());
        }
    }

    public void stopTask() {
    }
}

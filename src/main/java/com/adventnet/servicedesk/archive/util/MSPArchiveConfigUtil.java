/*
 * Holds archive configuration as a singleton and suppresses two configuration steps while the
 * current thread archives requests of inactive accounts. It also switches the scheduled
 * inactive-request archive task on or off, writing an archive log entry first.
 */
package com.adventnet.servicedesk.archive.util;

import com.adventnet.servicedesk.admin.util.AdminUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.Hashtable;
import java.util.logging.Level;

public class MSPArchiveConfigUtil extends SDArchiveConfigUtil {

  protected MSPArchiveConfigUtil() throws Exception {
	}

	/**
	 * The holder class is initialised on the first getInstance call. If creation throws, the error
	 * is logged and getInstance returns null.
	 */
	private static class ObjectHolder {
    public static MSPArchiveConfigUtil sdArchiveConfigUtilObj;

    static {
      try {
        ServiceDeskUtil.getInstance();
        // A registered class for this key is used when present; if it is not an
        // MSPArchiveConfigUtil, the cast exception is caught and logged.
        sdArchiveConfigUtilObj = (MSPArchiveConfigUtil) ServiceDeskUtil.getUtilClassInstance("SD_ARCHIVECONFIG_Util", null);
        if (sdArchiveConfigUtilObj == null) {
          sdArchiveConfigUtilObj = new MSPArchiveConfigUtil();
        }
      } catch (Exception e) {
        logger.log(Level.SEVERE, "Unable to instantiate class for MSPArchiveConfigUtil:", e);
      }
    }
  }

	public static MSPArchiveConfigUtil getInstance() {
    return ObjectHolder.sdArchiveConfigUtilObj;
  }
	
	/**
	 * During inactive-account archiving the stored last archive time is left unchanged.
	 */
	@Override
	public void saveLastArchiveTime(long timeInMilliSeconds) throws Exception {
		if(MSPArchiveUtil.getInstance().isInactiveEntitiesArchiving()) {
			return;
		}
		super.saveLastArchiveTime(timeInMilliSeconds);
	}
	
	/**
	 * During inactive-account archiving, null is returned instead of the configured rule criteria.
	 */
	@Override
	public Hashtable getArchiveRuleCriteriaTable(String type,Boolean isArchiveDelete) throws Exception{
		if(MSPArchiveUtil.getInstance().isInactiveEntitiesArchiving()) {
			return null;
		}
		return super.getArchiveRuleCriteriaTable(type,isArchiveDelete);
	}
	
	public void setInactiveRequestsArchiveTaskStatus(boolean enable, String reason) throws Exception{
		// A null reason is logged as an empty string.
		if(reason == null) {
			reason = "";
		}
		String setToMsg = "InactiveRequestsArchiveTask being enabled:"+enable;
		logger.info(setToMsg + " for reason: " + reason);
		// The log entry is written before the task is resumed or suspended, so it is recorded even
		// if the task call throws.
		MSPArchiveUtil.getInstance().addArchiveLog(null, setToMsg, reason, "Info", "Update");
		if (enable) {
			AdminUtil.getInstance().resumeTask("InactiveRequestsArchiveTemplate", null, null);
		} else {
			AdminUtil.getInstance().suspendTask("InactiveRequestsArchiveTemplate");
		}

	}

	
}

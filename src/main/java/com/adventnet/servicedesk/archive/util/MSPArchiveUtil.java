/*
 * Archive runner singleton whose behaviour is switched by the thread-local flag
 * "ArchivingInactiveEntities". While that flag is set, archiving counts as enabled, deletion as
 * disabled, and log messages get a task prefix. Work-order archiving also runs with the
 * "BypassAccInactive" thread-local set, and the flag is removed afterwards.
 */
package com.adventnet.servicedesk.archive.util;

import com.calvodex.mdh.MDHThreadLocal;

import java.util.logging.Level;

public class MSPArchiveUtil extends SDArchiveUtil {
  private MSPArchiveUtil() throws Exception {

  }

  /**
   * If the constructor throws, the error is logged and getInstance returns null.
   */
  private static class ObjectHolder {
    public static MSPArchiveUtil sdArchiveUtilObj;

    static {
      try {
        sdArchiveUtilObj = new MSPArchiveUtil();
      } catch (Exception e) {
        logger.log(Level.SEVERE, "Unable to instantiate class for MSPArchiveUtil:", e);
      }
    }
  }

  public static MSPArchiveUtil getInstance() {
    return ObjectHolder.sdArchiveUtilObj;
  }
  
  // true when the current thread is archiving requests of inactive accounts
  protected boolean isInactiveEntitiesArchiving() {
	  // A missing entry is null, so Boolean.TRUE.equals treats it as false.
	  return Boolean.TRUE.equals((Boolean) MDHThreadLocal.getAdditionalInfo("ArchivingInactiveEntities"));
  }
  
  @Override
	public void runWorkOrderArchive() throws Exception {
		try {
			// Removing the flag in finally keeps it from leaking into later work on the same
			// thread, even when archiving throws.
			MDHThreadLocal.setAdditionalInfo("BypassAccInactive", true);
			super.runWorkOrderArchive();
		} finally {
			MDHThreadLocal.removeAdditionalInfo("BypassAccInactive");
		}
	}
  
  @Override
  protected boolean isArchivingEnabled() throws Exception{
	  if(isInactiveEntitiesArchiving()) {
		  return true;
	  }
	  return super.isArchivingEnabled();
  }
  @Override
  protected boolean isDeletionEnabled() throws Exception{
	  if(isInactiveEntitiesArchiving()) {
		  return false;
	  }
	  return super.isDeletionEnabled();
  }
  
  @Override
  public void addArchiveLog(Long ownerId, String logMessage, String probCause, String logType, String logAction) {
	  // The prefix is joined with no separator, so "Started" becomes
	  // "InactiveRequestsArchiveTaskStarted", and a null message becomes the prefix alone.
	  if(isInactiveEntitiesArchiving()) {
		  String inactiveRequestsArchiveTaskPrefix = "InactiveRequestsArchiveTask";
		  if(logMessage == null) {
			  logMessage = inactiveRequestsArchiveTaskPrefix;
		  }else {
			  logMessage = inactiveRequestsArchiveTaskPrefix+logMessage;
		  }
	  }
	  super.addArchiveLog(ownerId, logMessage, probCause, logType, logAction);
  }
}

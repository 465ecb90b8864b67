/*
 * Runs the parent's post-upgrade steps and then, for installs upgraded from a build before 15110,
 * fills in account creation times that are empty. The old build number is read at the start of
 * postInvokeMethods and mapped to the equivalent numbering when isSCP is set.
 */
package com.adventnet.servicedesk.updatemgr.util;

import com.calvodex.servicedesk.updatemgr.util.MSPMigrationUtil;

import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MSPPostProcessor extends SDPostProcessor {
	private static Logger logger = Logger.getLogger(MSPPostProcessor.class.getName());
	private MSPMigrationUtil mspMigrationUtil = MSPMigrationUtil.getInstance();
	private Integer oldBuildNumber = null;

	public MSPPostProcessor() throws Exception {
		logger.log(Level.SEVERE, "Inside MSPPostProcessor()");
	}
	@Override
	protected void postInvokeMethods() throws Exception
	{
		System.getProperty("os.name").trim().toLowerCase(Locale.ENGLISH);
		oldBuildNumber = mspMigrationUtil.getOldBuildNumber();
		if(MSPMigrationUtil.isSCP) {
			oldBuildNumber = MSPMigrationUtil.getRespectiveMSPVersion(oldBuildNumber);
		}

		// The parent's steps finish before the account fix, so the fix runs after them.
		super.postInvokeMethods();

		// For example, an old build of 15100 triggers updateCreatedTimeForAccountsIfEmpty, while
		// 15110 or later skips it.
		if(oldBuildNumber < 15110) {
			MSPMigrationUtil.getInstance().updateCreatedTimeForAccountsIfEmpty();
		}
	}
}

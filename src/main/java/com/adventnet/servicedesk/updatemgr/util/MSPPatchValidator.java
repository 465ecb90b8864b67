/*
 * Decides whether a patch may be applied. It runs the parent's checks, then reads the previous
 * build number, maps it to the equivalent numbering for SCP installs, and logs it.
 */
package com.adventnet.servicedesk.updatemgr.util;

import com.adventnet.tools.update.XmlData;
import com.calvodex.servicedesk.updatemgr.util.MSPMigrationUtil;

import java.sql.Connection;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MSPPatchValidator extends SDPatchValidator {
	private static Logger logger = Logger.getLogger(MSPPatchValidator.class.getName());
	private MSPMigrationUtil mspMigrationUtil;

	static {
		// Sets the inherited static build constants once at class load: current build 15130 and
		// compatibility build 15110.
		curBuildNo = Integer.parseInt("15130");
		compBuild = Integer.parseInt("15110");
	}
	
	public MSPPatchValidator() throws Exception {
		super();
		mspMigrationUtil = MSPMigrationUtil.getInstance();
	}

	@Override
	public boolean allowProductUpgrade(Connection con,XmlData xmlData)
	{
		// The parent's checks run first, and a refusal there ends validation before any local
		// work.
		if((!super.allowProductUpgrade(con, xmlData)))
			return false;

		try
		{
			logger.log(Level.INFO, "curBuildNo : {0}", curBuildNo);
			
			int prevBuildNo = mspMigrationUtil.getPrevBuildNumber();
			if(MSPMigrationUtil.isSCP) {
				prevBuildNo = MSPMigrationUtil.getRespectiveMSPVersion(prevBuildNo);
			}
			logger.log(Level.INFO, "prevBuildNo : {0}", prevBuildNo);
		}
		catch(Exception ex) {
			// Any failure while reading the previous build blocks the upgrade: the user sees a
			// support message and false is returned.
			logger.log(Level.INFO,"Exception occurs while validating service pack " + ex.getMessage());
			ex.printStackTrace();
			displayError("Exception occurs while validating service pack. Please contact support for more details");
			return false;
		}
		return true;
	}
}

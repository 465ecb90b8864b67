/*
 * Hooks the pre-install phase of a patch. After the parent's preparation, it parses the build
 * number string held by MSPMigrationUtil, maps it for SCP installs, and logs the result.
 */
package com.adventnet.servicedesk.updatemgr.util;

import com.calvodex.servicedesk.updatemgr.util.MSPMigrationUtil;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MSPPreProcessor extends SDPreProcessor {

	private static final String CLASS_NAME = MSPPreProcessor.class.getName();
	private static Logger logger = Logger.getLogger(CLASS_NAME);

	private int buildNumber=0;

	public MSPPreProcessor() throws Exception {
		logger.log(Level.SEVERE, "Inside MSPPreProcessor()");

	}
	
	@Override
	protected void preInstallPatch(Properties props) throws Exception
	{
		super.preInstallPatch(props);
		
        // Integer.valueOf throws NumberFormatException on a non-numeric string, and that exception
        // propagates out of preInstallPatch after the parent step has already run.
        buildNumber = Integer.valueOf(MSPMigrationUtil.buildNumberStr); 
        if(MSPMigrationUtil.isSCP) {
        	buildNumber = MSPMigrationUtil.getRespectiveMSPVersion(buildNumber);
        }
        logger.log(Level.INFO, "buildNumber = {0}", buildNumber);
	}
}

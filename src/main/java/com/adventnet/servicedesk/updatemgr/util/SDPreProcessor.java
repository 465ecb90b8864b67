/*
 * Runs service desk migration steps around the update manager's patch install. The constructor
 * fetches the SDMigrationUtil singleton and fills the shared static error text and build number
 * string in CommonMigrationUtil. installPatch runs preInstallPatch and then the base install. If
 * either throws, it records the message, calls revert and rethrows. preRevert shows a failure
 * message and then exits the JVM.
 */
package com.adventnet.servicedesk.updatemgr.util;

import com.adventnet.persistence.DefaultPreProcessor;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.UpdateManagerUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.calvodex.servicedesk.updatemgr.util.CommonMigrationUtil;
import com.calvodex.servicedesk.updatemgr.util.SDMigrationUtil;
import com.zoho.update.state.StateKeeper;

import java.io.File;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SDPreProcessor extends DefaultPreProcessor{
        private static final String CLASS_NAME = SDPreProcessor.class.getName();
	private static Logger logger = Logger.getLogger(CLASS_NAME);
	
	/**
	 * Static field assigned in the constructor. preInstall, preRevert and preInstallPatch all
	 * dereference it, so an instance must be built before they run.
	 */
	private static SDMigrationUtil sdMigrationUtil =null;
	/**
	 * Both values are copied from SDPatchValidator once, when the class is initialised.
	 */
	public static int curBuildNo = SDPatchValidator.curBuildNo;
	public static int compBuild = SDPatchValidator.compBuild;
	
        private int buildNumber = 0;
	
	public SDPreProcessor() throws Exception
	{
		logger.log(Level.INFO,"Inside SDPreProcessor()");
		sdMigrationUtil = SDMigrationUtil.getInstance();
		// MSP gives MSPPreProcessor, any other MSP/SCP case gives SCPPreProcessor, and plain SDP
		// gives SDPreProcessor.
		String className = (!SDMigrationUtil.isMSPOrSCP)?"SDPreProcessor": (SDMigrationUtil.isMSP?"MSPPreProcessor":"SCPPreProcessor");
		CommonMigrationUtil.error="Error occurred in "+className+"!";
		CommonMigrationUtil.buildNumberStr = ((SDDataManager)SDDataManager.getInstance()).getBuildNumber();
	}
	
	@Override
	public int preInstall(Properties properties) throws Exception 
	{
		logger.log(Level.INFO,"Inside preInstall() of SDPreProcessor");
		sdMigrationUtil.preFileRemoval();
		return super.preInstall(properties);
	}
	
	@Override   
	public void installPatch(Properties p) throws Exception 
	{
		logger.log(Level.INFO,"Inside installPatch() of SDPreProcessor");
		
		try
		{
			preInstallPatch(p);
			super.installPatch(p);
		}
		catch(Exception x)
		{
			logger.log(Level.SEVERE, "Problem during installation of patch",x);
			CommonMigrationUtil.error = x.getMessage();
			Properties temp=null;
			// revert gets a "quitByUser" flag only when the recorded error starts with this text;
			// otherwise it gets null.
			if(getErrorMsg() != null && getErrorMsg().startsWith("User has quit the upgrade"))//No I18N
			{
				temp = new Properties();
				temp.setProperty("quitByUser","true");
			}
			revert(temp);
			// The exception is rethrown after revert so the caller still sees the failure.
			throw x;
		}
	}
	
	
	public int preRevert(Properties p)
	{
		 logger.log(Level.INFO,"Inside preRevert() of SDPreProcessor");
		try
		{
			if(!sdMigrationUtil.isRebrand())
			{
				SDMigrationUtil.showMessage("Failure , Please check the link \n "+SDMigrationUtil.upgradeFailureHelpdocLink,"showMessageDialog","Failure"); 
				sdMigrationUtil.loadUpgradeFailureForm(curBuildNo);
			}
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE, "Problem during showMessage ", e);
		}
		// System.exit(0) ends the JVM, so the return below is never reached.
		System.exit(0);
		return 1;
	}
	
	public String getErrorMsg()
	{
		return CommonMigrationUtil.error;
	}
	
	public Object[] getFilesToModify()
	{
		Object[] aobj = new Object[1];
		aobj[0]="conf"+File.separator+"FailOver.xml";
		return aobj;
	}

	public boolean isFilesToBeBackedUp()
	{
		return true;
	}
	protected void preInstallPatch(Properties p) throws Exception
	{
		UpdateManagerUtil.initializeForInstall(p);
		sdMigrationUtil.createLockFile();
		
		// A non-numeric build string throws NumberFormatException here, which installPatch catches
		// and reverts.
		buildNumber = Integer.valueOf(CommonMigrationUtil.buildNumberStr);
		if(SDMigrationUtil.isMSPOrSCP) {
		    // Maps the MSP/SCP build to its SDP build so that the thresholds below compare against
		    // SDP numbering.
		    buildNumber = SDMigrationUtil.getRespectiveSDPVersion(buildNumber);  
		}
		
		String viewsList = StateKeeper.getStateValue("extraViewsList");//No I18N
			// A missing or empty state value skips the drop.
			if(viewsList !=null && !viewsList.equals(""))//No I18N
				sdMigrationUtil.dropExtraView(viewsList);
			
		String triggerList = StateKeeper.getStateValue("extraTriggerList");		//No I18N
			// Triggers are dropped only when the active database server is mssql.
			if(triggerList !=null && !triggerList.equals(""))//No I18N
				if(SDMigrationUtil.getActiveDBServer().equals("mssql"))//No I18N
					sdMigrationUtil.dropExtraTrigger(triggerList);

		String indexList = StateKeeper.getStateValue("extraIndexList");   //No I18N  
		String indexTableNameList = StateKeeper.getStateValue("extraIndexTableNamesList");   //No I18N
			if(indexList !=null && !indexList.equals("")) //No I18N
				sdMigrationUtil.dropExtraIndex(indexList,indexTableNameList);
		
		logger.log(Level.INFO,"buildNumber = {0}",buildNumber);
               
                // Stores the raw build string, not the mapped buildNumber.
                sdMigrationUtil.updateBuildNumberINGC("BuildNumber", "OLD_BUILD_NO" , Long.parseLong(CommonMigrationUtil.buildNumberStr));   //No I18N   
		sdMigrationUtil.createUpgradeHistoryAsHtml();
                sdMigrationUtil.deleteI18nJsFiles();
		// Both blocks use the same 15140 threshold, but this one also needs the upgrade row for
		// 15100. For example, at build 15120 the booking field fixes run only if that row exists,
		// while the next block always runs. At 15140 neither block runs.
		if(buildNumber < 15140)
		{
			Row upgradeRow = sdMigrationUtil.getUpgradeRow(15100L);
			if(upgradeRow!=null)
			{
				sdMigrationUtil.removeInvalidUVHValuesOfBookingField();
				sdMigrationUtil.updateConfIdForBookingFields();
			}
		}
		if(buildNumber < 15140)
		{
			sdMigrationUtil.switchPortTupleProperty();
			sdMigrationUtil.removeInvalidEntityFieldMappingEntries();
			sdMigrationUtil.handleZiaBotOldButtonNames();
		}
	}
}

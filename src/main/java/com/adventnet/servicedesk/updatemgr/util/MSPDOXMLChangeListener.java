/*
 * Extends the parent XML change listener that applies configuration changes during an upgrade, and
 * adds two product-specific rules: a fixed set of config files that are never reapplied, and a
 * time-card conversion applied to the helpdesk config when upgrading from an older build. The
 * constructor resolves the old build number once, mapping it to the equivalent numbering when
 * MSPMigrationUtil.isSCP is set. Both preInvoke and postInvoke read that stored value. Each hook
 * does its own step first and then defers to the parent's.
 */
package com.adventnet.servicedesk.updatemgr.util;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.migration.XmlChangeNotifyObject;
import com.calvodex.servicedesk.updatemgr.util.MSPMigrationUtil;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MSPDOXMLChangeListener extends com.adventnet.servicedesk.updatemgr.util.SDPDOXMLChangeListener {
	private static final String CLASS_NAME = MSPDOXMLChangeListener.class.getName();
	private static Logger logger = Logger.getLogger(CLASS_NAME);

	/**
	 * Relative config paths, matched by exact string equality in skipXML, so callers must pass
	 * paths in this same form.
	 */
	protected ArrayList mspSkipXMLList = new ArrayList();
	private MSPMigrationUtil mspMigrationUtil;
	private Integer oldBuildNumber = null;

	public MSPDOXMLChangeListener() throws Exception {
		mspMigrationUtil = MSPMigrationUtil.getInstance();
		// Resolved once here and translated through getRespectiveMSPVersion for SCP, so the 15110
		// threshold in preInvoke is compared on one numbering scheme.
		oldBuildNumber = mspMigrationUtil.getOldBuildNumber();
		if(MSPMigrationUtil.isSCP) {
			oldBuildNumber = MSPMigrationUtil.getRespectiveMSPVersion(oldBuildNumber);
		}
		logger.log(Level.INFO,"oldBuildNumber = {0}", oldBuildNumber);

		mspSkipXMLList.add("conf/MSPDesk/threadpools.xml");
		mspSkipXMLList.add("conf/MSPDesk/AccManagerSearchView.xml");
		mspSkipXMLList.add("conf/MSPDesk/IntegrationListViewConfig.xml");
		mspSkipXMLList.add("conf/MSPDesk/auth-policy.xml");
		mspSkipXMLList.add("conf/MSPDesk/auth-conf.xml");
		mspSkipXMLList.add("conf/MSPDesk/JobSheetDefaultValues.xml");
		mspSkipXMLList.add("conf/MSPDesk/sample-entries.xml");
		mspSkipXMLList.add("conf/MSPDesk/account-module-entries.xml");

		logger.log(Level.INFO, "mspSkipXmlList {0}" , new Object[]{mspSkipXMLList});
	}
	
	@Override
	public boolean skipXML(String fileToBeUpdated) throws Exception
	{
		// A file is skipped if either this list or the parent's rules name it; the local list is
		// checked first, so the parent is asked only about unlisted files.
		return(mspSkipXMLList.contains(fileToBeUpdated) || super.skipXML(fileToBeUpdated));
	}
	
	@Override
	public boolean preInvoke(String fileName, XmlChangeNotifyObject doXmlObject) throws Exception {
		logger.log(Level.INFO,"@preInvoke, oldBuildNumber = {0}", oldBuildNumber);
		// Applies only to upgrades from builds before 15110: an old build of 15100 runs
		// handleChangeTimeCard on servicedesk.xml, while 15110 does not. The change object goes to
		// the parent afterwards, so the parent sees the altered object. Unboxing throws if the
		// build number is null.
		if(oldBuildNumber < 15110 && fileName.endsWith("conf/Helpdesk/servicedesk.xml")) {
			mspMigrationUtil.handleChangeTimeCard(doXmlObject);
		}
		return super.preInvoke(fileName, doXmlObject);
	}
	
	@Override
	public void postInvoke(String configFileName, DataObject dObject) throws Exception {
		logger.log(Level.INFO,"@postInvoke, oldBuildNumber = {0}", oldBuildNumber);
		super.postInvoke(configFileName, dObject);
	}
}

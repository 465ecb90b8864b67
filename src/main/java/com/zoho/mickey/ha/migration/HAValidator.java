/*
 * Decides whether an upgrade may proceed on an HA node. It passes at once when neither HA nor
 * database HA is enabled, and otherwise requires DR validation to pass. It then requires the local
 * node's IP to appear in the maximum build number node details. Finally, any other live node must
 * be confirmed down by every master health detector. Each failure logs a message and returns
 * false, and most also show an error as a dialog in GUI mode or on the console otherwise.
 * Unexpected exceptions are wrapped in a RuntimeException.
 */
package com.zoho.mickey.ha.migration;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.tools.update.UpdateManagerUtil;
import com.adventnet.tools.update.installer.Common;
import com.adventnet.tools.update.installer.ConsoleOut;
import com.adventnet.tools.update.installer.UpdateManager;
import com.zoho.mickey.ha.DBUtil;
import com.zoho.mickey.ha.HAHelper;
import com.zoho.mickey.ha.HAImpl;
import com.zoho.mickey.ha.slave.CoreMasterHealthDetector;
import com.zoho.mickey.ha.slave.MasterHealthDetector;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

/**
 * Validates the HA setup before an upgrade. Reports an error and stops the upgrade on a scenario mismatch like the following.
 * 1. Build number
 * 2. Other node is alive while upgrading
 * 
 */
public class HAValidator {

	private static final java.util.logging.Logger LOGGER = java.util.logging.Logger
			.getLogger(HAValidator.class.getName());

	/**
	 * Performs HA Validation based on the available scenario and reports an error
	 * if migration has to be aborted.
	 * 
	 * @return flag indicating to continue migration or not
	 * @throws RuntimeException when an error occurs during the validation.
	 */
	public boolean validateHA() {
		try {
			if (!HAHelper.isHAEnabled() && !HAHelper.isDataBaseHAEnabled()) {
				LOGGER.log(Level.INFO, "HA is not enabled in the current system. Hence skipping the handling.");
				return true;
			}

			if (!DRMigration.validateDR()) {
				LOGGER.log(Level.SEVERE, "HA-DR Validation failed.");
				return false;
			}

			HAImpl haImpl = new HAImpl();
			// The HAImpl is initialized and its health detectors are set up before its config,
			// peer lookup and detector list are used below.
			haImpl.initialize();

			haImpl.initializeMasterHealthDetectors();

			DataObject staleDO = DBUtil.getMaxBuildNumberDO();

			// With no node details there is nothing to compare the local node against, so
			// validation fails.
			if (staleDO.isEmpty()) {
				String message = "HA node details are missing.";
				LOGGER.severe(message);
				displayError("Problem while validating High Availability Setup.");
				return false;
			} else {
				Long latestMaxBuild = Long.parseLong(staleDO.getFirstValue("FOSNodeDetails", "BUILD_NUMBER").toString());
				LOGGER.log(Level.INFO, "Latest build number in DB {0}.", new Object[] { latestMaxBuild });

				Criteria cr = new Criteria(new Column("FOSNodeDetails", "IP"), haImpl.getHAConfig().ipaddr(),
						QueryConstants.EQUAL);
				// If no row in this data object matches the local IP, the local node is taken as
				// lacking the latest build, and the first row's IP is reported as the other node.
				Row maxBuildRow = staleDO.getRow("FOSNodeDetails", cr);

				if (maxBuildRow == null) {
					String ip = (String) staleDO.getFirstValue("FOSNodeDetails", "IP");
					String message = "Other node :[" + ip + "] in the system has higher build number :["
							+ latestMaxBuild + "]. Upgrade can be done only in the node with latest build.";
					LOGGER.severe(message);
					displayError("Problem while validating High Availability Setup.");
					return false;
				}
			}

			String peerIP = haImpl.getOtherAliveNode();
			// A null peer means no other node is alive, so nothing more blocks the upgrade.
			if (peerIP == null) {
				LOGGER.info("No other live node present in the system.");
				return true;
			}

			List<MasterHealthDetector> detectorList = haImpl.getMasterHealthDetectors();
			// The first detector is checked through checkMasterStatus, and false counts as the
			// peer being alive.
			CoreMasterHealthDetector detector = (CoreMasterHealthDetector) detectorList.get(0);
			if (!detector.checkMasterStatus(peerIP, true)) {
				displayError("Other node : [" + peerIP + "] is alive. Upgrade can be done only if both nodes are down.");
				return false;
			}

			// Starts at index 1 because detector 0 was checked above; the first remaining detector
			// not reporting the peer down stops the upgrade.
			for (int i = 1; i < detectorList.size(); i++) {
				if (!detectorList.get(i).isMasterDown(peerIP)) {
					LOGGER.log(Level.INFO, "Master Health Detector: [ {0} ] isMasterDown:[ false ]",
							detectorList.get(i).getName());
					displayError(
							"Other node : [" + peerIP + "] is alive. Upgrade can be done only if both nodes are down.");
					return false;
				}
			}

			return true;
		} catch (Exception e) {
			throw new RuntimeException("Exception occurred during HA validation.", e);
		}
	}

	protected static void displayError(String msg) {
		LOGGER.severe(msg);

		if (UpdateManager.isGUI()) {
			try {
				JOptionPane.showMessageDialog(Common.getValidatingDialogBox(), msg, "Error", JOptionPane.ERROR_MESSAGE);
			} catch (java.lang.NoSuchMethodError nsme) {
				JOptionPane.showMessageDialog(UpdateManagerUtil.getParent(), msg, "Error", JOptionPane.ERROR_MESSAGE);
			}
		} else {
			ConsoleOut.println(msg);
		}
	}
}

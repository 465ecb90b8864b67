/*
 * Reacts to each patch-installation state the update manager reports for a PPM file, keeping
 * migration bookkeeping in step with the install. onNotify stores the first PPM path in
 * StateKeeper, then calls rebrandReadme and autoUpdateNotify in that order. autoUpdateNotify
 * rebuilds the state list, initialises the DB for selected states and writes the status file. For
 * hotfix PPMs it brackets the install with a lock file and server status and build-number updates
 * at start and end. Its finally block resets the DB under the same condition that started it.
 */
package com.calvodex.servicedesk.updatemgr.util;

import com.adventnet.tools.update.PatchesInfoHolder;
import com.adventnet.tools.update.UpdateManagerUtil;
import com.adventnet.tools.update.installer.PatchInstallationState;
import com.adventnet.tools.update.installer.PatchInstallationStateTracker;
import com.adventnet.tools.update.installer.UpdateManager;
import com.zoho.update.state.StateKeeper;

import java.io.File;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SDPatchInstallationStateTracker implements PatchInstallationStateTracker {

	private final Logger logger = Logger.getLogger("DeltaAgent");

	/**
	 * Parsed from fixed strings at class load; ppmBuildNo is passed to isHotfixPPM and
	 * writeToStatusFile, and is written as the new build number on completion.
	 */
	protected static int ppmBuildNo  =  Integer.parseInt("15150");
	protected static int patchVersion = Integer.parseInt("9");
	/**
	 * Rebuilt on each autoUpdateNotify call that passes the UM version check, and read again in
	 * that method's finally block.
	 */
	protected ArrayList<String> stateListForSpPPM;

	protected static String buildType = "BASED_ON_BUILD_NUMBER";



	/**
	 * Only StateKeeper failures reach this catch, since both helper methods catch their own
	 * exceptions.
	 */
	@Override
    public void onNotify(String ppmPath, PatchInstallationState patchInstallationState) {

		try
		{
            // Only the first notification stores the path; later calls keep the first value.
            if (! StateKeeper.isSet("ppmPath"))
                StateKeeper.set("ppmPath", ppmPath);

            rebrandReadme(patchInstallationState);

            autoUpdateNotify(ppmPath,patchInstallationState);

		}catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
		}
	}

	public void rebrandReadme(PatchInstallationState patchInstallationState){
		// Only the PATCH_VALIDATION_COMPLETED state can switch the readme edition.
		if (patchInstallationState.equals(PatchInstallationState.PATCH_VALIDATION_COMPLETED)){
			try{
				if(SDMigrationUtil.getInstance().isRebrand()){
					UpdateManager.setReadmeEdition("rebranded");
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}

	public void autoUpdateNotify(String ppmPath, PatchInstallationState patchInstallationState){

		SDMigrationUtil sdMigrationUtil = null;
		try {
		    sdMigrationUtil = SDMigrationUtil.getInstance();
            // Publishes the update manager home directory as the server.home system property
            // before the util calls below.
            System.setProperty("server.home",UpdateManagerUtil.getHomeDirectory());
            int UMVersion = sdMigrationUtil.getUMVersion();
            // For any other UM version every step is skipped, the status file included.
            if(UMVersion == 0 || UMVersion >= 2046) {
                this.stateListForSpPPM = new ArrayList<>();
                this.stateListForSpPPM.add("PRE_PROCESSOR_EXECUTION_STARTED");
                this.stateListForSpPPM.add("FILE_BACKUP_STARTED");
                this.stateListForSpPPM.add("FILE_UPDATE_STARTED");
                this.stateListForSpPPM.add("FILE_UPDATE_COMPLETED");
                this.stateListForSpPPM.add("PATCH_INSTALLATION_COMPLETED");

                // Example: FILE_UPDATE_COMPLETED is in the list and a state such as
                // PATCH_VALIDATION_COMPLETED is not, so the latter triggers DB setup only during
                // an auto-upgrade.
                if (UpdateManager.isInvokedFromAutoUpgrade() || this.stateListForSpPPM.contains(patchInstallationState.toString()) || patchInstallationState.toString().contains("FAILED")) {
                    sdMigrationUtil.initializeMickeyDB(patchInstallationState);
                }

                sdMigrationUtil.setOldBuildNumberInStateKeeper();

                // Hot-swappability is looked up by the PPM file name alone, not its full path.
                boolean isHotSwappablePatch = PatchesInfoHolder.isHotSwappablePatch(new File(ppmPath).getName());

                // Since && binds tighter than ||, this is (PRE_PROCESSOR_EXECUTION_STARTED, or
                // FILE_BACKUP_STARTED for a hot-swappable patch) and a hotfix PPM; the old build
                // number comes from getFromBuildNumber.
                if ((patchInstallationState.equals(PatchInstallationState.PRE_PROCESSOR_EXECUTION_STARTED) || isHotSwappablePatch && patchInstallationState.equals(PatchInstallationState.FILE_BACKUP_STARTED)) && sdMigrationUtil.isHotfixPPM(ppmBuildNo)) {
                    sdMigrationUtil.createLockFile();
                    sdMigrationUtil.setServerStatus(6);
                    sdMigrationUtil.updateBuildNumberINGC("BuildNumber", "OLD_BUILD_NO", sdMigrationUtil.getFromBuildNumber());
                }

                // Runs for every state that gets this far, after the start block and before the
                // completion block.
                sdMigrationUtil.writeToStatusFile(ppmPath, patchInstallationState, ppmBuildNo, patchVersion, buildType, stateListForSpPPM);

                // Mirrors the start block: removes the lock file and records ppmBuildNo in three
                // places before setting status 7 and removing files.
                if (patchInstallationState.equals(PatchInstallationState.PATCH_INSTALLATION_COMPLETED) && sdMigrationUtil.isHotfixPPM(ppmBuildNo)) {
                    sdMigrationUtil.deleteLockFile();
                    sdMigrationUtil.updateBuildNumberINGC("BuildNumber", "NEW_BUILD_NO", ppmBuildNo);
                    sdMigrationUtil.updateBuildNumberINGC("AEBuildInfo", "AE_BUILDNUMBER", ppmBuildNo);
                    sdMigrationUtil.setAEBuildNoInGC("REMOTESERVER_BUILD", ppmBuildNo);
                    sdMigrationUtil.setServerStatus(7);
                    sdMigrationUtil.postFileRemoval();
                }
            }
		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
		}
		finally{

		    try{

                // A null sdMigrationUtil means getInstance failed, so there is nothing to reset;
                // reset errors are only printed.
                if(sdMigrationUtil != null && (UpdateManager.isInvokedFromAutoUpgrade() || this.stateListForSpPPM.contains(patchInstallationState.toString()) || patchInstallationState.toString().contains("FAILED"))){

                    sdMigrationUtil.resetMickeystopDB();
                }
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }
    }
}

/*
 * Runs as the HA pre-process step of a patch, both when the patch is installed and when it is
 * reverted. Install starts the persistence layer and validates HA. If file replication is on and
 * this node is not the last serving one, it then finishes pending replication before recording
 * this node's serving time. Revert restores the replication script and mirrors the reverted server
 * home to the peer (robocopy on Windows, rsync elsewhere), may push the database HA scripts, and
 * resets both nodes' build numbers. Both entry points return 1 for success or skip and 9 for
 * failure, and stop the DB in finally once it has been started.
 */
package com.zoho.mickey.ha.migration;

import com.adventnet.mfw.VersionHandler;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.UpdateManagerUtil;
import com.adventnet.persistence.internal.AppResources;
import com.adventnet.tools.update.PrePostProcessInterface;
import com.zoho.framework.utils.FileUtils;
import com.zoho.framework.utils.crypto.CryptoUtil;
import com.zoho.mickey.ha.DBUtil;
import com.zoho.mickey.ha.HAImpl;
import com.zoho.mickey.ha.filereplication.FileReplicationHandler;
import com.zoho.toolkit.filesync.configurations.FileSyncConfig;
import com.zoho.toolkit.filesync.configurations.SyncDirectory;
import com.zoho.toolkit.filesync.configurations.SyncEntities;
import com.zoho.toolkit.filesync.configurations.SyncOperation;
import com.zoho.toolkit.filesync.robocopy.RobocopyConfig;
import com.zoho.toolkit.filesync.robocopy.RobocopyLog;
import com.zoho.toolkit.filesync.rsync.RsyncConfig;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;

public class HAPreProcessor implements PrePostProcessInterface {
	private static final Logger OUT = Logger.getLogger(HAPreProcessor.class.getName());
	/**
	 * Key file handed to rsync as its PEM path; it resolves against the current directory when the
	 * server.home system property is not set.
	 */
	private static final Path PEM_FILE_PATH = Paths.get(System.getProperty("server.home", "."), "conf", "ha", "auth.pem");

	/**
	 * Returns 1 when neither HA nor database HA is enabled, or when all steps finish. Returns 9
	 * when validation fails, any step throws, or stopping the DB throws.
	 */
	@Override
	public int install(Properties props) {
		OUT.info("Entering HAPreProcessor");
		int returnValue = 0;
		boolean isDBStarted = false;
		try {
			UpdateManagerUtil.init(props);
			if (!HAMigrationUtil.isHAEnabled() && !HAMigrationUtil.isDataBaseHAEnabled()) {
				OUT.info("HA/DataBaseHA is not enabled in the current system. Hence skipping the handling");
				// Returns before the DB is started, so the finally block does not call stopDB.
				return 1;
			}
			OUT.info("Initializing mickey");
			UpdateManagerUtil.initializeForInstall(props);
			OUT.info("Initializing mickey Completed");
			// Set only after initializeForInstall returns, so a failure inside initialisation
			// never leads to a stopDB call.
			isDBStarted = true;
			if (!new HAValidator().validateHA()) {
				OUT.severe("HA validation failed: the patch is not applied");
				// Returning from inside try still runs finally, so the DB is stopped before the 9
				// reaches the caller.
				return 9;
			}
			HAImpl HA = new HAImpl();
			HA.initialize();
			// Pending replication is finished only on a node that has replication enabled and is
			// not the last serving node; every other node just logs the skip.
			if (HA.getHAConfig().replicationEnabled() && !HA.isLastServingNode()) {
				OUT.log(Level.INFO, "completing pending replication process begin");
				// The handler class name comes from the HA config and is created by reflection. A
				// class that is not a FileReplicationHandler fails the cast and ends the install
				// with 9.
				FileReplicationHandler replHandler = (FileReplicationHandler) Class.forName(HA.getHAConfig().ReplicationHandler()).newInstance();
				replHandler.initialize(HA.getHAConfig(), HA.getHAConfig().replConf());
				replHandler.completePendingReplication();
				// Serving time is updated for this node's own IP, and only after pending
				// replication has completed without throwing.
				DBUtil.updateServingTime(HA.getHAConfig().ipaddr());
			}
			else {
				OUT.log(Level.INFO, "Complete pending replication skipped");
			}
			returnValue = 1;
		}
		catch (Exception exp) {
			OUT.log(Level.SEVERE, "Exception occurred in HAPreprocessor install");
			returnValue = 9;
		}
		finally {
			try {
				if (isDBStarted) {
					PersistenceInitializer.stopDB();
				}
			}
			catch (Exception exp) {
				OUT.log(Level.SEVERE, "Exception occurred while stopping DB.", exp);
				returnValue = 9;
			}
		}
		OUT.info("Returing from HAPreProcessor");
		return returnValue;
	}

	/**
	 * Prefers repl.sharename. Otherwise it takes the text before the first backslash of
	 * repl.remoteinstallationDir, so "D$\App\Server" gives "D$". A directory with no backslash
	 * makes substring throw, and a missing property throws a NullPointerException.
	 */
	protected String getShareName(Properties replProperties) {

		String shareName = replProperties.getProperty("repl.sharename");

		if (StringUtils.isNotEmpty(shareName))
			return shareName;

		// Assuming that share name itself is the first value in the path of intallation Directory.
		String remoteInstallationDir = replProperties.getProperty("repl.remoteinstallationDir");

		return remoteInstallationDir.substring(0, remoteInstallationDir.indexOf("\\"));
	}

	/**
	 * Same as the full overload with useCredentials fixed to false.
	 */
	protected void copyDatabaseHARelatedScriptFiles(String peerIP, String remoteInstallationDir, String userName, String sharename, String password, boolean isParsingRequired) throws Exception {
		copyDatabaseHARelatedScriptFiles(peerIP, remoteInstallationDir, userName, sharename, password, false, isParsingRequired);
	}

	/**
	 * Script names end in .bat on Windows and .sh elsewhere. Each script is handled on its own: it
	 * is copied and pushed only if the PPM lists it and it exists under tools/ha/bin. An exception
	 * from the restore script stops the cleanup script from being handled.
	 */
	protected void copyDatabaseHARelatedScriptFiles(String peerIP, String remoteInstallationDir, String userName, String sharename, String password, boolean useCredentials, boolean isParsingRequired) throws Exception {
		String restoreFile = "ha_restore." + (UpdateManagerUtil.isWindows() ? "bat" : "sh");
		String cleanUpFile = "ha_archive_cleanup." + (UpdateManagerUtil.isWindows() ? "bat" : "sh");
		// Replacing the ha scripts only if they are part of the PPM and present in tools/ha/bin
		Path binPath = Paths.get(UpdateManagerUtil.getServerDir(), "tools", "ha", "bin");
		if (HAMigrationUtil.isExistInPPM("tools/ha/bin/" + restoreFile) && Files.exists(Paths.get(binPath.toString(), restoreFile))) {
			replaceFiles(restoreFile, peerIP, remoteInstallationDir, userName, sharename, password, useCredentials, isParsingRequired);
		}
		if (HAMigrationUtil.isExistInPPM("tools/ha/bin/" + cleanUpFile) && Files.exists(Paths.get(binPath.toString(), cleanUpFile))) {
			replaceFiles(cleanUpFile, peerIP, remoteInstallationDir, userName, sharename, password, useCredentials, isParsingRequired);
		}
	}

	private void replaceFiles(String fileToBeReplaced, String peerIP, String remoteInstallationDir, String userName, String sharename, String password, boolean useCredentials, boolean isParsingRequired) throws Exception {
		OUT.log(Level.INFO, "file {0} is modified. Hence replacing it in data directory", fileToBeReplaced);
		Path sourcePath = Paths.get(UpdateManagerUtil.getServerDir(), "tools", "ha", "bin", fileToBeReplaced);
		Path destPath = Paths.get(System.getProperty("db.home", Paths.get(UpdateManagerUtil.getServerDir(), "pgsql").toString()), "data", fileToBeReplaced);
		FileUtils.copyFile(sourcePath.toFile(), destPath.toFile());
		OUT.log(Level.INFO, " file {0} modified successfully", fileToBeReplaced);
		FileSyncConfig.Builder filesyncBuilder;
		// If the builder throws anything while setting log parsing, including a linkage error, the
		// builder is rebuilt with the machine name only.
		try {
			filesyncBuilder = FileSyncConfig.builder().machineName(peerIP).requiresLogParsing(isParsingRequired);
		} catch (Throwable throwable) {
			filesyncBuilder = FileSyncConfig.builder().machineName(peerIP);
		}
		// Windows pushes go through robocopy, using the given share, user and password plus the
		// PowerShell scripts in SERVER_HOME/bin. Other systems use rsync with the PEM key file.
		if (UpdateManagerUtil.isWindows()) {
			RobocopyConfig robocopyConfig = RobocopyConfig.builder().username(userName).password(password.toCharArray()).shareName(sharename).useCredentials(useCredentials)
					.powershellScriptPath(String.valueOf(Paths.get(AppResources.SERVER_HOME, "bin"))).requiresRobocopyLogging(RobocopyLog.BOTH).build();
			filesyncBuilder = filesyncBuilder.config(robocopyConfig);
		}
		else {
			RsyncConfig rsyncConfig = RsyncConfig.builder().username(userName).useCredentials(useCredentials).pemFilePath(String.valueOf(PEM_FILE_PATH)).build();
			filesyncBuilder = filesyncBuilder.config(rsyncConfig);
		}
		FileSyncConfig fileSyncConfig = filesyncBuilder.build();
		SyncEntities syncEntities = new SyncEntities();
		syncEntities.addFile(Paths.get("pgsql", "data", fileToBeReplaced).toString());
		// An empty file result map means every file was pushed. Any entry is treated as a failure
		// and aborts with an exception, which the callers turn into a 9.
		if (!HAMigrationUtil.pushChanges(fileSyncConfig, remoteInstallationDir, syncEntities).getFileResultMap().isEmpty()) {
			throw new Exception("Failed to push " + fileToBeReplaced + " to the peer server.");
		}
		OUT.log(Level.INFO, "pushed {0} file to peer machine", fileToBeReplaced);
	}

	/**
	 * Returns 1 when HA is off or every revert step finishes, and 9 when any step throws or the DB
	 * cannot be stopped.
	 */
	@Override
	public int revert(Properties props) {
		OUT.info("Entering revert in HAPreProcessor");
		int returnVal = 0;
		boolean isDBStarted = false;
		try {
			// Unlike install, these checks run before any UpdateManagerUtil initialisation in this
			// method.
			if(!HAMigrationUtil.isHAEnabled() && !HAMigrationUtil.isDataBaseHAEnabled()) {
				returnVal = 1;
				OUT.info("Exiting revert in HAPreProcessor");
				return returnVal;
			}
			OUT.info("Initializing mickey for HA revert in Preprocessor");
			UpdateManagerUtil.initializeForRevert(props);
			isDBStarted = true;
			HAImpl ha = new HAImpl();
			ha.initialize();

			// Peer address used as the sync target, in the credential checks, and for the peer's
			// build-number update.
			String peerIP = ha.getOtherNode();
			OUT.log(Level.INFO, "Peer ip obtained {0}", new Object[]{peerIP});

			// reverting the new ReplicateFiles.bat/sh back to original
			HAMigrationUtil.loadPPMFileList(props);
			String replFile = "ReplicateFiles." + (UpdateManagerUtil.isWindows() ? "bat" : "sh");
			// The copy under tools/ha/bin overwrites the one in bin only when the patch ships that
			// script.
			if (HAMigrationUtil.isExistInPPM("tools/ha/bin/" + replFile)) {
				OUT.info("Revering new replicatefiles.bat/sh back to original");
				Path sourcePath = Paths.get(UpdateManagerUtil.getServerDir(), "tools", "ha", "bin", replFile);
				Path destPath = Paths.get(UpdateManagerUtil.getServerDir(), "bin", replFile);
				FileUtils.copyFile(sourcePath.toFile(), destPath.toFile());
				OUT.info("Replication bat/sh file reverted successfully");
			}

			// Fetching the folder and file exclusion list from mirror touch file
			Path patchFolder = Paths.get(UpdateManagerUtil.getServerDir(), "Patch", UpdateManagerUtil.getPatchVersion());
			Path mirrorTouchFilePath = Paths.get(patchFolder.toString(), "pushChanges.txt");
			File mirrorTouchFile = mirrorTouchFilePath.toFile();
			// pushChanges.txt in Patch/<patch version> gates the entire peer push. When it is
			// absent, only the build numbers are reverted.
			if (mirrorTouchFile.exists()) {

				Path jre_migrated_file_location = Paths.get(UpdateManagerUtil.getBackUpDir(), "jre_migrated");
				File jre_migrated_file = jre_migrated_file_location.toFile();

				String serverHome = props.getProperty("home");
				Path change_to_old_jre_file_location = Paths.get(serverHome, "use_old_jre");
				File change_to_old_jre_file = change_to_old_jre_file_location.toFile();

				// A jre_migrated marker in the backup directory causes a use_old_jre file to be
				// created under the "home" directory from props. That file is deleted again after
				// the push.
				if (jre_migrated_file.exists()) {
					OUT.log(Level.INFO, "Creating {0} file for jre handling with HA", new Object[]{change_to_old_jre_file});
					change_to_old_jre_file.createNewFile();
				}

				Properties mirrorProps = FileUtils.readPropertyFile(mirrorTouchFile);

				// Fetching remoteInstallation Dir , share name, root share,
				// username and password to perform remote connection
				Path haConfPath;
				// ha.conf.file, when configured, is resolved against the server directory;
				// otherwise conf/ha.conf is used.
				if (PersistenceInitializer.getConfigurationValue("ha.conf.file") != null) {
					haConfPath = Paths.get(UpdateManagerUtil.getServerDir(), PersistenceInitializer.getConfigurationValue("ha.conf.file"));
				}
				else {
					haConfPath = Paths.get(UpdateManagerUtil.getServerDir(), "conf", "ha.conf");
				}
				OUT.info("Loading ha conf");
				Properties haProps = FileUtils.readPropertyFile(haConfPath.toFile());
				// The repl.conf entry is resolved against the server directory. If that file does
				// not exist, replication settings are read from ha.conf itself.
				File replConfFile = new File(UpdateManagerUtil.getServerDir() + File.separator + haProps.getProperty("repl.conf"));
				Properties replProps = haProps;
				if (replConfFile.exists()) {
					replProps = FileUtils.readPropertyFile(replConfFile);
				}
				Boolean useCredentials = Boolean.valueOf(replProps.getProperty("repl.usecredentials", "false"));
				String shareName = replProps.getProperty("repl.sharename");
				String userName = replProps.getProperty("repl.username");
				// The stored password is decrypted for both platforms, but it is sanitised, and
				// the other names validated, only when credentials are used on Windows.
				String password = CryptoUtil.decrypt(replProps.getProperty("repl.password"));
				if ((useCredentials) && (UpdateManagerUtil.isWindows())) {
					password = HAMigrationUtil.sanitizeCredential(password);
					// If the user, peer address or share name fails validation, the revert aborts
					// with 9 before anything is pushed.
					if ((!HAMigrationUtil.validateCredential(userName)) || (!HAMigrationUtil.validateCredential(peerIP)) || (!HAMigrationUtil.validateCredential(shareName)))
					{
						throw new Exception("userName or machine name or share name has invalid characters");
					}
				}

				// exclude list paths
				Path syncPatchDirPath = Paths.get(UpdateManagerUtil.getServerDir(), "sync_patch_dir");
				File syncPatchDir = syncPatchDirPath.toFile();
				// The sync_patch_dir touch file exists only for the duration of the push. It is
				// deleted further down, and it remains if a step before that deletion throws.
				if (!syncPatchDir.exists()) {
					OUT.info("creating sync_patch_dir touch file");
					syncPatchDir.createNewFile();
				}
				OUT.log(Level.INFO, "Pushing changes to remote node..mirror file properties :[{0}]", mirrorProps);
				// On Windows the prefix is the server directory with backslashes and a trailing
				// separator, so "C:/App/Server" becomes "C:\App\Server\". Elsewhere it is empty,
				// so paths stay relative.
				String serverDir = (UpdateManagerUtil.isWindows()) ? UpdateManagerUtil.getServerDir().replace("/", "\\") + File.separator : "";
				String remoteInstallationDir = mirrorProps.getProperty("remoteInstallationDir");
				// On Windows the peer prefix is a UNC path of the form
				// \\<peer>\<remoteInstallationDir>\, which is used for peer-side excludes;
				// elsewhere it is empty.
				String peerServerHome = UpdateManagerUtil.isWindows()? "\\\\" + peerIP + File.separator + remoteInstallationDir + File.separator : "";

				String toExclude = mirrorProps.getProperty("toExclude");
				String toExcludeFiles = mirrorProps.getProperty("toExcludeFiles");
				List<String> filesWithPattern = new ArrayList<>(0);
				// categorizeFiles receives a list to fill and returns the remaining value. That
				// remainder is expanded by getList under serverDir, while the list entries are
				// appended to the exclude lists without the prefix.
				toExcludeFiles = HAMigrationUtil.categorizeFiles(toExcludeFiles, filesWithPattern);
				List<String> excludeFileList = HAMigrationUtil.getList(serverDir, toExcludeFiles, "");
				excludeFileList.addAll(filesWithPattern);
				List<String> foldersWithPattern = new ArrayList<>(0);
				toExclude = HAMigrationUtil.categorizeFiles(toExclude, foldersWithPattern);
				List<String> excludeFolderList = HAMigrationUtil.getList(serverDir, toExclude, "");
				excludeFolderList.addAll(foldersWithPattern);

				// exclude list paths in peer machine
				List<String> toExcludeInPeer = HAMigrationUtil.getList(peerServerHome, mirrorProps.getProperty("toExcludeInPeer"), "");
				List<String> toExcludeFilesInPeer = HAMigrationUtil.getList(peerServerHome, mirrorProps.getProperty("toExcludeFilesInPeer"), "");

				// Adding files and Folders which needs to be excluded while performing sync operation from src -> dest to avoid unwanted deletion at remote side
				excludeFolderList.addAll(toExcludeInPeer);
				excludeFileList.addAll(toExcludeFilesInPeer);

				// Log parsing is on unless repl.parseLog is explicitly set to something other than
				// true.
				boolean isParsingRequired = Boolean.parseBoolean(replProps.getProperty("repl.parseLog", "true"));
				FileSyncConfig.Builder filesyncBuilder;
				try {
					filesyncBuilder = FileSyncConfig.builder().machineName(peerIP).requiresLogParsing(isParsingRequired);
				} catch (Throwable throwable) {
					filesyncBuilder = FileSyncConfig.builder().machineName(peerIP);
				}

				if (UpdateManagerUtil.isWindows()) {
					RobocopyConfig.Builder robocopyBuilder = RobocopyConfig.builder();
					robocopyBuilder.powershellScriptPath(String.valueOf(Paths.get(AppResources.SERVER_HOME, "bin")));
					robocopyBuilder.requiresRobocopyLogging(RobocopyLog.BOTH);
					robocopyBuilder.useCredentials(useCredentials);
					// The thread count defaults to 32; a non-numeric value throws
					// NumberFormatException and ends the revert with 9.
					robocopyBuilder.multiThreadCount(Integer.parseInt(replProps.getProperty("repl.multithread.count", "32")));
					// With credentials, share, user and password all come from the replication
					// settings. Without them, a missing share name is derived from
					// remoteInstallationDir by HAMigrationUtil.
					if (useCredentials) {
						robocopyBuilder.shareName(shareName);
						robocopyBuilder.username(userName);
						robocopyBuilder.password(password.toCharArray());
					} else {
						if (shareName == null) {
							robocopyBuilder.shareName(HAMigrationUtil.getShareName(remoteInstallationDir));
						}
						else {
							robocopyBuilder.shareName(shareName);
						}
					}
					filesyncBuilder.config(robocopyBuilder.build());
				}
				else{
					RsyncConfig rsyncConfig = RsyncConfig.builder().username(userName).useCredentials(useCredentials).pemFilePath(String.valueOf(PEM_FILE_PATH)).build();
					filesyncBuilder = filesyncBuilder.config(rsyncConfig);
				}

				// The whole server home, given as the empty directory name, is mirrored with the
				// combined local and peer exclude lists.
				FileSyncConfig fileSyncConfig = filesyncBuilder.requiresLogging(true).build();
				SyncDirectory serverHomeDir = SyncDirectory.builder().name("").excludeDirList(excludeFolderList.toArray(new String[0])).excludeFileList(excludeFileList.toArray(new String[0])).build();
				SyncEntities syncEntities = new SyncEntities();
				syncEntities.addDirectory(serverHomeDir, SyncOperation.MIRROR);
				// The mirror runs with the UNINSTALLATION migration type and also receives the
				// patch properties.
				HAMigrationUtil.migrateToPeerServer(fileSyncConfig, remoteInstallationDir, syncEntities, serverHomeDir, props, HAMigrationUtil.MigrationType.UNINSTALLATION);

				//if custom ha scripts are not available then also pushing database ha related scripts
				Path sysPropsFilePath = Paths.get(System.getProperty("server.home"), "conf", "system_properties.conf");
				if(!sysPropsFilePath.toFile().exists()) {
					sysPropsFilePath = Paths.get(System.getProperty("server.home"), "conf", "systemproperties.conf");
				}
				Properties systemProperties = new Properties();
				if (sysPropsFilePath.toFile().exists()) {
					try (FileInputStream fs = new FileInputStream(sysPropsFilePath.toFile())) {
						systemProperties.load(fs);
					}
				}
				if (!systemProperties.containsKey("hasCustomHAScripts") && HAMigrationUtil.isDataBaseHAEnabled()) {
					copyDatabaseHARelatedScriptFiles(peerIP, remoteInstallationDir, userName, shareName, password, useCredentials, isParsingRequired);
				}

				OUT.info("deleting sync_patch_dir touch file");

				syncPatchDir.delete();

				if (change_to_old_jre_file.exists()) {
					OUT.log(Level.INFO, "Deleting {0} file for jre handling with HA", new Object[]{change_to_old_jre_file});
					change_to_old_jre_file.delete();
				}

				// DR servers are reverted only after the peer push has finished.
				DRMigration.migrationRevertForDRServers();
			}
			else {
				OUT.info("pushChanges.txt not found. Hence skip pushing the reverted changes to remote node");
			}

			OUT.info("Reverting build Number");
			// A versionHandler entry in props overrides the configured VersionHandler class. If
			// neither is present, an IllegalArgumentException ends the revert with 9.
			String versionHandlerClass = props.getProperty("versionHandler") != null ? props.getProperty("versionHandler") : PersistenceInitializer.getConfigurationValue("VersionHandler");
			if (versionHandlerClass == null) {
				throw new IllegalArgumentException("PPM cannot be applied without Version Handler class when HA is enabled");
			}
			VersionHandler handler = (VersionHandler) Class.forName(versionHandlerClass).newInstance();
			// Both this node and the peer are set to the handler's current build number, and only
			// after that is the update status recorded.
			DBUtil.updateBuildNumber(ha.getHAConfig().ipaddr(), handler.getCurrentBuildNumber());
			OUT.info("Reverting build number for peer node");
			DBUtil.updateBuildNumber(peerIP, handler.getCurrentBuildNumber());
			UpdateManagerUtil.updateStatus(7);
			returnVal = 1;
		}
		catch (Exception e) {
			OUT.log(Level.SEVERE, "Exception occurred in HAPreprocessor revert.", e);
			returnVal = 9;
		}
		finally {
			try {
				if (isDBStarted) {
					PersistenceInitializer.stopDB();
				}
			}
			catch (Exception exp) {
				OUT.log(Level.SEVERE, "Exception occurred while stopping DB.", exp);
				returnVal = 9;
			}
		}
		OUT.info("Exiting revert in HAPreProcessor");
		return returnVal;
	}

	/**
	 * The updater gets no error message and no file list from this hook, and no backup is
	 * requested.
	 */
	@Override
	public String getErrorMsg() {
		return null;
	}

	@Override
	public Object[] getFilesToModify() {
		return null;
	}

	@Override
	public boolean isFilesToBeBackedUp() {
		return false;
	}

}

/*
 * Runs as the HA post-processing step of a patch install or revert and reports 1 for success and 9
 * for failure to the update tool. install initialises the update manager and database and, for HA
 * or database HA setups, changes the replication user's password algorithm to scram-sha-256. It
 * then pushes the patch directory and mirrors the server home to the peer node through one
 * file-sync configuration, built for Robocopy on Windows and rsync elsewhere. Next it records this
 * node's build number and, when an old pgsql data directory sits in the patch, marks the peer for
 * re-clone. revert refuses to finish while the peer node or its database answers, and both paths
 * stop the database in finally only if they started it.
 */
package com.zoho.mickey.ha.migration;

import com.adventnet.db.adapter.postgres.DefaultPostgresDBInitializer;
import com.adventnet.db.adapter.postgres.PostgresDBAdapter;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.mfw.VersionHandler;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.PersistenceUtil;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.UpdateManagerUtil;
import com.adventnet.persistence.internal.AppResources;
import com.adventnet.tools.update.PrePostProcessInterface;
import com.zoho.framework.utils.FileUtils;
import com.zoho.framework.utils.crypto.CryptoUtil;
import com.zoho.mickey.ha.DBUtil;
import com.zoho.mickey.ha.HAImpl;
import com.zoho.mickey.ha.HAUtil;
import com.zoho.mickey.ha.db.DataBaseHAUtil;
import com.zoho.mickey.tools.postgres.ModifyPostgresAlgorithm;
import com.zoho.toolkit.commons.file.FileHandler;
import com.zoho.toolkit.commons.file.NIOHandler;
import com.zoho.toolkit.filesync.Result;
import com.zoho.toolkit.filesync.configurations.FileSyncConfig;
import com.zoho.toolkit.filesync.configurations.SyncDirectory;
import com.zoho.toolkit.filesync.configurations.SyncEntities;
import com.zoho.toolkit.filesync.configurations.SyncOperation;
import com.zoho.toolkit.filesync.robocopy.RobocopyConfig;
import com.zoho.toolkit.filesync.robocopy.RobocopyLog;
import com.zoho.toolkit.filesync.rsync.RsyncConfig;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Holds no instance state, so each install or revert call stands on its own and shares only the
 * static configuration held by UpdateManagerUtil and PersistenceInitializer.
 */
public class HAPostProcessor implements PrePostProcessInterface
{
	
	private static final Logger OUT = Logger.getLogger(HAPostProcessor.class.getName());
	/**
	 * Resolved once at class load from the server.home system property, falling back to the
	 * current directory when it is unset; both rsync configurations use it as their PEM file path.
	 */
	private static final Path PEM_FILE_PATH = Paths.get(System.getProperty("server.home", "."), "conf", "ha", "auth.pem");

	/**
	 *
	 *  Post processor for HA
	 *
	 *  Do the following actions
	 * 		copy patch folder to peer server
	 * 		mirror the server home to the peer server
	 * 		update the build number and DB HA status
	 *
	 *  Skipped if neither HA nor database HA is enabled.
	 */
	
	@Override
	public int install(Properties props) {
		// Kept for the pushChanges.txt path further down; other paths read patchversion from props
		// again directly.
		String version = props.getProperty("patchversion");
		OUT.info("Entering HA post processor. Patch version" + props.getProperty("patchversion"));
		// Becomes 1 after every step succeeds and 9 on any throwable or on a failure to stop the
		// database; a non-HA skip returns 1 directly.
		int returnVal = 0;
		// Set only after initializeForInstall returns, so finally stops the database only when
		// this call started it; the early skip return leaves it false.
		boolean isDBStarted = false;

		try 
		{
			// The lighter init runs first so the HA checks can be made; initializeForInstall,
			// which starts the database, is reached only when HA or database HA is on.
			UpdateManagerUtil.init(props);
			if(!(HAMigrationUtil.isHAEnabled() || HAMigrationUtil.isDataBaseHAEnabled())) {
				OUT.info("HA is not enabled. Hence skipping HAPostProcessor");
				OUT.info("Returing from HAPostProcessor");
				// Returning 1 tells the update tool this step succeeded, so a non-HA install
				// proceeds; finally still runs but has no database to stop.
				return 1;
			}

			OUT.info("Initializing mickey");
			UpdateManagerUtil.initializeForInstall(props);
			OUT.info("Initializing mickey Completed");
			isDBStarted = true;
	        OUT.info("HA enabled. Initializing ha for post processor");
	        HAImpl ha = new HAImpl();
	        ha.initialize();
			if (HAMigrationUtil.isDataBaseHAEnabled()) 
			{
			    Properties dbProps = RelationalAPI.getInstance().getDBAdapter().getDBProps();
			    String replUserName = dbProps.getProperty("repl.username");
			    // Reads the superuser password from the DBCredentialsAudit row whose USERNAME is
			    // postgres; getFirstValue takes the first matching row, so only one such row is
			    // expected.
			    String superUserPassword = (String)DataAccess.get(QueryConstructor.get("DBCredentialsAudit", new Criteria(Column.getColumn("DBCredentialsAudit", "USERNAME"), "postgres", Criteria.EQUAL), new String[] { "USERNAME", "PASSWORD" })).getFirstValue("DBCredentialsAudit", "PASSWORD");
			    PostgresDBAdapter dbAdapter = (PostgresDBAdapter)RelationalAPI.getInstance().getDBAdapter();

				// try-with-resources closes the connection after the role check and algorithm
				// change, even when either one throws.
				try(Connection connection = RelationalAPI.getInstance().getConnection()){
					// The password algorithm is changed only when the replication role has
					// rolcanlogin; otherwise the replication user is left untouched.
					if(dbAdapter.isRole(connection, "rolcanlogin", replUserName))
					{
						// The stored repl.password is passed through the postgres password
						// provider before use, and scram-sha-256 is the target algorithm.
						ModifyPostgresAlgorithm.modifyAlgorithmForUser("postgres", superUserPassword , replUserName, PersistenceUtil.getDBPasswordProvider("postgres").getPassword(dbProps.getProperty("repl.password")), "scram-sha-256");
					}
				}
			}

			// A null peer means a single-node setup, so all pushing is skipped, but the build
			// number update, old-pgsql handling and DR migration below still run.
			String peerIP = ha.getOtherNode();
			if (peerIP != null) 
			{

				Path haConfPath;
				// A configured ha.conf.file is resolved relative to the server directory;
				// otherwise conf/ha.conf is used.
				if (PersistenceInitializer.getConfigurationValue("ha.conf.file") != null) 
				{
					haConfPath = Paths.get(UpdateManagerUtil.getServerDir(), PersistenceInitializer.getConfigurationValue("ha.conf.file"));
				}
				else 
				{
					haConfPath = Paths.get(UpdateManagerUtil.getServerDir(), "conf", "ha.conf");
				}

				OUT.info("Loading ha conf");
				Properties haProps = FileUtils.readPropertyFile(haConfPath.toFile());

				File replConfFile = new File (UpdateManagerUtil.getServerDir()+ File.separator+haProps.getProperty("repl.conf"));
				// If repl.conf is not set, the path ends in "null" and normally does not exist, so
				// the replication keys are read from ha.conf itself.
				Properties replProps = (replConfFile.exists()) ? FileUtils.readPropertyFile(replConfFile) : haProps;
				// Loads the patch file list that every isExistInPPM check below, including those
				// in copyDatabaseHARelatedScriptFiles, consults.
				HAMigrationUtil.loadPPMFileList(props);
				String replFile = "ReplicateFiles." + (UpdateManagerUtil.isWindows() ? "bat" : "sh");
				String replicateFile = "tools/ha/bin/"+replFile;

				// When the patch carries a changed ReplicateFiles script, the copy under
				// tools/ha/bin is placed into bin before the server home is mirrored, so the peer
				// receives it too.
				if(HAMigrationUtil.isExistInPPM(replicateFile)) 
				{
					OUT.info("Replication bat file modified. Hence replace it to with old replication bat/sh");
					Path homeDirPath =  Paths.get(UpdateManagerUtil.getServerDir());
					Path sourcePath = Paths.get(homeDirPath.toString(), "tools", "ha", "bin", replFile );
					Path destPath = Paths.get(homeDirPath.toString(), "bin", replFile);
					FileUtils.copyFile(sourcePath.toFile(), destPath.toFile());
					OUT.info("Replication bat/sh file modified successfully");
				}

				String remoteInstallationDir = replProps.getProperty("repl.remoteinstallationDir");
				// Boolean.valueOf treats any value other than a case-insensitive "true" as false,
				// and a missing key defaults to false.
				Boolean useCredentials = Boolean.valueOf(replProps.getProperty("repl.usecredentials","false")); //No I18N
				String shareName = replProps.getProperty("repl.sharename");
				String userName = replProps.getProperty("repl.username");
				// The password is decrypted for both platforms; on Windows with credentials it is
				// sanitised, and the user, peer and share names are validated, with a failure
				// ending install with 9.
				String password =  CryptoUtil.decrypt(replProps.getProperty("repl.password"));
				if (useCredentials && UpdateManagerUtil.isWindows()) 
				{
					password = HAMigrationUtil.sanitizeCredential(password);
					if (!(HAMigrationUtil.validateCredential(userName) && HAMigrationUtil.validateCredential(peerIP) && HAMigrationUtil.validateCredential(shareName))) 
					{
						throw (new Exception("userName or machine name or share name has invalid characters"));
					}
				}
				// Log parsing defaults to true when repl.parseLog is absent.
				boolean isParsingRequired	=	Boolean.parseBoolean(replProps.getProperty("repl.parseLog","true"));
				FileSyncConfig.Builder filesyncBuilder;
				// Throwable is caught so that any error from requiresLogParsing, a linkage error
				// included, falls back to a builder without the log-parsing setting.
				try {
					filesyncBuilder = FileSyncConfig.builder().machineName(peerIP).requiresLogParsing(isParsingRequired);
				} catch (Throwable th) {
					filesyncBuilder = FileSyncConfig.builder().machineName(peerIP); // No I18N
				}
				if(UpdateManagerUtil.isWindows()) 
				{
					RobocopyConfig.Builder robocopyBuilder = RobocopyConfig.builder();
					robocopyBuilder.powershellScriptPath(String.valueOf(Paths.get(AppResources.SERVER_HOME, "bin")));
					robocopyBuilder.requiresRobocopyLogging(RobocopyLog.BOTH);
					robocopyBuilder.useCredentials(useCredentials);
					// Defaults to 32 threads; a non-numeric value throws NumberFormatException and
					// install returns 9.
					robocopyBuilder.multiThreadCount(Integer.parseInt(replProps.getProperty("repl.multithread.count", "32"))); // No I18N
					if(useCredentials) 
					{
						robocopyBuilder.shareName(shareName);
						robocopyBuilder.username(userName);
						robocopyBuilder.password(password.toCharArray());
					}
					else {
						// Without credentials and without repl.sharename, the share name is
						// derived from the remote installation directory.
						if (shareName == null) {
							robocopyBuilder.shareName(HAMigrationUtil.getShareName(remoteInstallationDir));
						}
						else
						robocopyBuilder.shareName(shareName);
					}
					filesyncBuilder.config(robocopyBuilder.build());
				}
				else 	//	non-Windows systems sync through rsync
				{
					RsyncConfig rsyncConfig = RsyncConfig.builder()
											  .username(userName)
											  .useCredentials(useCredentials)
											  .pemFilePath(String.valueOf(PEM_FILE_PATH))
											  .build();
					filesyncBuilder = filesyncBuilder.config(rsyncConfig);
				}

				// Logging is turned on for this main configuration, which serves both the patch
				// push and the server-home mirror.
				FileSyncConfig fileSyncConfig = filesyncBuilder.requiresLogging(true).build();
				if (Paths.get(UpdateManagerUtil.getServerDir(), "encrypt_share").toFile().exists()) {
					// The && short-circuits, so encryptWindowsShare runs only when share
					// encryption is supported; the encrypt_share file is deleted only at the end
					// of a successful push path.
					boolean encrypted = HAMigrationUtil.isWinShareEncryptionSupported()
							&& HAMigrationUtil.encryptWindowsShare((shareName == null) ? HAMigrationUtil.getShareName(remoteInstallationDir) : shareName);
					OUT.info("encrypt_share touch file present; share encrypted: " + encrypted);
				}
			
				// old pgsql directory inside the patch, excluded from the patch sync
				Path pgsql_old = Paths.get(UpdateManagerUtil.getServerDir(), "Patch", props.getProperty("patchversion"), UpdateManagerUtil.getPatchContext(), "PostInstall", "pg_migrate", "pgsql_old");

				// The patch folder is mirrored first, with pgsql_old excluded by its absolute
				// normalised path, so the exclusion matches however the server directory was
				// written.
				SyncDirectory syncDirectory = SyncDirectory.builder().name("Patch").excludeDirList(new String[] {pgsql_old.toAbsolutePath().normalize().toString()}).build();
				SyncEntities entitiesForPatch = new SyncEntities();
				entitiesForPatch.mirrorDir(syncDirectory);
				Result patchDirResult = HAMigrationUtil.pushChanges(fileSyncConfig, remoteInstallationDir, entitiesForPatch);
				// A non-empty directory result map means at least one directory did not sync;
				// throwing here stops install before the server home is mirrored.
				if (!patchDirResult.getDirResultMap().isEmpty()) {
					throw new RuntimeException("Failed to fully push the patch directory to the peer server.");
				}
				String toExclude = props.getProperty("toExclude", "");
				// Patch folders are always excluded because they were pushed above; for example
				// toExclude "logs" becomes "patches,Patch,logs", and an empty value leaves a
				// trailing comma.
				toExclude = "patches,Patch," + toExclude;
				String toExcludeFiles = props.getProperty("toExcludeFiles", "");
				// jre.lock and bin/wrapper.pid are always kept out of the mirror, whatever the
				// caller adds.
				toExcludeFiles = "jre.lock,bin/wrapper.pid," + toExcludeFiles;
				String toExcludeInPeer = props.getProperty("toExcludeInPeer", "");
				String toExcludeFilesInPeer = props.getProperty("toExcludeFilesInPeer", "");
				// Peer-side exclusions always include ha_temp/stop_server_startup, so the mirror
				// leaves that file alone on the peer.
				toExcludeFilesInPeer = "ha_temp/stop_server_startup,"+ toExcludeFilesInPeer;

				// Records the mirror parameters as a properties file inside this patch's folder.
				Path touchFilePath = Paths.get(UpdateManagerUtil.getServerDir(),"Patch",version, "pushChanges.txt");
				File touchFile = touchFilePath.toFile();
				Properties mirrorProps = new Properties();
				mirrorProps.put("peerIP", peerIP);
				mirrorProps.put("remoteInstallationDir", remoteInstallationDir);
				mirrorProps.put("toExclude", toExclude);
				mirrorProps.put("toExcludeFiles", toExcludeFiles);
				mirrorProps.put("toExcludeInPeer", toExcludeInPeer);
				mirrorProps.put("toExcludeFilesInPeer", toExcludeFilesInPeer);
				FileUtils.writeToFile(touchFile, mirrorProps, "Mirror Properties");

				OUT.info("creating sync_patch_dir touch file");
				File syncPatch = Paths.get(UpdateManagerUtil.getServerDir(), "sync_patch_dir").toFile();
				// sync_patch_dir exists only while the mirror runs; an exception before the delete
				// below leaves it behind, and an existing file is not an error.
				syncPatch.createNewFile();

				// On Windows, exclusions become absolute paths, local ones under the server
				// directory with backslashes and peer ones under a UNC prefix, e.g. peer host1 and
				// directory App give "\\host1\App\"; elsewhere the prefix is empty.
				String serverHome = UpdateManagerUtil.isWindows() ? UpdateManagerUtil.getServerDir().replace("/", "\\") + File.separator: ""; // No I18N
				String peerServerHome =  UpdateManagerUtil.isWindows() ? ("\\\\"+peerIP+File.separator+remoteInstallationDir+File.separator) : ""; // No I18N
				List<String> filesWithPattern = new ArrayList<String>(0);
				// categorizeFiles moves some entries into filesWithPattern and returns the rest;
				// the moved entries are added without any path prefix.
				toExcludeFiles = HAMigrationUtil.categorizeFiles(toExcludeFiles, filesWithPattern);
				List<String> excludeFileList = HAMigrationUtil.getList(serverHome, toExcludeFiles, "");
				excludeFileList.addAll(filesWithPattern);
				excludeFileList.addAll(HAMigrationUtil.getList(peerServerHome, toExcludeFilesInPeer, ""));

				List<String> foldersWithPattern = new ArrayList<String>(0);
				toExclude = HAMigrationUtil.categorizeFiles(toExclude, foldersWithPattern);
				List<String> excludeFolderList = HAMigrationUtil.getList(serverHome, toExclude, "");
				excludeFolderList.addAll(foldersWithPattern);
				excludeFolderList.addAll(HAMigrationUtil.getList(peerServerHome, toExcludeInPeer, ""));

				// The empty name makes the mirrored directory the server-home root itself, with
				// the combined local and peer exclusions.
				SyncDirectory serverHomeDir = SyncDirectory.builder().name("").excludeDirList(excludeFolderList.toArray(new String[0])).excludeFileList(excludeFileList.toArray(new String[0])).build(); // No I18N
				SyncEntities syncEntities = new SyncEntities();
				syncEntities.addDirectory(serverHomeDir , SyncOperation.MIRROR);

				// mirror the server home to the peer server
				HAMigrationUtil.migrateToPeerServer(fileSyncConfig, remoteInstallationDir, syncEntities, serverHomeDir, props, HAMigrationUtil.MigrationType.INSTALLATION);

				// system properties tell whether custom HA scripts are in use
				Path sysPropsFilePath = Paths.get(System.getProperty("server.home"), "conf", "system_properties.conf");  //No I18N
				// Falls back to the alternative file name when system_properties.conf is absent;
				// if neither exists the properties stay empty.
				if (!sysPropsFilePath.toFile().exists()) {
					sysPropsFilePath = Paths.get(System.getProperty("server.home"), "conf", "systemproperties.conf"); //No I18N
				}

				Properties systemProperties = new Properties();

				if(sysPropsFilePath.toFile().exists()) 
				{
					try(FileInputStream fs = new FileInputStream(sysPropsFilePath.toFile())) {
						systemProperties.load(fs);
					}
				}

				// Any hasCustomHAScripts key, whatever its value, suppresses pushing the database
				// HA scripts.
				if(!systemProperties.containsKey("hasCustomHAScripts") && HAMigrationUtil.isDataBaseHAEnabled()) {
					copyDatabaseHARelatedScriptFiles(peerIP, remoteInstallationDir, userName, shareName, password, useCredentials, isParsingRequired);
				}

				OUT.info("deleting sync_patch_dir touch file");
				syncPatch.delete();

				File encrypt_share = Paths.get(UpdateManagerUtil.getServerDir(), "encrypt_share").toFile();
				if(encrypt_share.exists()) {
					OUT.info("deleting encrypt_share touch file");
					encrypt_share.delete();
				}
			}
			else 
			{
				OUT.info("No other node is present in the system. Hence pushing changes to remote node is skipped");
			}

			// update the build number of this node in the DB
			String versionHandlerClass = ((props.getProperty("versionHandler") != null) ? props.getProperty("versionHandler") : PersistenceInitializer.getConfigurationValue("VersionHandler"));

			if(versionHandlerClass != null) 
			{
				updateBuildNumber(ha.getHAConfig().ipaddr(), versionHandlerClass);
			}
			else 
			{
				// The exception is caught below and install returns 9; this also applies to a
				// single-node setup.
				throw new IllegalArgumentException("PPM cannot be applied without Version Handler class when HA is enabled");
			}

			// This path uses the literal SERVER context; when its pgsql_old/data directory exists,
			// the peer is marked for reClone and the old restore and cleanup scripts are carried
			// into the current data directory.
			File oldPG = Paths.get(UpdateManagerUtil.getServerDir(), "Patch", props.getProperty("patchversion"), "SERVER", "PostInstall", "pg_migrate", "pgsql_old", "data").toFile();
			if (HAMigrationUtil.isDataBaseHAEnabled()) {
				if(oldPG.exists()) {
					DataBaseHAUtil.updateStatus("DBStatus", HAUtil.getHAConfig().getPeerIP(), "reClone");
					DataBaseHAUtil.addPGConfigurations();

					String restoreFile = "ha_restore." + (UpdateManagerUtil.isWindows() ? "bat" : "sh");
					String cleanUpFile = "ha_archive_cleanup." + (UpdateManagerUtil.isWindows() ? "bat" : "sh");

					FileHandler fileHandler = new NIOHandler();
				    // The data directory is under db.home when that property is set, otherwise
				    // under the server's pgsql folder; each script is copied only if it exists in
				    // the old data directory.
				    Path dataDirPath = Paths.get(System.getProperty("db.home", Paths.get(UpdateManagerUtil.getServerDir(), "pgsql").toString()),"data");
					Path restoreFileOldPath = Paths.get(oldPG.toString(), restoreFile);
					if(restoreFileOldPath.toFile().exists()) {
						fileHandler.copyIntoDirectory(restoreFileOldPath, dataDirPath);
					}

					Path cleanUpFileOldPath = Paths.get(oldPG.toString(), cleanUpFile);
					if(cleanUpFileOldPath.toFile().exists()) {
						fileHandler.copyIntoDirectory(cleanUpFileOldPath, dataDirPath);
					}
				}
			}


			DRMigration.migrationForDRServers(props);
			// Reached only after all the steps above succeed, so a failure anywhere skips both the
			// status update and returnVal = 1.
			UpdateManagerUtil.updateStatus(7);
			returnVal = 1;
		} 
		catch (Throwable e) 
		{
			// Catching Throwable turns errors such as linkage failures into a return value of 9
			// instead of letting them escape.
			OUT.log(Level.SEVERE,"Exception occurred during HAPostProcessor install", e);
			returnVal = 9;
		}
		finally
		{
			try
			{
				if (isDBStarted)
				{
					PersistenceInitializer.stopDB();
				}
			}
			catch (Exception exp)
			{
				OUT.log(Level.SEVERE, "Exception occurred while stopping DB", exp);
				// A failure to stop the database overrides an earlier success, so the caller sees
				// 9.
				returnVal = 9;
			}
		}
		OUT.info("Returing from HAPostProcessor");
		return returnVal;
	}

	/**
	 * Behaves like the seven-argument overload but always passes false for useCredentials.
	 */
	protected void copyDatabaseHARelatedScriptFiles(String peerIP, String remoteInstallationDir, String userName, String sharename, String password, boolean isParsingRequired) throws Exception {

		String restoreFile = "ha_restore." + (UpdateManagerUtil.isWindows() ? "bat" : "sh");
		String ppmRestorePath = "tools/ha/bin/"+restoreFile;

		if(HAMigrationUtil.isExistInPPM(ppmRestorePath)) {
			replaceFiles(restoreFile, peerIP,  remoteInstallationDir,  userName,  sharename,  password, false, isParsingRequired) ;
		}

		String cleanUpFile = "ha_archive_cleanup." + (UpdateManagerUtil.isWindows() ? "bat" : "sh");
		String ppmCleanUpPath = "tools/ha/bin/"+cleanUpFile;

		if(HAMigrationUtil.isExistInPPM(ppmCleanUpPath)) {
			replaceFiles(cleanUpFile, peerIP,  remoteInstallationDir,  userName,  sharename,  password, false, isParsingRequired) ;
		}
	}

	/**
	 * Pushes ha_restore and ha_archive_cleanup only when the patch file list contains them; each
	 * push failure throws and aborts install.
	 */
	protected void copyDatabaseHARelatedScriptFiles(String peerIP, String remoteInstallationDir, String userName, String sharename, String password,boolean useCredentials,boolean isParsingRequired) throws Exception {

		String restoreFile = "ha_restore." + (UpdateManagerUtil.isWindows() ? "bat" : "sh");
		String ppmRestorePath = "tools/ha/bin/"+restoreFile;

		if(HAMigrationUtil.isExistInPPM(ppmRestorePath)) {
			replaceFiles(restoreFile, peerIP,  remoteInstallationDir,  userName,  sharename,  password, useCredentials, isParsingRequired) ;
		}

		String cleanUpFile = "ha_archive_cleanup." + (UpdateManagerUtil.isWindows() ? "bat" : "sh");
		String ppmCleanUpPath = "tools/ha/bin/"+cleanUpFile;

		if(HAMigrationUtil.isExistInPPM(ppmCleanUpPath)) {
			replaceFiles(cleanUpFile, peerIP,  remoteInstallationDir,  userName,  sharename,  password, useCredentials, isParsingRequired) ;
		}
	}

	/**
	 * Copies the script from tools/ha/bin into the local data directory, then pushes it to the
	 * peer; the local target follows db.home, while the peer path is always pgsql/data under
	 * remoteInstallationDir.
	 */
	private void replaceFiles(final String fileToBeReplaced, final String peerIP, final String remoteInstallationDir, final String userName, final String sharename, final String password,final boolean useCredentials,boolean isParsingRequired) throws Exception {

		OUT.log(Level.INFO,"file {0} is modified. Hence replacing it in data directory",fileToBeReplaced);
		Path sourcePath = Paths.get(UpdateManagerUtil.getServerDir(), "tools", "ha", "bin", fileToBeReplaced );
		Path destPath = Paths.get(System.getProperty("db.home", Paths.get(UpdateManagerUtil.getServerDir(), "pgsql").toString()),"data", fileToBeReplaced);
		FileUtils.copyFile(sourcePath.toFile(), destPath.toFile());
		OUT.log(Level.INFO," file {0} modified successfully",fileToBeReplaced);

		FileSyncConfig.Builder filesyncBuilder;
		try {
		// Same fallback as in install: any Throwable from requiresLogParsing leads to a builder
		// without that setting.
		filesyncBuilder = FileSyncConfig.builder().machineName(peerIP).requiresLogParsing(isParsingRequired);
		} catch (Throwable th) {
			filesyncBuilder = FileSyncConfig.builder().machineName(peerIP); // No I18N
		}
			if (UpdateManagerUtil.isWindows()) {
				RobocopyConfig robocopyConfig = RobocopyConfig.builder()
						.username(userName)
						.password(password.toCharArray())
						.shareName(sharename)
						.useCredentials(useCredentials)
						.powershellScriptPath(String.valueOf(Paths.get(AppResources.SERVER_HOME, "bin")))
						.requiresRobocopyLogging(RobocopyLog.BOTH)
						.build();
				filesyncBuilder = filesyncBuilder.config(robocopyConfig);
			}
			else {
				RsyncConfig rsyncConfig = RsyncConfig.builder()
										  .username(userName)
										  .useCredentials(useCredentials)
										  .pemFilePath(String.valueOf(PEM_FILE_PATH))
										  .build();
				filesyncBuilder = filesyncBuilder.config(rsyncConfig);
			}

		// Unlike the main configuration, no requiresLogging call is made for this single-file
		// push.
		FileSyncConfig fileSyncConfig = filesyncBuilder.build();

		SyncEntities syncEntities = new SyncEntities();
		syncEntities.addFile(Paths.get("pgsql", "data", fileToBeReplaced).toString());
		// A non-empty file result map means the file did not reach the peer.
		if (!HAMigrationUtil.pushChanges(fileSyncConfig, remoteInstallationDir, syncEntities).getFileResultMap().isEmpty()) {
			throw new Exception("Failed to push " + fileToBeReplaced + " to the peer server.");
		}
		OUT.log(Level.INFO,"pushed {0} file to peer machine", fileToBeReplaced);
	}

	private void updateBuildNumber(String ipaddr, String versionHandler) throws Exception 
	{
		OUT.log(Level.INFO, "Entering updateBuildNumber.. Version Handler class : {0}", versionHandler);

		// Loads the handler by reflection through its no-argument constructor; a class that does
		// not implement VersionHandler fails with ClassCastException.
		VersionHandler handler = (VersionHandler) Class.forName(versionHandler).newInstance();
		// Stores the handler's current build number against this node's address from the HA
		// configuration.
		DBUtil.updateBuildNumber(ipaddr, handler.getCurrentBuildNumber());
	}

	/**
	 * Does the following actions
	 * 
	 * check whether the peer node is alive.
	 * if the peer node is alive then throw exception
	 */
	@Override
	public int revert(Properties props) 
	{
		OUT.info("Entering HAPostProcessor Revert");
		int returnVal = 0;
		boolean isDBStarted = false;
		try 
		{
			OUT.info("setting server.home");
			// This first initialisation lets the configuration reads below proceed; it is not
			// tracked by isDBStarted.
			UpdateManagerUtil.initializeForRevert(props);	

			if (HAMigrationUtil.isDataBaseHAEnabled()) {

				// Loads the persistence configurations so ha.conf.file and the postgres properties
				// can be read below.
				PersistenceInitializer.loadPersistenceConfigurations();

				Path haConfPath;
				if (PersistenceInitializer.getConfigurationValue("ha.conf.file") != null) 
				{
					haConfPath = Paths.get(UpdateManagerUtil.getServerDir(), PersistenceInitializer.getConfigurationValue("ha.conf.file"));
				}
				else 
				{
					haConfPath = Paths.get(UpdateManagerUtil.getServerDir(), "conf", "ha.conf");
				}

				OUT.info("Loading ha conf");
				Properties haProps = FileUtils.readPropertyFile(haConfPath.toFile());

				// Peer address and database port come straight from ha.conf; when either is
				// missing, the database liveness check is skipped with a log line.
				String peerIP = haProps.getProperty("peer.ip");
				String port    = haProps.getProperty("peer.db.port");
				if ((peerIP != null) && (port != null)) 
				{
					DefaultPostgresDBInitializer pg = new DefaultPostgresDBInitializer();
					pg.initialize(PersistenceInitializer.getConfigurationProps("postgres"));
					// A responding peer database aborts the revert with 9, since both nodes must
					// be down.
					if (pg.checkServerStatus(peerIP, Integer.parseInt(port), "postgres")) 
					{
						throw new Exception("Other node is alive. PPM can be applied only if both nodes are down");
					}
				}
				else 
				{
					OUT.info("peerIP or peer DB port is empty");
				}
				OUT.log(Level.INFO,"IS installation failure :: {0}", UpdateManagerUtil.isInstall());
				File oldPG = Paths.get(UpdateManagerUtil.getServerDir(), "Patch", props.getProperty("patchversion"), "SERVER", "PostInstall", "pg_migrate", "pgsql_old", "data").toFile();
				if(oldPG.exists()){
					// When isInstall() is true, the peer's DBStatus is cleared to null; otherwise
					// it is set to reClone, in both cases only when the old data directory exists.
					if(UpdateManagerUtil.isInstall()) {
						DataBaseHAUtil.updateStatus("DBStatus", HAUtil.getHAConfig().getPeerIP(), null);
					}
					else {
						DataBaseHAUtil.updateStatus("DBStatus", HAUtil.getHAConfig().getPeerIP(), "reClone");
					}
				}
			}
			if (HAMigrationUtil.isHAEnabled() || HAMigrationUtil.isDataBaseHAEnabled()) 
			{
				OUT.info("Initializing mickey for HA revert in PostProcessor");
				UpdateManagerUtil.initializeForRevert(props);
				// Only this second initialisation is tracked, so finally stops the database only
				// after it has run.
				isDBStarted = true;

				OUT.info("checking whether peer node is alive");
				// A true health check means the peer is still serving, so the revert is refused.
				if(HAImpl.standAloneMasterHealthCheck()) {
					throw new Exception("Other node is alive. PPM can be applied only if both nodes are down");
				}
				OUT.info("Peer node is down");
			}
			returnVal = 1;			
		}
		catch (Exception e) 
		{
			OUT.log(Level.SEVERE,"Exception occurred during HAPostProcessor revert", e);
			returnVal = 9;
		}
		finally
		{
			try
			{
				if (isDBStarted)
				{
					PersistenceInitializer.stopDB();
				}
			}
			catch (Exception exp)
			{
				OUT.log(Level.SEVERE, "Exception occurred while stopping DB", exp);
				returnVal = 9;
			}
		}
		OUT.info("Exiting revert in HAPostProcessor");
		return returnVal;
	}

	@Override
	public String getErrorMsg() 
	{
		// null means there is no error message to report.
		return null;
	}

	@Override
	public boolean isFilesToBeBackedUp() 
	{
		// false means the update tool is not asked to back up any files for this processor.
		return false;
	}
	@Override
	public Object[] getFilesToModify()
	{
		// null means no files are declared for modification.
		return null;
	}
}

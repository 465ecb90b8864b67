/*
 * Runs as the patch post-processing hook for high availability, doing work only when file HA or
 * database HA is enabled. install starts persistence and, for database HA, re-hashes the
 * replication role's password with scram-sha-256. When a peer node exists, it mirrors the Patch
 * directory and then the whole server home to that peer, using robocopy settings on Windows and
 * rsync settings elsewhere, filtered by exclusion lists from the patch properties. It then records
 * the new build number and, after a PostgreSQL migration, marks the peer for re-clone and copies
 * the old HA scripts into the new data directory. revert refuses to continue while the peer
 * answers. Both return 1 on success and 9 on failure, and stop the database in finally if they
 * started it.
 */
package com.zoho.mickey.ha;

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
import com.zoho.mickey.ha.db.DataBaseHAUtil;
import com.zoho.mickey.tools.postgres.ModifyPostgresAlgorithm;
import com.zoho.toolkit.commons.file.FileHandler;
import com.zoho.toolkit.commons.file.NIOHandler;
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

public class HAPostProcessor implements PrePostProcessInterface {
	
	private static final Logger OUT = Logger.getLogger(HAPostProcessor.class.getName());	
	/**
	 * Resolved once at class load from the server.home system property, falling back to the
	 * working directory; it is the key file handed to rsync on non-Windows hosts.
	 */
	private static final Path PEM_FILE_PATH = Paths.get(System.getProperty("server.home", "."), "conf", "ha", "auth.pem");
	
	/**
	 * Returns 1 both when HA is off and after a full push, and 9 on any Throwable, including a
	 * failure while stopping the database.
	 */
	public int install(Properties props){
        String version=props.getProperty("patchversion");
		OUT.info("Entering HA post processor. Patch version"+ props.getProperty("patchversion"));
		int returnVal = 0 ;
		boolean isDBStarted = false;
		try {
			// Called before the HA checks and on both branches, so the skip path also runs it; the
			// heavier initializeForInstall runs only when HA is on.
			UpdateManagerUtil.init(props);
			if(!HAMigrationUtil.isHAEnabled() && !HAMigrationUtil.isDataBaseHAEnabled()){
				OUT.info("HA is not enabled. Hence skipping HAPostProcessor");
			}else{
				OUT.info("Initializing mickey");
				UpdateManagerUtil.initializeForInstall(props);	
				OUT.info("Initializing mickey Completed");
				// Set only after initializeForInstall returns, so if initialization throws,
				// finally does not try to stop a database that never started.
				isDBStarted = true;
				OUT.info("HA enabled. Initializing ha for post processor");
				HAImpl ha = new HAImpl();
				ha.initialize();
				
				if (HAMigrationUtil.isDataBaseHAEnabled()) {
					Properties dbProps = RelationalAPI.getInstance().getDBAdapter().getDBProps();
					String replUserName = dbProps.getProperty("repl.username");
					// The superuser password comes from the DBCredentialsAudit row whose USERNAME
					// is "postgres"; getFirstValue takes the first matching row.
					String superUserPassword = (String) DataAccess.get(QueryConstructor.get("DBCredentialsAudit", new Criteria(Column.getColumn("DBCredentialsAudit", "USERNAME"), "postgres", Criteria.EQUAL), new String[] { "USERNAME", "PASSWORD" }))
							.getFirstValue("DBCredentialsAudit", "PASSWORD");
					PostgresDBAdapter dbAdapter = (PostgresDBAdapter) RelationalAPI.getInstance().getDBAdapter();
					try (Connection connection = RelationalAPI.getInstance().getConnection()) {
						// The replication user's algorithm is changed only when the role has
						// rolcanlogin; its stored repl.password is first resolved through the
						// postgres password provider.
						if (dbAdapter.isRole(connection, "rolcanlogin", replUserName)) {
							ModifyPostgresAlgorithm.modifyAlgorithmForUser("postgres", superUserPassword, replUserName, PersistenceUtil.getDBPasswordProvider("postgres").getPassword(dbProps.getProperty("repl.password")), "scram-sha-256");
						}
					}
				}

				// A null peer skips every file push, but the build number update and migration
				// handling below still run.
				String peerIP = ha.getOtherNode();
				if(peerIP!=null){
					Path haConfPath ;
					// A configured ha.conf.file is resolved against the server directory;
					// otherwise conf/ha.conf is used.
					if (PersistenceInitializer.getConfigurationValue("ha.conf.file") != null) {
						haConfPath = Paths.get(UpdateManagerUtil.getServerDir(),PersistenceInitializer.getConfigurationValue("ha.conf.file"));
					} else {
						haConfPath = Paths.get(UpdateManagerUtil.getServerDir(),"conf","ha.conf");
					}
					OUT.info("Loading ha conf");
					Properties haProps = FileUtils.readPropertyFile(haConfPath.toFile());
					// The repl.conf path is also resolved against the server directory; if that
					// file is absent, the replication settings are read from ha.conf itself.
					File replConfFile = new File(UpdateManagerUtil.getServerDir() + File.separator +haProps.getProperty("repl.conf"));
					Properties replProps  = haProps;
					if(replConfFile.exists()){
						replProps = FileUtils.readPropertyFile(replConfFile);
					}
					// Must run before isExistInPPM, which checks paths against the list this call
					// loads.
					HAMigrationUtil.loadPPMFileList(props);
					String replFile = ("ReplicateFiles." + (UpdateManagerUtil.isWindows() ? "bat" : "sh"));
					// When the patch ships a new ReplicateFiles script under tools/ha/bin, it is
					// copied over the one in bin.
					if (HAMigrationUtil.isExistInPPM( "tools/ha/bin/" + replFile)) {
		                OUT.info("Replication bat file modified. Hence replace it to with old replication bat/sh");
                        Path homeDirPath = Paths.get(UpdateManagerUtil.getServerDir());
                        Path sourcePath = Paths.get(homeDirPath.toString(),"tools","ha","bin",replFile);
                        Path destPath = Paths.get(homeDirPath.toString(),"bin",replFile);
                        FileUtils.copyFile(sourcePath.toFile(),destPath.toFile());
                        OUT.info("Replication bat/sh file modified successfully");
                    }
					String remoteInstallationDir=replProps.getProperty("repl.remoteinstallationDir");
					Boolean useCredentials = Boolean.valueOf(replProps.getProperty("repl.usecredentials", "false"));
					String shareName = replProps.getProperty("repl.sharename");
					String userName = replProps.getProperty("repl.username");
					String password = CryptoUtil.decrypt(replProps.getProperty("repl.password"));
					// Only Windows credentialed shares are checked; an invalid user, peer or share
					// name aborts install with status 9 before any file is pushed.
					if(useCredentials && UpdateManagerUtil.isWindows()){
						password = HAMigrationUtil.sanitizeCredential(password);
						if(!HAMigrationUtil.validateCredential(userName) || !HAMigrationUtil.validateCredential(peerIP) || !HAMigrationUtil.validateCredential(shareName)) {
						throw new Exception("userName or machine name or share name has invalid characters");
						}	
					}
					boolean isParsingRequired = Boolean.parseBoolean(replProps.getProperty("repl.parseLog", "true"));
					FileSyncConfig.Builder builder;
					// Catching Throwable rather than Exception is what lets a NoSuchMethodError
					// from the requiresLogParsing call be caught.
					try {
						builder = FileSyncConfig.builder().machineName(peerIP).requiresLogParsing(isParsingRequired);
					} catch (Throwable throwable) {
						// older filesync libraries lack requiresLogParsing
						builder = FileSyncConfig.builder().machineName(peerIP);
					}
					if (UpdateManagerUtil.isWindows()) {
						RobocopyConfig robocopyConfig = RobocopyConfig.builder()
								.username(userName)
								.password(password.toCharArray())
								.shareName(shareName)
								.useCredentials(useCredentials)
								.powershellScriptPath(String.valueOf(Paths.get(AppResources.SERVER_HOME,"bin")))
								.requiresRobocopyLogging(RobocopyLog.BOTH).build();
						builder = builder.config(robocopyConfig);
					} else {
						final RsyncConfig rsyncConfig = RsyncConfig.builder()
								.username(userName)
								.useCredentials(useCredentials)
								.pemFilePath(String.valueOf(PEM_FILE_PATH))
								.build();
						builder = builder.config(rsyncConfig);
					}
					// Logging is switched on for these pushes; the single-file pushes in
					// replaceFiles do not set it.
					final FileSyncConfig fileSyncConfig = builder.requiresLogging(true).build();
					// The encrypt_share touch file only triggers an attempt; encryption is tried
					// only if supported, its result is just logged, and the file is removed after
					// the mirror.
					if (Paths.get(UpdateManagerUtil.getServerDir(), "encrypt_share").toFile().exists()) {
						boolean encrypted = HAMigrationUtil.isWinShareEncryptionSupported() && HAMigrationUtil.encryptWindowsShare(shareName);
						OUT.info("encrypt_share touch file present; share " + shareName + " encrypted: " + encrypted);
					}
                    // The Patch directory is pushed on its own before the full mirror.
                    SyncEntities entitiesForPatch =  new SyncEntities();
                    entitiesForPatch.mirrorDir("Patch");
					HAMigrationUtil.pushChanges(fileSyncConfig, remoteInstallationDir, entitiesForPatch);
	                String toExclude = props.getProperty("toExclude", "");
	                String toExcludeFiles = props.getProperty("toExcludeFiles", "");
                    // jre.lock is always excluded; with an empty toExcludeFiles the value becomes
                    // "jre.lock," with a trailing comma.
                    toExcludeFiles = "jre.lock," + toExcludeFiles;
	                String toExcludeInPeer =  props.getProperty("toExcludeInPeer", "");
	                String toExcludeFilesInPeer =  props.getProperty("toExcludeFilesInPeer", "");
	                // The mirror parameters are saved under Patch/<patchversion>/pushChanges.txt,
	                // written after the Patch-only push, so that push does not carry it.
	                Path touchFilePath = Paths.get(UpdateManagerUtil.getServerDir(),"Patch",version,"pushChanges.txt");
					File touchFile = touchFilePath.toFile();
					Properties mirrorProps = new Properties();
					mirrorProps.put("peerIP", peerIP);
					mirrorProps.put("remoteInstallationDir", remoteInstallationDir);
					mirrorProps.put("toExclude", toExclude);
					mirrorProps.put("toExcludeFiles", toExcludeFiles);
					mirrorProps.put("toExcludeInPeer", toExcludeInPeer);
					mirrorProps.put("toExcludeFilesInPeer", toExcludeFilesInPeer);
					FileUtils.writeToFile(touchFile, mirrorProps, "Mirror Properties");
					// Touch file present while the server home is being mirrored to the peer
                    OUT.info("creating sync_patch_dir touch file");
                    File syncPatch = Paths.get(UpdateManagerUtil.getServerDir(),"sync_patch_dir").toFile();
                    // createNewFile returns false instead of failing if the file already exists;
                    // the file is deleted further down only on the success path, so an exception
                    // leaves it in place.
                    syncPatch.createNewFile();
				    // On Windows, local exclusions get the server directory as prefix and peer
				    // exclusions a UNC prefix; for peer "node2" and remote dir "App" this is
				    // \\node2\App\. Elsewhere both prefixes are empty and entries stay relative.
				    String serverHome = UpdateManagerUtil.isWindows() ? (UpdateManagerUtil.getServerDir().replace("/", "\\") + File.separator) : "";
					String peerServerHome = UpdateManagerUtil.isWindows() ? ("\\\\" + peerIP + File.separator + remoteInstallationDir+ File.separator) : "";

					final List<String> filesWithPattern = new ArrayList<>(0);
					// categorizeFiles moves pattern entries into filesWithPattern and returns the
					// rest; patterns are added as they are, without the directory prefix.
					toExcludeFiles = HAMigrationUtil.categorizeFiles(toExcludeFiles, filesWithPattern);
					final List<String> excludeFileList = HAMigrationUtil.getList(serverHome, toExcludeFiles, "");
					excludeFileList.addAll(filesWithPattern);
					excludeFileList.addAll(HAMigrationUtil.getList(peerServerHome, toExcludeFilesInPeer, ""));
					final List<String> foldersWithPattern = new ArrayList<>(0);
					toExclude = HAMigrationUtil.categorizeFiles(toExclude, foldersWithPattern);
					final List<String> excludeFolderList = HAMigrationUtil.getList(serverHome, toExclude, "");
					excludeFolderList.addAll(foldersWithPattern);
					excludeFolderList.addAll(HAMigrationUtil.getList(peerServerHome, toExcludeInPeer, ""));
					
					// An empty name makes the mirrored directory the installation root itself,
					// with both exclusion lists applied.
					final SyncDirectory serverHomeDir = SyncDirectory.builder()
							.name("")
							.excludeDirList(excludeFolderList.toArray(new String[0]))
							.excludeFileList(excludeFileList.toArray(new String[0]))
							.build();
					final SyncEntities syncEntities = new SyncEntities();
					syncEntities.addDirectory(serverHomeDir, SyncOperation.MIRROR);
					HAMigrationUtil.pushChanges(fileSyncConfig, remoteInstallationDir, syncEntities);
					
					// Custom HA scripts in the peer are kept when hasCustomHAScripts is set
					Path sysPropsFilePath = Paths.get(System.getProperty("server.home"), "conf", "system_properties.conf");
					// system_properties.conf is preferred, then systemproperties.conf; if neither
					// exists the properties stay empty and the scripts are copied.
					if (!sysPropsFilePath.toFile().exists()) {
						sysPropsFilePath = Paths.get(System.getProperty("server.home"), "conf", "systemproperties.conf");
					}
					Properties systemProperties = new Properties();
					if (sysPropsFilePath.toFile().exists()) {
						try (FileInputStream fs = new FileInputStream(sysPropsFilePath.toFile())) {
							systemProperties.load(fs);
						}
					}
					// Only the absence of the key matters; any value, even false, keeps the peer's
					// scripts untouched.
					if (!systemProperties.containsKey("hasCustomHAScripts") && HAMigrationUtil.isDataBaseHAEnabled()){
						copyDatabaseHARelatedScriptFiles(peerIP, remoteInstallationDir, userName, shareName, password, useCredentials, isParsingRequired);
					}
					
					OUT.info("deleting sync_patch_dir touch file");
					syncPatch.delete();
					File encrypt_share = Paths.get(UpdateManagerUtil.getServerDir(),"encrypt_share").toFile();
					if(encrypt_share.exists()){
						OUT.info("deleting encrypt_share touch file");
						encrypt_share.delete();
					}
				}else{
					OUT.info("No other node is present in the system. Hence pushing changes to remote node is skipped");
				}
				// A versionHandler patch property takes precedence over the VersionHandler
				// configuration; if both are missing, install fails with 9 after the files were
				// already pushed.
				String versionHandlerClass = (props.getProperty("versionHandler") != null)?props.getProperty("versionHandler"):PersistenceInitializer.getConfigurationValue("VersionHandler");
				if(versionHandlerClass ==null){
					throw new IllegalArgumentException("PPM cannot be applied without Version Handler class when HA is enabled");
				}
				// The build number is stored against this node's own address from the HA config.
				updateBuildNumber(ha.getHAConfig().ipaddr(),versionHandlerClass);
				// The old data directory under
				// Patch/<patchversion>/SERVER/PostInstall/pg_migrate/pgsql_old is taken as the
				// sign that a PostgreSQL migration ran in this patch.
				final File oldPG = Paths.get(UpdateManagerUtil.getServerDir(),"Patch",props.getProperty("patchversion"),"SERVER","PostInstall","pg_migrate","pgsql_old","data").toFile();
				if (HAMigrationUtil.isDataBaseHAEnabled() && oldPG.exists()) {
					// The peer is marked reClone, and the restore and cleanup scripts are carried
					// over from the old data directory into the new one, each only if it exists
					// there.
					DataBaseHAUtil.updateStatus("DBStatus", HAUtil.getHAConfig().getPeerIP(), "reClone");
					DataBaseHAUtil.addPGConfigurations();
					String restoreFile = "ha_restore."+(UpdateManagerUtil.isWindows() ? "bat": "sh");
					String cleanUpFile = "ha_archive_cleanup."+(UpdateManagerUtil.isWindows() ? "bat" : "sh");
					final FileHandler fileHandler = new NIOHandler();
					// db.home overrides the data root; otherwise it is pgsql under the server
					// directory.
					final Path dataDirPath = Paths.get(System.getProperty("db.home",Paths.get(UpdateManagerUtil.getServerDir(),"pgsql").toString()),"data");
					final Path restoreFileOldPath = Paths.get(oldPG.toString(),restoreFile);
					if (restoreFileOldPath.toFile().exists()){
						fileHandler.copyIntoDirectory(restoreFileOldPath, dataDirPath);
					}
					final Path cleanUpFileOldPath = Paths.get(oldPG.toString(), cleanUpFile);
					if (cleanUpFileOldPath.toFile().exists()) {
						fileHandler.copyIntoDirectory(cleanUpFileOldPath, dataDirPath);
					}
				}
				// Status 7 is written only on the HA path; when HA is off, nothing is written
				// here.
				UpdateManagerUtil.updateStatus(7);
			}		
			returnVal = 1 ;					
		}catch (Throwable e) {
			e.printStackTrace();
			returnVal = 9 ;	
		}
		finally{
			try {
				if(isDBStarted){
					// A failure here overrides an earlier success and returns 9.
					PersistenceInitializer.stopDB();
				}
			} catch (Exception exp) {
				exp.printStackTrace();
				returnVal = 9 ;
			}
		}
		OUT.info("Returing from HAPostProcessor");	
		return returnVal;
	}

	/**
	 * Copies the HA restore and archive cleanup scripts into the data directory
	 * and to the peer when they are part of the PPM.
	 * 
	 * @param peerIP
	 * @param remoteInstallationDir
	 * @param sharename
	 * @param userName
	 * @param password
	 */
	protected void copyDatabaseHARelatedScriptFiles(String peerIP, String remoteInstallationDir, String userName,
			String sharename, String password, boolean isParsingRequired) throws Exception {
		String restoreFile = "ha_restore." + (UpdateManagerUtil.isWindows() ? "bat" : "sh");
		if (HAMigrationUtil.isExistInPPM("tools/ha/bin/" + restoreFile)) {
			// This overload always passes false for useCredentials to both pushes.
			replaceFiles(restoreFile, peerIP, remoteInstallationDir, userName, sharename, password, false, isParsingRequired);
		}
		String cleanUpFile = "ha_archive_cleanup." + (UpdateManagerUtil.isWindows() ? "bat" : "sh");
		if (HAMigrationUtil.isExistInPPM("tools/ha/bin/" + cleanUpFile)) {
			replaceFiles(cleanUpFile, peerIP, remoteInstallationDir, userName, sharename, password, false, isParsingRequired);
		}
	}
	/**
	 * Used by install; same checks as the overload above, but forwards the caller's
	 * useCredentials.
	 */
	protected void copyDatabaseHARelatedScriptFiles(String peerIP, String remoteInstallationDir, String userName,
			String sharename, String password, boolean useCredentials, boolean isParsingRequired) throws Exception {
		String restoreFile = "ha_restore." + (UpdateManagerUtil.isWindows() ? "bat" : "sh");
		if (HAMigrationUtil.isExistInPPM("tools/ha/bin/" + restoreFile)) {
			replaceFiles(restoreFile, peerIP, remoteInstallationDir, userName, sharename, password, useCredentials, isParsingRequired);
		}
		String cleanUpFile = "ha_archive_cleanup." + (UpdateManagerUtil.isWindows() ? "bat" : "sh");
		if (HAMigrationUtil.isExistInPPM("tools/ha/bin/" + cleanUpFile)) {
			replaceFiles(cleanUpFile, peerIP, remoteInstallationDir, userName, sharename, password, useCredentials, isParsingRequired);
		}
	}

	/**
	 * Copies the given script from tools/ha/bin into the database data directory
	 * and pushes it to the peer machine.
	 * 
	 * @param fileToBeReplaced
	 * @param peerIP
	 * @param remoteInstallationDir
	 * @param userName
	 * @param sharename
	 * @param password
	 * @throws Exception
	 */
	private void replaceFiles(String fileToBeReplaced, String peerIP, String remoteInstallationDir, String userName, String sharename, String password, boolean useCredentials, boolean isParsingRequired) throws Exception {
		// The script is first copied into the local data directory, then only that one file is
		// pushed to the peer.
		OUT.log(Level.INFO, "file {0} is modified. Hence replacing it in data directory", fileToBeReplaced);
		Path sourcePath = Paths.get(UpdateManagerUtil.getServerDir(),"tools","ha","bin",fileToBeReplaced);
		// db.home overrides the local data root, but the pushed path below is always pgsql/data
		// under the remote installation directory, whatever db.home holds.
		Path destPath = Paths.get(System.getProperty("db.home", Paths.get(UpdateManagerUtil.getServerDir(), "pgsql").toString()),"data" ,fileToBeReplaced);
		FileUtils.copyFile(sourcePath.toFile(),destPath.toFile());
		OUT.log(Level.INFO, " file {0} modified successfully",fileToBeReplaced);
		FileSyncConfig.Builder builder;
		try {
			// Same fallback as in install: a NoSuchMethodError from requiresLogParsing is caught
			// and the builder is rebuilt without it.
			builder = FileSyncConfig.builder().machineName(peerIP).requiresLogParsing(isParsingRequired);
		} catch (Throwable throwable) {
			// older filesync libraries lack requiresLogParsing
			builder = FileSyncConfig.builder().machineName(peerIP);
		}
		if (UpdateManagerUtil.isWindows()) {
			RobocopyConfig robocopyConfig = RobocopyConfig.builder()
												.username(userName)
												.password(password.toCharArray())
												.shareName(sharename)
												.useCredentials(useCredentials)
												.powershellScriptPath(String.valueOf(Paths.get(AppResources.SERVER_HOME,"bin")))
												.requiresRobocopyLogging(RobocopyLog.BOTH).build();
			builder = builder.config(robocopyConfig);
		} else {
			final RsyncConfig rsyncConfig = RsyncConfig.builder()
												.username(userName)
												.useCredentials(useCredentials)
												.pemFilePath(String.valueOf(PEM_FILE_PATH))
												.build();
			builder = builder.config(rsyncConfig);
		}
		final FileSyncConfig fileSyncConfig = builder.build();
		final SyncEntities syncEntities = new SyncEntities();
		syncEntities.addFile(Paths.get("pgsql", "data", fileToBeReplaced).toString());
		HAMigrationUtil.pushChanges(fileSyncConfig, remoteInstallationDir, syncEntities);
		OUT.log(Level.INFO,"pushed {0} file to peer machine",fileToBeReplaced);
	}
	
	/**
	 * Loads the handler by reflection, which needs an accessible no-argument constructor; class
	 * loading, construction or cast errors propagate to install and give 9.
	 */
	private void updateBuildNumber(String ipaddr,String versionHandler) throws Exception{
		OUT.log(Level.INFO,"Entering updateBuildNumber.. Version Handler class :"+versionHandler);
		VersionHandler handler = (VersionHandler)Class.forName(versionHandler).newInstance();
		DBUtil.updateBuildNumber(ipaddr,handler.getCurrentBuildNumber());
	}

	/**
	 * Database HA first probes the peer's PostgreSQL port from ha.conf, then any HA mode runs a
	 * peer health check; either finding the peer alive fails the revert with 9.
	 */
	public int revert(Properties props) {
		OUT.info("Entering HAPostProcessor Revert");
		int returnVal = 0 ;
		boolean isDBStarted = false;
		try {
			OUT.info("setting server.home");
			// Called again below when HA is on; only that second call sets isDBStarted, so the
			// database is stopped in finally only on that path.
			UpdateManagerUtil.initializeForRevert(props);
			if (HAMigrationUtil.isDataBaseHAEnabled()) {
				PersistenceInitializer.loadPersistenceConfigurations();
				final Path haConfPath;
				if (PersistenceInitializer.getConfigurationValue("ha.conf.file") != null) {
					haConfPath = Paths.get(UpdateManagerUtil.getServerDir(),PersistenceInitializer.getConfigurationValue("ha.conf.file"));
				} else {
					haConfPath = Paths.get(UpdateManagerUtil.getServerDir(),"conf","ha.conf");
				}
				OUT.info("Loading ha conf");
				Properties haProps = FileUtils.readPropertyFile(haConfPath.toFile());
				String peerIP = haProps.getProperty("peer.ip");
				String port = haProps.getProperty("peer.db.port");
				// Without both peer.ip and peer.db.port, the database probe is skipped and only
				// logged.
				if (peerIP != null && port != null) {
					final DefaultPostgresDBInitializer pg = new DefaultPostgresDBInitializer();
					pg.initialize(PersistenceInitializer.getConfigurationProps("postgres"));
					// A non-numeric port throws NumberFormatException, which is caught below and
					// returns 9.
					if (pg.checkServerStatus(peerIP, Integer.parseInt(port),"postgres")) {
						throw new Exception("Other node is alive. PPM can be applied only if both nodes are down");
					}
				} else {
					OUT.info("peerIP or peer DB port is empty");
				}
				OUT.log(Level.INFO, "IS installation failure :: {0}", UpdateManagerUtil.isInstall());
				final File oldPG = Paths.get(UpdateManagerUtil.getServerDir(),"Patch",props.getProperty("patchversion"),"SERVER","PostInstall","pg_migrate","pgsql_old","data").toFile();
				if (oldPG.exists()) {
					// After a failed install the DB status is cleared to null; for an ordinary
					// revert the peer is marked reClone.
					if (UpdateManagerUtil.isInstall()) {
						DataBaseHAUtil.updateStatus("DBStatus", HAUtil.getHAConfig().getPeerIP(), null);//no i18n
					} else {
						DataBaseHAUtil.updateStatus("DBStatus", HAUtil.getHAConfig().getPeerIP(), "reClone");
					}
				}	
			}
			if (HAMigrationUtil.isHAEnabled() || HAMigrationUtil.isDataBaseHAEnabled()) {
				OUT.info("Initializing mickey for HA revert in PostProcessor");
				UpdateManagerUtil.initializeForRevert(props);
				isDBStarted = true;
				OUT.info("checking whether peer node is alive");
				if(HAImpl.standAloneMasterHealthCheck()){
					throw new Exception("Other node is alive. PPM can be applied only if both nodes are down");
				}else{
					OUT.info("Peer node is down");
				}
			}
			returnVal = 1 ;
		}catch(Exception e){
			e.printStackTrace();
			returnVal = 9 ;
		}finally{
			try{
				if(isDBStarted){
					PersistenceInitializer.stopDB();
				}
			}catch(Exception exp){
				exp.printStackTrace();
				returnVal = 9 ;
			}
		}
		OUT.info("Exiting revert in HAPostProcessor");
		return returnVal;
	}

	/**
	 * Reports no error message, no files to modify, and no backup request to the update tool.
	 */
	public String getErrorMsg() {
		return null;
	}

	public Object[] getFilesToModify() {
		return null;
	}

	public boolean isFilesToBeBackedUp() {
		return false;
	}
	
}

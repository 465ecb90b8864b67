/*
 * Pushes installation files from this server to an HA peer node and answers questions about the
 * local HA setup. Files are copied one of two ways: pushChanges builds a robocopy command on
 * Windows, or an rsync command written to sync.sh elsewhere, and runs it from the server's bin
 * directory; the FileSync overload is driven by migrateToPeerServer, which retries through a
 * failure handler named in properties. loadPPMFileList fills a static list that isExistInPPM
 * reads, so it must run first. Other helpers run PowerShell share commands, quote arguments and
 * read module-startstop-processors.xml to find the HA type.
 */
package com.zoho.mickey.ha.migration;

import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.persistence.UpdateManagerUtil;
import com.adventnet.persistence.internal.AppResources;
import com.adventnet.tools.update.FileGroup;
import com.adventnet.tools.update.UpdateData;
import com.adventnet.tools.update.XmlParser;
import com.zoho.framework.utils.FileUtils;
import com.zoho.mickey.ha.HA;
import com.zoho.toolkit.commons.OSUtil;
import com.zoho.toolkit.filesync.DefaultFileSynchronizer;
import com.zoho.toolkit.filesync.Result;
import com.zoho.toolkit.filesync.SyncAction;
import com.zoho.toolkit.filesync.SyncFailResult;
import com.zoho.toolkit.filesync.configurations.FileSyncConfig;
import com.zoho.toolkit.filesync.configurations.SyncDirectory;
import com.zoho.toolkit.filesync.configurations.SyncEntities;
import com.zoho.toolkit.filesync.configurations.SynchronizationBuilder;
import com.zoho.toolkit.filesync.internal.FileSynchronizer;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;

import lombok.NonNull;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Every member is static; the only mutable state is the filesInPPM list shared between
 * loadPPMFileList and isExistInPPM.
 */
public class HAMigrationUtil {

    private static final Logger LOGGER = Logger.getLogger(HAMigrationUtil.class.getName());
    /**
     * Filled only by loadPPMFileList and read by isExistInPPM; it is never cleared, so repeated
     * loads append duplicate names.
     */
    private static List<String> filesInPPM = new ArrayList<>();

    /**
     * Key used by the rsync ssh transport when credentials are requested; server.home falls back
     * to the current directory when the property is unset.
     */
    public static final Path PEM_FILE_PATH = Paths.get(System.getProperty("server.home", "."), "conf", "ha", "auth.pem");

    /**
     * Empty when OSUtil reports a non-Windows system, so the two tool paths below become relative
     * paths there.
     */
    private static final String SYSTEM_ROOT = OSUtil.isWindows() ? System.getenv("SystemRoot") : "";
    private static final String ROBOCOPY_PATH = Paths.get(SYSTEM_ROOT, "System32", "ROBOCOPY.exe").toString();
    private static final String POWERSHELL_PATH = Paths.get(SYSTEM_ROOT, "System32", "WindowsPowerShell", "v1.0", "powershell.exe").toString();

    /**
     * Passed unchanged to the SyncFailureHandler so it can decide differently for installation and
     * uninstallation pushes.
     */
    public enum MigrationType {
        INSTALLATION,
        UNINSTALLATION
    }

    /**
     * True only when the processor registered as "HA" reports the type "HA"; a missing XML file or
     * entry gives false, and parse or reflection errors are logged and rethrown.
     */
    public static boolean isHAEnabled() throws Exception {
        try {
            String type = "HA";
            String value = getType(type);
            return value != null ? value.equals("HA") : Boolean.FALSE;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while checking whether HA is enabled.", e);
            throw e;
        }
    }

    /**
     * Reads the same "HA" processor entry as isHAEnabled and returns true when its reported type
     * is "DataBaseHA"; the two checks therefore never both return true.
     */
    public static boolean isDataBaseHAEnabled() throws Exception {
        try {
            String type = "DataBaseHA";
            String value = getType("HA");
            return value != null ? value.equals(type) : Boolean.FALSE;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while checking whether DB HA is enabled.", e);
            throw e;
        }
    }

    /**
     * Finds the ModuleStartStopProcessor whose PROCESSOR_NAME equals entry, instantiates its
     * CLASSNAME and returns that HA object's getType(); null means no file or no matching entry.
     */
    private static String getType(String entry) throws Exception {

    	Path module_startstop_processors_xmlPath;
        // The copy under conf/HA takes priority; the Persistence copy is used only when the HA
        // copy is absent.
        if(Files.exists(Paths.get(AppResources.SERVER_HOME, "conf", "HA","module-startstop-processors.xml"))) {
        	module_startstop_processors_xmlPath = Paths.get(AppResources.SERVER_HOME, "conf", "HA","module-startstop-processors.xml");
        }
        else {
        	module_startstop_processors_xmlPath = Paths.get(AppResources.SERVER_HOME, "conf", "Persistence","module-startstop-processors.xml");
        }

        // Only reached with the Persistence path, since the HA path was already known to exist.
        if(!module_startstop_processors_xmlPath.toFile().exists()){
            return null;
        }

        DocumentBuilder docBuilder = SecurityUtil.createDocumentBuilder(true, false, null);
        Document doc = docBuilder.parse(module_startstop_processors_xmlPath.toFile());
        Element root = doc.getDocumentElement();
        NodeList connList = root.getElementsByTagName("ModuleStartStopProcessor");
        int length = connList.getLength();
        if (length > 0) {
            for (int i = 0; i < length; i++) {
                Element connectorEl = (Element) connList.item(i);
                // Only the first matching element is used; a later element with the same name is
                // ignored.
                if (connectorEl.getAttribute("PROCESSOR_NAME").equals(entry)) {
                    String className = connectorEl.getAttribute("CLASSNAME");
                    // The class needs a public no-argument constructor and must implement HA,
                    // otherwise reflection or the cast throws and the exception propagates to the
                    // caller.
                    HA instance = (HA) Class.forName(className).newInstance();
                    return instance.getType();
                }
            }
        }
        return null;
    }

    /**
     * Reads inf.xml one level above the backup directory and adds every file name from every
     * FileGroup of the update context named by the "context" property.
     */
    public static void loadPPMFileList(Properties properties) {

        // Both server.dir and backUpDir system properties must be set; the result is
        // server.dir/backUpDir/../inf.xml.
        Path infXmlPath = Paths.get(System.getProperty("server.dir"), System.getProperty("backUpDir"), "..", "inf.xml");
        LOGGER.log(Level.INFO, "Going to read file ::: {0}", infXmlPath.toAbsolutePath());
        XmlParser xmlParser = new XmlParser(infXmlPath.toString());
        Object context = properties.getProperty("context");

        UpdateData ud = (UpdateData) xmlParser.getXmlData().getContextTable().get(context);
        Vector v = ud.getContextVector();
        for (int i = 0; i < v.size(); i++) {
            FileGroup fg = (FileGroup) v.get(i);
            Vector v1 = fg.getFileNameVector();
            for (int j = 0; j < v1.size(); j++) {
                // Names are stored with toString() exactly as inf.xml gives them, which is the
                // form isExistInPPM must be asked with.
                filesInPPM.add(v1.get(j).toString());
            }
        }
    }

    /**
     * Exact, case-sensitive string match; returns false for everything until loadPPMFileList has
     * run.
     */
    public static boolean isExistInPPM(String fileName) {

        return filesInPPM.contains(fileName);
    }

    /**
     * Defaults to mirroring a directory, with no user name and no PEM credentials.
     */
    public static void pushChanges(String peerIP, String remoteInstallationDir, String dirName,
                                   List<String> toExclude, List<String> toExcludeFiles) throws Exception {
        pushChanges(peerIP, remoteInstallationDir, dirName, toExclude, toExcludeFiles, false, null);
    }

    /**
     * Defaults useCredentials to false, so on Linux ssh uses its ordinary key lookup.
     */
    public static void pushChanges(String peerIP, String remoteInstallationDir, String dirName,
                                   List<String> toExclude, List<String> toExcludeFiles,
                                   boolean isFile, String userName) throws Exception {
        pushChanges(peerIP, remoteInstallationDir, dirName, toExclude, toExcludeFiles, isFile, userName, false);
    }

    /**
     * Method to push files/directory(s) to be migrated to peer server installation path.
     *
     * @param peerIP                      - IP/Hostname of the peer server to migrate
     * @param remoteInstallationDir       - share name of the remote Installation directory of the share
     *                                      in WINDOWS system/parent destination in LINUX system
     * @param dirName                     - name of the file(s) to be migrated
     * @param toExclude                   - list of directory name(s) to not migrate
     * @param toExcludeFiles              - list of file name(s) to not migrate
     * @param isFile                      - set TRUE while migrating file(s) and FALSE for a directory
     * @param userName                    - user name used to connect to the peer server in the case of LINUX environment.
     * @param useCredentials              to copy files using credentials or not.
     * @throws Exception
     */
    public static void pushChanges(String peerIP, String remoteInstallationDir, String dirName,
                                   List<String> toExclude, List<String> toExcludeFiles,
                                   boolean isFile, String userName, boolean useCredentials) throws Exception {

        int exitValue = 0;
        boolean isWindows = UpdateManagerUtil.isWindows();
        File syncFile = null;
        List<String> commandList = new ArrayList<>();
        //Windows
        if (isWindows) {
            String fileName = null;
            // A file path is split at its last separator so robocopy gets a directory plus a file
            // filter, e.g. "conf\\a.xml" gives dirName "conf" and fileName "a.xml"; a bare name
            // gives dirName "".
            if (isFile) {
                if (dirName.contains(File.separator)) {
                    String path = dirName;
                    int index = path.lastIndexOf(File.separator);
                    dirName = path.substring(0, index);
                    fileName = path.substring(index + 1);
                } else {
                    fileName = dirName;
                    dirName = "";
                }
            }

            commandList.add(ROBOCOPY_PATH);
            // The process runs in the server's bin directory, so "..\\" points at the server
            // directory itself.
            commandList.add("..\\" + dirName);
            // Destination is a UNC path such as \\\\peer\\share\\conf, so remoteInstallationDir
            // must be a share name, possibly with a subpath.
            commandList.add("\\\\" + peerIP + "\\" + remoteInstallationDir + "\\" + dirName);
            if (fileName != null) {
                commandList.add(fileName);
            }
            // /MIR is used only for directories; it also deletes destination files missing from
            // the source.
            if (!isFile) {
                commandList.add("/MIR");
            }
            commandList.add("/tee");

            if (toExclude != null && toExclude.size() > 0) {
                commandList.add("/XD");
                commandList.addAll(toExclude);
            }
            if (toExcludeFiles != null && toExcludeFiles.size() > 0) {
                commandList.add("/XF");
                commandList.addAll(toExcludeFiles);
            }

            // 32 copy threads, no retries and no wait between retries, so a locked file fails at
            // once instead of stalling the push.
            commandList.add("/MT:32");
            commandList.add("/R:0");
            commandList.add("/W:0");
        }
        //Linux
        else {
            List<String> linuxCommandList = new ArrayList<>();
            // For directories a trailing slash makes rsync copy the contents into the same-named
            // remote directory: "conf" becomes "../conf/" to "host:dir/conf/"; an empty dirName
            // mirrors the whole server directory.
            String dirToMirror = isFile ? dirName : StringUtils.isEmpty(dirName) ? "" : dirName + "/";
            linuxCommandList.add("rsync");
            // Archive mode plus hard links, ACLs and extended attributes, staying on one file
            // system; with --numeric-ids ownership keeps raw uid/gid numbers rather than names.
            linuxCommandList.add("-aHAXxv");
            linuxCommandList.add("--numeric-ids");
            linuxCommandList.add("--progress");
            linuxCommandList.add("--delete");
            // The generated script lives in the mirrored directory and is excluded so it is
            // neither copied nor deleted by --delete.
            linuxCommandList.add("--exclude=sync.sh");

            if (CollectionUtils.isNotEmpty(toExclude)) {
                toExclude.forEach((String dir) -> {
                    linuxCommandList.add("--exclude=" + dir);
                });
            }
            if (CollectionUtils.isNotEmpty(toExcludeFiles)) {
                toExcludeFiles.forEach((String file) -> {
                    linuxCommandList.add("--exclude=" + file);
                });
            }

            // The ssh command is one argument, so it is quoted as a single word when written to
            // sync.sh.
            linuxCommandList.add("-e");
            if(useCredentials) {
                if(!PEM_FILE_PATH.toFile().exists()) {
                    throw new Exception("PEM file to authenticate with peer server does not exist");
                }
                // useCredentials needs the PEM file present before anything is written or run;
                // otherwise the push fails early.
                linuxCommandList.add("ssh -i \"" + PEM_FILE_PATH.toAbsolutePath() + "\" -T -c aes128-ctr -o Compression=no -x");
            }
            else {
                linuxCommandList.add("ssh -T -c aes128-ctr -o Compression=no -x");
            }
            linuxCommandList.add("../" + dirToMirror);
            linuxCommandList.add((userName != null ? userName + "@" : "") + peerIP + ":" + remoteInstallationDir + "/" + dirToMirror);

            LOGGER.log(Level.INFO, "Writing comman to sync.sh file ::: {0}", linuxCommandList);

            // The script is rewritten on every Linux push and deleted only after a zero exit, so a
            // failed run leaves it in place.
            syncFile = Paths.get(UpdateManagerUtil.getServerDir(), "sync.sh").toFile();
            try (RandomAccessFile f = new RandomAccessFile(syncFile.getAbsolutePath(), "rw")) {
                // drop content left over from an earlier, failed run
                f.setLength(0);
                for (String cmd : linuxCommandList) {
                    // Each argument is single-quoted so spaces or shell characters in paths or
                    // exclusions reach rsync unchanged.
                    f.write(quoteForShell(cmd).getBytes());
                    f.write(" ".getBytes());
                }
            }
            commandList.add("sh");
            commandList.add(syncFile.getAbsolutePath());
            LOGGER.log(Level.INFO, "Command to be executed ::: {0}", commandList);
        }
        LOGGER.info("command to be executed to sync files" + commandList);
        exitValue = executeCommand(commandList);
        if (isWindows) {
            // Exit codes 0 to 7 count as success; 8 to 16 are reported as copy failures and 17 or
            // above as failure to run.
            if (exitValue > 7 && exitValue < 17) {
                throw new Exception("Error in mirroring Files. ErrorCode :[ " + exitValue + " ]");
            } else if (exitValue >= 17) {
                throw new Exception("Error in executing script. ErrorCode :[ " + exitValue + " ]");
            }
        } else {
            if (exitValue != 0) {
                throw new Exception("Error in mirroring Files. ErrorCode :[ " + exitValue + " ]");
            }
            // Not reached on a non-zero exit, because the exception above leaves sync.sh on disk.
            FileUtils.deleteFile(syncFile);
        }
        LOGGER.info("Mirroring completed. ExitValue :[ " + exitValue + " ]");
    }

    /**
     * used to push changes to an peer server installation directory using the FileSync utility
     *
     * @param fileSyncConfig        - set of configurations to work with filesync
     * @param remoteInstallationDir - installation destination in the peer server
     *                              in Windows environment, share name has to specified in this parameter.
     * @param syncEntities          - files/directories to be synced from source and/or in destination path
     * @throws Exception
     */
    protected static Result pushChanges(FileSyncConfig fileSyncConfig, String remoteInstallationDir, SyncEntities syncEntities) throws Exception {
        // On Windows the share name before the first separator is dropped, e.g. "share\\ha\\app"
        // gives "ha\\app" and "share" alone gives ""; getShareName returns the dropped part.
        String destination = remoteInstallationDir;
        if (UpdateManagerUtil.isWindows()) {
            if (remoteInstallationDir.contains(File.separator)) {
                int index = remoteInstallationDir.indexOf(File.separator);

                destination = remoteInstallationDir.substring(index + 1);
            } else {
                destination = "";
            }
        }
        // Canonical form resolves ".." and links so FileSync gets one absolute source root.
        String source = Paths.get(AppResources.SERVER_HOME).toFile().getCanonicalPath();

        SynchronizationBuilder synchronizationBuilder = SynchronizationBuilder.builder()
                .fileSyncConfig(fileSyncConfig)
                .sourcePath(source)
                .destinationPath(destination)
                .addEntities(syncEntities)
                .syncAction(SyncAction.PUSH)
                .build();

        FileSynchronizer defaultFileSynchronizer = new DefaultFileSynchronizer();

        LOGGER.log(Level.INFO, "Mirroring files to a remote node. Source :: {0} \t Destination :: {1}", new Object[]{source, destination});

        // Failures are not thrown here; they come back per directory in the Result for
        // migrateToPeerServer to inspect.
        return defaultFileSynchronizer.sync(synchronizationBuilder);
    }

    /**
     * Moves comma-separated entries containing "*" into filesWithPattern and returns the rest
     * rejoined, e.g. "a.txt,*.log,b" adds "*.log" and returns "a.txt,b"; entries are not trimmed.
     */
    static String categorizeFiles(String toExcludeFiles, List<String> filesWithPattern) {

        String[] excludedFiles = toExcludeFiles.split(",");
        for (String file : excludedFiles) {
            if (file.contains("*")) {
                filesWithPattern.add(file);
                // The loop keeps walking the original array while the reassigned copy loses each
                // first matching element.
                excludedFiles = ArrayUtils.removeElement(excludedFiles, file);
            }
        }
        return String.join(",", excludedFiles);
    }

    /**
     * Splits a comma list, skips blank entries and converts the other platform's separator to the
     * native one, e.g. on Windows getList("x", "a/b,,c", "") gives ["xa\\b", "xc"]; only the
     * joined string is trimmed.
     */
    public static List<String> getList(String prefix, String prop, String suffix) {

        if (prop == null) {
            throw new IllegalArgumentException("Property to be splitted cannot be null");
        }
        List<String> list = new ArrayList<String>();
        String[] parts = prop.split(",");
        String separator = UpdateManagerUtil.isWindows() ? "/" : "\\";
        for (String entry : parts) {
            if (entry.trim().length() > 0) {
                entry = entry.replace(separator, File.separator);
                list.add((prefix + entry + suffix).trim());
            }
        }
        return list;
    }

    /**
     * Treats a zero exit from Get-SmbShare as the SMB share cmdlets being available; non-Windows
     * systems always get false.
     */
    public static boolean isWinShareEncryptionSupported() throws Exception {

        if (!UpdateManagerUtil.isWindows()) {
            return false;
        }
        List<String> isEncryptionSupported = new ArrayList<>();
        isEncryptionSupported.add(POWERSHELL_PATH);
        isEncryptionSupported.add("-Command");
        isEncryptionSupported.add("\"Get-SmbShare\"");
        if (executePowerShellCommand(isEncryptionSupported) != 0) {
            return false;
        }
        return true;
    }

    /**
     * Returns true only when this call turned on encryption; false means not Windows or already
     * encrypted, and a missing share or failed Set-SmbShare throws.
     */
    public static boolean encryptWindowsShare(String shareName) throws Exception {

        if (!UpdateManagerUtil.isWindows()) {
            return false;
        }
        List<String> isShareExists = new ArrayList<>();
        isShareExists.add(POWERSHELL_PATH);
        isShareExists.add("-Command");
        // The share name is single-quoted inside a double-quoted -Command string, which is why
        // quoteForPowerShell rejects double quotes.
        isShareExists.add("\"Get-SmbShare -Name " + quoteForPowerShell(shareName) + "\"");
        if (executePowerShellCommand(isShareExists) != 0) {
            throw new Exception("windows share with name :: " + shareName + " does not exist");
        }

        List<String> isShareEncrypted = new ArrayList<>();
        isShareEncrypted.add(POWERSHELL_PATH);
        isShareEncrypted.add("-Command");
        isShareEncrypted.add("\"Get-SmbShare -Name " + quoteForPowerShell(shareName) + " -EncryptData $true\"");

        // A zero exit here is taken to mean the share already encrypts data, so nothing is
        // changed.
        if (executePowerShellCommand(isShareEncrypted) == 0) {
            return false;
        }

        List<String> encryptShare = new ArrayList<>();
        encryptShare.add(POWERSHELL_PATH);
        encryptShare.add("-Command");
        encryptShare.add("\"Set-SmbShare -Name " + quoteForPowerShell(shareName) + " -EncryptData $true\"");
        // Suppresses PowerShell's confirmation prompt, which would otherwise wait for input.
        encryptShare.add("-Confirm:$false");

        if (executePowerShellCommand(encryptShare) == 0) {
            LOGGER.log(Level.INFO, "Windows share is encrypted in this system");
            return true;
        } else {
            throw new Exception("Exception occurred while setting encryption for windows share");
        }
    }

    /**
     * Wraps in single quotes and turns each embedded quote into '\'' (close, escaped quote,
     * reopen), e.g. a'b becomes 'a'\''b'.
     */
    private static String quoteForShell(String arg) {
        return "'" + arg.replace("'", "'\\''") + "'";
    }

    private static String quoteForPowerShell(String value) {
        if (value.indexOf('"') >= 0) {
            throw new IllegalArgumentException("Invalid windows share name :: " + value);
        }
        // PowerShell treats the typographic single quotes as quote characters too, so each one is
        // doubled: O'Neil becomes 'O''Neil'.
        return "'" + value.replaceAll("['\u2018\u2019\u201A\u201B]", "$0$0") + "'";
    }

    /**
     * Runs the command in the server's bin directory, or the default directory when no server dir
     * is known, and returns its exit code.
     */
    private static int executeCommand(List<String> commandList) throws InterruptedException, IOException {

        Process p = null;
        try {
            File dirPath = (UpdateManagerUtil.getServerDir() != null)
                ? Paths.get(UpdateManagerUtil.getServerDir(), "bin").toFile()
                : null;
            p = UpdateManagerUtil.executeCommand(commandList, null, dirPath);
            // Output is logged before waiting so the call returns only after the process has
            // ended.
            UpdateManagerUtil.dump(p, LOGGER);
            p.waitFor();
            return p.exitValue();
        } finally {
            if (p != null) {
                // Runs on success and on exceptions, so an interrupted wait still kills the child
                // process.
                p.destroy();
            }
        }
    }

    private static int executePowerShellCommand(List<String> commandList) throws InterruptedException, IOException {

        Process p = null;
        try {
            File dirPath = (UpdateManagerUtil.getServerDir() != null)
                    ? Paths.get(UpdateManagerUtil.getServerDir(), "bin").toFile()
                    : null;
            p = UpdateManagerUtil.executeCommand(commandList, null, dirPath);
            // Closing standard input lets PowerShell finish after the command instead of waiting
            // for more input.
            p.getOutputStream().close();
            UpdateManagerUtil.dump(p, LOGGER);
            p.waitFor();
            return p.exitValue();
        } finally {
            if (p != null) {
                p.destroy();
            }
        }
    }

    /**
     * Doubles each double quote, e.g. ab"c becomes ab""c; a null credential throws
     * NullPointerException.
     */
    public static String sanitizeCredential(String credential) {

        if (credential.contains("\"")) {
            credential = credential.replace("\"", "\"\"");
        }
        return credential;
    }

    public static boolean validateCredential(@NonNull String credential) {

        if (credential.contains("\"")) {
            return false;
        }
        return true;
    }

    /**
     * Inverse of the prefix stripping in the FileSync pushChanges: "share\\ha\\app" gives "share";
     * any non-Windows call throws.
     */
    protected static String getShareName(String remoteInstallationDir){
        if(UpdateManagerUtil.isWindows()){
            if (remoteInstallationDir.contains(File.separator)) {
                int index = remoteInstallationDir.indexOf(File.separator);
                return remoteInstallationDir.substring(0, index);
            }
            else {
                return remoteInstallationDir;
            }
        }
        else {
            throw new RuntimeException("Sharename is not used in Linux environment");
        }
    }
    /**
     * Pushes with FileSync and judges only the result for serverHomeDir; failed files go to the
     * class named by sync.failure.handler, which may accept, abort or ask for a retry.
     */
    protected static void migrateToPeerServer(FileSyncConfig fileSyncConfig,
                                              String remoteInstallationDir,
                                              SyncEntities syncEntities,
                                              SyncDirectory serverHomeDir,
                                              Properties props,
                                              MigrationType migrationType) throws Exception {

		Result result  = HAMigrationUtil.pushChanges(fileSyncConfig,remoteInstallationDir,syncEntities);
		// A failed push to another directory is not checked here; only serverHomeDir decides
		// success.
		SyncFailResult syncFailResult = (SyncFailResult) result.getDirResultMap().get(serverHomeDir);
        if (checkSyncFailResult(syncFailResult)) {
			return;
		}

        LOGGER.log(Level.INFO, "Files failed to push to the peer node. Verifying if the sync failure handler class is specified.");
        // Without a handler any failed file aborts with a RuntimeException.
        String syncFailureHandlerClassName = props.getProperty("sync.failure.handler");

        if(syncFailureHandlerClassName == null) {
            LOGGER.log(Level.SEVERE, "Files failed to push ::: {0}", syncFailResult.getFilesNotCopied());
			throw new RuntimeException("Files failed to push to the peer node and No sync handler class is specified. ErrorCode :[ "+syncFailResult.getExitValue()+" ]");
		}

        SyncFailureHandler syncFailureHandler;
        try {
            // Loaded with the thread's context class loader; it needs a public no-argument
            // constructor, and any load or instantiation error is wrapped in a RuntimeException.
            syncFailureHandler  = (SyncFailureHandler)Thread.currentThread()
                    .getContextClassLoader()
                    .loadClass(syncFailureHandlerClassName)
                    .newInstance();
        } catch (Exception exception) {
            throw new RuntimeException( "Exception occurred while initializing sync failure handler.", exception);
        }
        SyncResultAction resultAction = syncFailureHandler.apply(migrationType, syncFailResult);
        // Any action other than these two is handled as a retry request.
        if(resultAction.equals(SyncResultAction.CONTINUE_WITHOUT_RETRY)) {
            LOGGER.log(Level.INFO,"Sync failure handler returned continue_without_retry for failed files. Hence, proceeding with migration.");
            return;
        }  else if (resultAction.equals(SyncResultAction.DISCONTINUE)) {
            LOGGER.log(Level.SEVERE, "Sync failure handler returned discontinue migration for failed files. Hence, reverting.");
            LOGGER.log(Level.SEVERE, "Files failed to push ::: {0}", syncFailResult.getFilesNotCopied());
			throw new Exception("Error in mirroring files. ErrorCode :[ " + syncFailResult.getExitValue() + " ]");
		}

		// Defaults to one retry; zero or a negative value skips the loop and throws at once with
		// the first failure.
		int max_retry = Integer.parseInt(props.getProperty("sync.retry.count","1"));
        int count = 0;
        // Each round repushes the full entity set, e.g. a count of 2 with a handler that always
        // asks to retry gives three pushes and then the final exception.
        while (count < max_retry) {
            count++;
            LOGGER.log(Level.SEVERE, "Sync failure handler returned continue_with_retry for failed files. Hence, proceeding with retry.");
            LOGGER.log(Level.INFO, "Migration retry count ::: {0}", count);

            result  = HAMigrationUtil.pushChanges(fileSyncConfig,remoteInstallationDir,syncEntities);
            syncFailResult = (SyncFailResult) result.getDirResultMap().get(serverHomeDir);
            if (checkSyncFailResult(syncFailResult)) {
                return;
            }

            LOGGER.log(Level.INFO, "Files failed to push to the peer node during retry.");
            resultAction = syncFailureHandler.apply(migrationType, syncFailResult);
            if (resultAction.equals(SyncResultAction.CONTINUE_WITHOUT_RETRY)) {
                LOGGER.log(Level.INFO, "Sync failure handler has returned continue for failed files during retry. Hence, proceeding with migration.");
                return;
            } else if (resultAction.equals(SyncResultAction.DISCONTINUE)) {
                LOGGER.log(Level.SEVERE, "Sync failure handler has returned discontinue during retry. Hence, reverting.");
                LOGGER.log(Level.SEVERE, "Files failed to push during retry ::: {0}", syncFailResult.getFilesNotCopied());
                throw new Exception("Error in mirroring files. ErrorCode :[ " + syncFailResult.getExitValue() + " ]");
            }
        }
        // Reached only when every retry still failed and the handler kept asking to retry.
        LOGGER.log(Level.SEVERE, "Maximum retry count has been reached. Hence, stopping migration.");
        LOGGER.log(Level.SEVERE, "Files failed to push during retry ::: {0}", syncFailResult.getFilesNotCopied());
		throw new Exception("Error in mirroring files. ErrorCode :[ "+syncFailResult.getExitValue()+" ]");
	}

    /**
     * True means the push counts as successful, false means files were reported as not copied; a
     * bad exit with an empty file list throws instead.
     */
    private static boolean checkSyncFailResult(SyncFailResult syncFailResult) throws Exception {

        if(syncFailResult == null) {
            //no failure recorded for the server home directory
            return true;
        }
        else if(syncFailResult.getFilesNotCopied().isEmpty()) {
            int exitValue = syncFailResult.getExitValue();
            if(UpdateManagerUtil.isWindows()) {
                // Same thresholds as the robocopy path: exit values up to 7 pass on Windows, and
                // only 0 passes elsewhere.
                if(exitValue > 7) {
                    throw new Exception("Files failed to push to peer server with exit value of "+exitValue+", and is not present in result map." +
                            " This may be due to a parsing error in FileSync.");
                }
            }
            else {
                if(exitValue !=0) {
                    throw new Exception("Files failed to push to peer server with exit value of "+exitValue+", and is not present in result map." +
                            " This may be due to a parsing error in FileSync.");
                }
            }
            return true;
        }
		// Non-empty filesNotCopied, whatever the exit value, is left for the failure handler in
		// migrateToPeerServer.
		return false;
	}
}

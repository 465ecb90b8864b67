package com.zoho.mickey.ha;

import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.persistence.UpdateManagerUtil;
import com.adventnet.persistence.internal.AppResources;
import com.adventnet.tools.update.FileGroup;
import com.adventnet.tools.update.UpdateData;
import com.adventnet.tools.update.XmlParser;
import com.zoho.framework.utils.FileUtils;
import com.zoho.toolkit.filesync.DefaultFileSynchronizer;
import com.zoho.toolkit.filesync.Result;
import com.zoho.toolkit.filesync.SyncAction;
import com.zoho.toolkit.filesync.SyncFailResult;
import com.zoho.toolkit.filesync.configurations.FileSyncConfig;
import com.zoho.toolkit.filesync.configurations.SyncEntities;
import com.zoho.toolkit.filesync.configurations.SynchronizationBuilder;
import com.zoho.toolkit.filesync.internal.FileSynchronizer;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class HAMigrationUtil {

    private static final Logger LOGGER = Logger.getLogger(HAMigrationUtil.class.getName());
    private static List<String> filesInPPM = new ArrayList<String>();
    public static final Path PEM_FILE_PATH = Paths.get(System.getProperty("server.home",".")
            ,"conf", "ha", "auth.pem");
    
    /**
     * Returns true if the HA entry is found in module startstop processors entry and its type is HA, false otherwise.
     * 
     * @return boolean
     * @throws Exception 
     */
    public static boolean isHAEnabled() throws Exception {
        try {
            String type = "HA";
            String value = getType(type);
            return value != null ? value.equals(type) : Boolean.FALSE;
        } catch (Exception e) {
        	e.printStackTrace();
        	throw e;
        }
    }

    /**
     * Returns true if the HA entry is found in module startstop processors entry and its type is DataBaseHA, false otherwise.
     * 
     * @return boolean
     * @throws Exception 
     */
    public static boolean isDataBaseHAEnabled() throws Exception {
        try {
            String type = "DataBaseHA";
            String value = getType("HA");
            return value != null ? value.equals(type) : Boolean.FALSE;
        } catch (Exception e) {
        	e.printStackTrace();
        	throw e;
        }
    }
    
    /**
     * Gives type as String.
     * 
     * @return String
     * @throws Exception 
     */
    private static String getType(String entry) throws Exception {
        File file = Paths.get(System.getProperty("server.home",".")
        		, "conf", "Persistence", "module-startstop-processors.xml").toFile();
        if(!file.exists()) {
            return null;
        }
        DocumentBuilder docBuilder = SecurityUtil.createDocumentBuilder(true, false, null);
        Document doc = docBuilder.parse(file);
        Element root = doc.getDocumentElement();
        NodeList connList = root.getElementsByTagName("ModuleStartStopProcessor");
        int length = connList.getLength();
        if (length > 0) {
            for (int i = 0; i < length; i++) {
                Element connectorEl = (Element) connList.item(i);
                if (connectorEl.getAttribute("PROCESSOR_NAME").equals(entry)) {
                    String className = connectorEl.getAttribute("CLASSNAME");
                    HA instance = (HA) Class.forName(className).newInstance();
                    return instance.getType();
                }
            }
        }
        return null;
    }
    
    public static void loadPPMFileList(Properties properties) {
    	Path infXmlPath = Paths.get(System.getProperty("server.dir"), System.getProperty("backUpDir"), "..", "inf.xml");
    	LOGGER.log(Level.INFO, "Going to read file ::: {0}", infXmlPath.toAbsolutePath());
        XmlParser xmlParser = new XmlParser(infXmlPath.toString());
        Object context = properties.getProperty("context");
        UpdateData updateData = (UpdateData)xmlParser.getXmlData().getContextTable().get(context);
        Vector contextVector = updateData.getContextVector();
        for (int i=0; i<contextVector.size(); i++) {
            FileGroup fileGroup = (FileGroup)contextVector.get(i);
            Vector fileNameVector = fileGroup.getFileNameVector();
            for (int j=0; j<fileNameVector.size(); j++) {
            	filesInPPM.add(fileNameVector.get(j).toString());
            }
        }
    }
    
    public static boolean isExistInPPM(String fileName) {
    	return (filesInPPM.contains(fileName));
    }

    /**
     * Executes robocopy/rsync command in local node
     *
     * @param peerIP to push file,
     * @param remoteInstallationDir installation directory of server in remote node,
     * @param dirName directory to be mirrored,
     * @param toExclude directories should be excluded in mirroring
     * @param toExcludeFiles files should be excluded in mirroring
     * @throws Exception
     * @throws InterruptedException
     */
    public static void pushChanges(String peerIP, String remoteInstallationDir, String dirName, List<String> toExclude, List<String> toExcludeFiles) throws Exception {
    	pushChanges(peerIP, remoteInstallationDir, dirName, toExclude, toExcludeFiles, false, null);
    }
    
    /**
     * Executes robocopy/rsync command in local node
     *
     * @param peerIP to push file,
     * @param remoteInstallationDir installation directory of server in remote node,
     * @param dirName directory to be mirrored,
     * @param toExclude directories should be excluded in mirroring
     * @param toExcludeFiles files should be excluded in mirroring
     * @throws Exception
     * @throws InterruptedException
     */
    public static void pushChanges(String peerIP, String remoteInstallationDir, String dirName, List<String> toExclude, List<String> toExcludeFiles, boolean isFile, String userName) throws Exception {
    	pushChanges(peerIP, remoteInstallationDir, dirName, toExclude, toExcludeFiles, isFile, userName, false);
    }
    
    /**
     * Executes robocopy/rsync command in local node
     *
     * @param peerIP to push file,
     * @param remoteInstallationDir installation directory of server in remote node,
     * @param dirName directory to be mirrored,
     * @param toExclude directories should be excluded in mirroring
     * @param toExcludeFiles files should be excluded in mirroring
     * @param isFile for rsync calls, specify if the param dirName passed is a file or a dir. If a dir, then trailing '/' is added.
     *               For robocopy, if param dirName is a file, then specify true, else robocopy command will consume dirName
     *               itself as a directory and not accept /MIR flag
     * @param userName user name used to provide ssh access to remote server
     * @param useCredentials boolean to determine if we need to use PEM file to authenticate with remote peer
     * @throws Exception
     * @throws InterruptedException
     */
    
    public static void pushChanges(String peerIP, String remoteInstallationDir, String dirName, List<String> toExclude,
            List<String> toExcludeFiles, boolean isFile, String userName, boolean useCredentials) throws Exception {
        int exitValue = 0;
        boolean isWindows = UpdateManagerUtil.isWindows();
        File syncFile = null;
        List<String> commandList = new ArrayList<>();
        if (isWindows) {
            /*
             * If robocopy command consumes source and destination as a file instead of consuming it as directory, then the shell command
             * returns an error. So extract the source path & file name. And use them separately as argument to the command
             */
            String fileName = null;
            if(isFile) {
                if(dirName.contains(File.separator)) {
                    String path = dirName;
                    int index = path.lastIndexOf(File.separator);
                    dirName = path.substring(0, index);
                    fileName = path.substring(index + 1);
                }
                else {
                    fileName = dirName;
                    dirName = "";
                }
            }
            
            commandList.add("robocopy");
            commandList.add("..\\" + dirName);
            commandList.add("\\\\" + peerIP + "\\" + remoteInstallationDir + "\\" + dirName);
            
            if(fileName != null) {
                commandList.add(fileName);
            }
            
            if(!isFile) {
                commandList.add("/MIR");
            }
            
            commandList.add("/tee");
            if ((toExclude != null) && (toExclude.size() > 0)) {
                commandList.add("/XD");
                commandList.addAll(toExclude);
            }
            if ((toExcludeFiles != null) && (toExcludeFiles.size() > 0)) {
                commandList.add("/XF");
                commandList.addAll(toExcludeFiles);
            }
            commandList.add("/MT:32");
            commandList.add("/R:0");
            commandList.add("/W:0");
        }
        else {
        	//try rsync
        	List<String> linuxCommandList = new ArrayList<>();
        	String dirToMirror = isFile?dirName:StringUtils.isEmpty(dirName)?"" : dirName+"/";
        	linuxCommandList.add("rsync");
        	linuxCommandList.add("-aHAXxv");
        	linuxCommandList.add("--numeric-ids");
        	linuxCommandList.add("--progress");
        	linuxCommandList.add("--delete");
        	linuxCommandList.add("--exclude=" + "sync.sh");
        	if(CollectionUtils.isNotEmpty(toExclude)) {
        		toExclude.forEach(dir -> {
        			linuxCommandList.add("--exclude=" + dir);
        		});
        	}
        	if(CollectionUtils.isNotEmpty(toExcludeFiles)) {
        		toExcludeFiles.forEach(file -> {
        			linuxCommandList.add("--exclude=" + file);
        		});
        	}
        	linuxCommandList.add("-e");
        	
        	if(useCredentials) {
        		// check if PEM file exists to authenticate with peer
        		if(!PEM_FILE_PATH.toFile().exists()) {
        			throw new Exception("PEM file to authenticate with peer server does not exist");
        		}
        		linuxCommandList.add("ssh -i \""+ PEM_FILE_PATH.toAbsolutePath() + "\" -T -c aes128-ctr -o Compression=no -x");
        	}
        	else {
        		linuxCommandList.add("ssh -T -c aes128-ctr -o Compression=no -x");
        	}
    
        	linuxCommandList.add("../" + dirToMirror);
        	linuxCommandList.add((userName != null ? userName + "@" : "") + peerIP + ":" + remoteInstallationDir + "/" + dirToMirror);

        	LOGGER.log(Level.INFO, "Writing comman to sync.sh file ::: {0}", linuxCommandList);
        	//write command to sync.sh
            syncFile = Paths.get(UpdateManagerUtil.getServerDir(), "sync.sh").toFile();
            try (RandomAccessFile writer = new RandomAccessFile(syncFile.getAbsolutePath(), "rw")) {
                writer.setLength(0);
                for (String cmd : linuxCommandList) {
                	writer.write(quoteForShell(cmd).getBytes());
                	writer.write(" ".getBytes());
                }
            }
            commandList.add("sh");
            commandList.add(syncFile.getAbsolutePath());
            LOGGER.log(Level.INFO, "Command to be executed ::: {0}", commandList);
        }
        
        LOGGER.info("command to be executed to sync files" + commandList);
        exitValue = executeCommand(commandList);
        
        if (isWindows) {
            if (exitValue > 7 && exitValue < 17) {
            	throw new Exception("Error in mirroring Files. ErrorCode :[ " + exitValue + " ]");
            }
            else if(exitValue >= 17) {
            	throw new Exception("Error in executing script. ErrorCode :[ " + exitValue + " ]");
            }
        }
        else if(exitValue != 0) {
        	throw new Exception("Error in mirroring Files. ErrorCode :[ " + exitValue + " ]");
        }
        else {
        	//rsync command is success, now delete command file
        	FileUtils.deleteFile(syncFile);
        }
        
        LOGGER.info("Mirroring completed. ExitValue :[ " + exitValue + " ]");
    }

    /**
     * to push changes from local node to remote node.
     * if status response is true,
     *  returns successful,
     * else
     *  throws exception
     *
     * @param fileSyncConfig
     * @param remoteInstallationDir
     * @param syncEntities
     * @throws Exception
     */
    protected static void pushChanges(FileSyncConfig fileSyncConfig, String remoteInstallationDir, SyncEntities syncEntities) throws Exception {

        String destination = remoteInstallationDir;
        if (UpdateManagerUtil.isWindows()) {
            int index = remoteInstallationDir.indexOf(File.separator);
            destination = remoteInstallationDir.substring(index + 1);
        }

        String source;
        source = Paths.get(AppResources.SERVER_HOME).toFile().getCanonicalPath();

        SynchronizationBuilder synchronizationBuilder = SynchronizationBuilder.builder().fileSyncConfig(fileSyncConfig)
                .sourcePath(source)
                .destinationPath(destination)
                .addEntities(syncEntities)
                .syncAction(SyncAction.PUSH).build();

        FileSynchronizer defaultFileSynchronizer = new DefaultFileSynchronizer();
        LOGGER.log(Level.INFO, "Mirroring files to a remote node. Source :: {0} \t Destination :: {1}", new Object[]{source, destination});
        Result result = defaultFileSynchronizer.sync(synchronizationBuilder);
        if (result.getDirResultMap().isEmpty() && result.getFileResultMap().isEmpty()) {
            LOGGER.info("Mirroring completed.");
        } else {
            int exitValue = ((SyncFailResult) (result.getDirResultMap().isEmpty() ? result.getFileResultMap() : result.getDirResultMap()).values().iterator().next()).getExitValue();
            throw new Exception("Error in mirroring Files. ErrorCode :[ " + exitValue + " ]");
        }
    }

    /**
     * Move the files having asterisk char(*) from toExcludeFiles to filesWithPattern after splitting with comma char.
     *
     * @param toExcludeFiles comma char split string.
     * @param filesWithPattern list of file excluded where full path needed to be given(e.g. dir/subdir/*.xml).
     * @return returns the comma separated files with exact file names
     *
     */
    static String categorizeFiles(String toExcludeFiles, List<String> filesWithPattern) {
        String[] excludedFiles = toExcludeFiles.split(",");
        for (String file : excludedFiles) {
            if(file.contains("*")) {
                filesWithPattern.add(file);
                excludedFiles = ArrayUtils.removeElement(excludedFiles, file);
            }
        }
        return String.join(",", excludedFiles);
    }

    /**
     * Splits the given String based on comma character and returns a list
     *
     * @param prefix to be added at the beginning of each entries in list (ex. if specified, prefix will be prefixed)
     * @param prop Comma separated values
     * @param suffix to be added at the end of each entries in list (ex. if specified, ".." will be appended)
     * @return list
     */
    public static List<String> getList(String prefix, String prop, String suffix) {
        if (prop == null) {
            throw new IllegalArgumentException("Property to be splitted cannot be null");
        }

        List<String> list = new ArrayList<>();
        String[] parts = prop.split(",");
        String separator = UpdateManagerUtil.isWindows() ? "/" : "\\";
        for (String entry : parts) {
            if(entry.trim().length() > 0) {
                entry = entry.replace(separator, File.separator);
                list.add((prefix + entry + suffix).trim());
            }
        }
        return list;
    }

    /**
     * To check whether encryption is supported in Windows Share.
     * 
     * @return boolean
     * @throws Exception 
     */
    public static boolean isWinShareEncryptionSupported() throws Exception {
        if(!UpdateManagerUtil.isWindows()) {
            return false;
        }
        
        List<String> isEncryptionSupported = new ArrayList<>();
        isEncryptionSupported.add("powershell.exe");
        isEncryptionSupported.add("-Command");
        isEncryptionSupported.add("\"Get-SmbShare\"");

        if(executePowerShellCommand(isEncryptionSupported) != /*EXIT SUCCESS*/ 0) {
            return false;
        }
        return true;
    }
    
    /**
     * To encrypt Windows Share.
     * 
     * @return boolean
     * @throws Exception 
     */
    public static boolean encryptWindowsShare(String shareName) throws Exception {
        if(!UpdateManagerUtil.isWindows()) {
            return false;
        }
        List<String> isShareExists = new ArrayList<>();
        isShareExists.add("powershell.exe");
        isShareExists.add("-Command");
        isShareExists.add("\"Get-SmbShare -Name "+ quoteForPowerShell(shareName) +"\"");

        if (executePowerShellCommand(isShareExists) != /*EXIT SUCCESS*/ 0) {
            throw new Exception("windows share with name :: "+ shareName +" does not exist");
        } 
        List<String> isShareEncrypted = new ArrayList<>();
        isShareEncrypted.add("powershell.exe");
        isShareEncrypted.add("-Command");
        isShareEncrypted.add("\"Get-SmbShare -Name "+ quoteForPowerShell(shareName) +" -EncryptData $true\"");

        if (executePowerShellCommand(isShareEncrypted) == /*EXIT SUCCESS*/ 0) {
            return false;
        } 
        List<String> encryptShare = new ArrayList<>();
        encryptShare.add("powershell.exe");
        encryptShare.add("-Command");
        encryptShare.add("\"Set-SmbShare -Name "+ quoteForPowerShell(shareName) +" -EncryptData $true\"");
        encryptShare.add("-Confirm:$false");

        if (executePowerShellCommand(encryptShare) == /*EXIT SUCCESS*/ 0) {
            LOGGER.log(Level.INFO, "Windows share is encrypted in this system");
            return true;
        }

        throw new Exception("Exception occurred while setting encryption for windows share");
    }

    private static int executeCommand(List<String> commandList) throws InterruptedException, IOException {
        Process p = null;
        try {
            File dirPath = UpdateManagerUtil.getServerDir() != null ? Paths
                    .get(UpdateManagerUtil.getServerDir(), "bin").toFile() : null;
            p = UpdateManagerUtil.executeCommand(commandList, null, dirPath);
            UpdateManagerUtil.dump(p, LOGGER);
            p.waitFor();
            return p.exitValue();
        } finally {
            if (p != null) {
                p.destroy();
            }
        }
    }

    private static String quoteForShell(String value) {
        return "'" + value.replace("'", "'\\''") + "'";
    }

    private static String quoteForPowerShell(String value) {
        return "'" + value.replaceAll("['\u2018\u2019\u201A\u201B]", "$0$0") + "'";
    }

    private static int executePowerShellCommand(List<String> commandList) throws InterruptedException, IOException {
        Process p = null;
        try {
            File dirPath = UpdateManagerUtil.getServerDir() != null ? Paths
                    .get(UpdateManagerUtil.getServerDir(), "bin").toFile() : null;
            p = UpdateManagerUtil.executeCommand(commandList, null, dirPath);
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
     * addtional escaping to be done to support execution of powershell scripts
     * @param credential value passed by the user 
     * @return sanitized credential. escaped quotes with another quote
     */
    public static String sanitizeCredential(String credential) {
        //'"' -> '""'
        if(credential.contains("\"")) {
            credential = credential.replace("\"", "\"\"");
        }
        
        return credential;
    }
    
    public static boolean validateCredential(String credential) {
        // if double quotes exists, it's ambiguous to determine between '"' and '""'
        if(credential.contains("\"")) {
            return false;
        }
        return true;
    }
}

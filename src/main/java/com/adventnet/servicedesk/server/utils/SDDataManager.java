/*
 * Loads the product's build, rebrand and architecture settings once from XML files under a root
 * directory and serves them from one shared instance. The private constructor fills three tables
 * through CommonUtil and then derives the build number, release, product name, display name, demo
 * and rebrand flags, architecture version and language list from them. These values sit in static
 * fields, so each new instance overwrites them for every caller. setStandAlone must run before the
 * first getInstance call, or before the next one, for its new root directory to take effect. The
 * class also holds standalone-license and key-store flags and reads plain properties files.
 */
package com.adventnet.servicedesk.server.utils;

import com.adventnet.nms.util.XMLNode;
import com.calvodex.servicedesk.utils.RebrandUtil;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class SDDataManager {

	private static Logger logger = Logger.getLogger(SDDataManager.class.getName());
	/**
	 * Built lazily by getInstance; setStandAlone clears it so that the next getInstance call
	 * rebuilds everything from the new root.
	 */
	private static SDDataManager dataManager = null;
	private static String buildNumber = null;
	private static String releaseNumber = null;
	private static String productName = null;
	private static String productDisplayName = null;
	private static String architectureVersion = null;
	private static boolean demoBuild;
	private static boolean rebranded;
	private static Hashtable netutilsData;
	private static Hashtable rebrandData;
	private static Hashtable architectureData;

	/**
	 * With user.dir "/opt/app/bin" this gives "/opt/app/bin/../", and confDir below becomes
	 * "/opt/app/bin/..//conf/" because another separator is added.
	 */
	private static  String rootDir = System.getProperty("user.dir") + File.separator + ".." + File.separator;
	private static  String confDir = rootDir + File.separator + "conf" + File.separator; 
	private static  String logDir = rootDir + File.separator +"logs" + File.separator;
	private static boolean keyStoreValidationStatus = true;
	private static boolean isStandaloneLicense = false;
	
	/**
	 * Only a true argument changes anything: the root moves to the server.dir property, conf and
	 * logs follow, and the cached instance is dropped. A false argument only logs.
	 */
	public static void setStandAlone(boolean standAlone){
		
		logger.log(Level.INFO, "Going to set the standAlone param as : {0}", standAlone);
		if(standAlone){
			logger.log(Level.INFO, "Going to reset rootDir using server.dir");
			rootDir = System.getProperty("server.dir") + File.separator;
			confDir = rootDir + File.separator + "conf" + File.separator;
			logDir = rootDir + File.separator +"logs" + File.separator;
			dataManager = null;
		}
	}

	public static void setIsStandaloneLicense(boolean isStandalone) {
		isStandaloneLicense  = isStandalone;
	}
	
	public static boolean getIsStandaloneLicense(){
		return isStandaloneLicense;
	}
	
	/**
	 * The order matters: the rebrand data must be loaded before the product name is read, the
	 * product name picks which architecture file is loaded, and that data must be loaded before
	 * its version is read.
	 */
	private SDDataManager() {
		logger.log(Level.INFO,"rootDir :: {0}",rootDir);
		netutilsData = new Hashtable();
		rebrandData = new Hashtable();
		architectureData = new Hashtable();
		readBuildData(); 
		readRebrandData();
		
		logger.log(Level.INFO,"netutilsData :: {0}",netutilsData);
		logger.log(Level.INFO,"rebrandData :: {0}",rebrandData);
		buildNumber = this.readBuildNumber();
		releaseNumber = this.readReleaseNumber();
		productName = this.readProductName();
		productDisplayName = this.readProductDisplayName();
		demoBuild = this.getDemoBuild();
		rebranded = this.getRebranded();
		this.readArchitectureData();
		architectureVersion = this.getArchitectureVersion();
		this.setSelectedLangauges();
		
	}
	
	/**
	 * Synchronized so that concurrent first callers build only one instance.
	 */
	public static synchronized SDDataManager getInstance() {
		if(dataManager == null) {
			dataManager = new SDDataManager();
		}
		return dataManager;
	}

	private void readBuildData() {
		logger.log(Level.INFO,"Root Directory in readBuildData method of SDDataManagerClass :---> "+rootDir);
		String buildDataFile = rootDir + File.separator + "conf" + File.separator + "buildInfo.xml";
		logger.log(Level.INFO,"Reading Build Info file :---> "+buildDataFile);
		// The root element SERVICEDESK_DATA is flattened into netutilsData, which maps node names
		// such as BUILD and RELEASE to their own tables.
		XMLNode root = CommonUtil.getNode("file:" + buildDataFile,"SERVICEDESK_DATA");
		CommonUtil.getNodeAsHash(root,netutilsData);
	}
	
	private void readRebrandData() {
		String rebrandDataFile = rootDir + File.separator + "conf" + File.separator + "rebrandInfo.xml";
		XMLNode root = CommonUtil.getNode("file:" + rebrandDataFile,"REBRAND_DATA");
		CommonUtil.getNodeAsHash(root,rebrandData);
	}
	
	public String getRootDir() {
		return rootDir;
	}
	
	/**
	 * Returns null when the file had no node of that name, so callers must check before calling
	 * get on the result.
	 */
	public Hashtable getBuildProperties(String nodeName) {
		return (Hashtable)netutilsData.get(nodeName);
	}
	
	public Hashtable getRebrandProperties(String nodeName) {
		return (Hashtable)rebrandData.get(nodeName);
	}
	
	public Hashtable getArchitectureProperties(String nodeName) {
		return (Hashtable)architectureData.get(nodeName);
	}
	
	private String readBuildNumber() {
		String buildNumber = (String)this.getBuildProperties("BUILD").get("number");
		if(buildNumber == null) {
			return "";
		}
		return buildNumber;
	}
	
	private String readReleaseNumber() {
		String releaseNumber = (String)this.getBuildProperties("RELEASE").get("version");
		if(releaseNumber == null) {
			return "";
		}
		return releaseNumber;
	}
	
	/**
	 * A missing name gives "" even when rebranding is active. Otherwise RebrandUtil's productName
	 * takes precedence over the file's value.
	 */
	private String readProductName() {
		String productName = (String)this.getRebrandProperties("PRODUCT").get("name");
		if(productName == null) {
			return "";
		}
		if(RebrandUtil.getInstance().isRebrand()){
			return RebrandUtil.getInstance().getValue("productName");
		}
		return productName;
	}
	
	/**
	 * Null when the rebrand file has no PRODUCTDISPLAYNAME node or that node has no name.
	 */
	private String readProductDisplayName() {
		String displayName = null;
		if(this.getRebrandProperties("PRODUCTDISPLAYNAME") != null ){
			displayName = (String)this.getRebrandProperties("PRODUCTDISPLAYNAME").get("name");
		
		}
		return displayName;
	}
	
	/**
	 * True only for the exact string "true"; "TRUE", a missing node or an empty table all give
	 * false.
	 */
	private boolean getDemoBuild() {
		logger.log(Level.FINE," getDemoBuild called ");
		Hashtable hash = this.getBuildProperties("DEMOBUILD");
		logger.log(Level.FINE," hash "+hash);
		String demo = null;
		if((hash != null) && (hash.size() > 0)) {
			demo = (String)hash.get("demo");
		}
		logger.log(Level.FINE," demo "+demo);
		if((demo != null) && (demo.equals("true"))) {
			logger.log(Level.FINE," demo if "+demo);
			return true;
		}
		logger.log(Level.FINE," demo else "+demo);
		return false;
	}
	
	private boolean getRebranded() {
		logger.log(Level.FINE," getRebranded called ");
		Hashtable hash = this.getRebrandProperties("REBRAND");
		logger.log(Level.FINE," hash "+hash);
		String rebrand = null;
		if((hash != null) && (hash.size() > 0)) {
			rebrand  = (String)hash.get("value");
		}
		logger.log(Level.FINE," rebrand "+rebrand);
		if((rebrand != null) && (rebrand.equals("true"))) {
			logger.log(Level.FINE," rebrand if "+rebrand);
			return true;
		}
		logger.log(Level.FINE," rebrand else "+rebrand);
		return false;
	}
	
	public String getBuildNumber() {
		return buildNumber;
	}
	
	public String getBuildArchitecture() {
		return architectureVersion;
	}
	
	public String getReleaseNumber() {
		return releaseNumber;
	}
	
	public String getProductName() {
		return productName;
	}
	
	public String getProductName(HttpServletRequest request) {		
		return productName;
	}
	
	public boolean isDemoBuild() {
		logger.log(Level.FINE," isDemoBuild "+demoBuild);
		return demoBuild;
	}
	
	public boolean isRebranded() {
		logger.log(Level.FINE," isRebranded "+rebranded);
		return rebranded;
	}
	
	/**
	 * An instance field, unlike the other settings, so each instance keeps its own list. It is
	 * null when no languages are configured.
	 */
	ArrayList languagesList = null;
	
	
	
	public ArrayList getSelectedLanguages(){
		return languagesList;
}

	/**
	 * "en,fr" gives ["en", "fr"]. Entries are not trimmed, so "en, fr" keeps " fr" with its
	 * leading space. A missing node, a missing value or a blank value leave the list null.
	 */
	private void setSelectedLangauges(){

		Hashtable languageEntry = this.getRebrandProperties("LANGUAGE");
		if(languageEntry == null){ languagesList = null; }
		else{
			String language = (String)this.getRebrandProperties("LANGUAGE").get("value");

		if(language == null || "".equals(language.trim())){
			languagesList = null;
		}else{
			// comma-separated list of language codes
			String[] languages = language.split(",");
			languagesList = new ArrayList();
			for (int i=0;i<languages.length; i++){
				String lang = languages[i];
				languagesList.add(lang);
			}
			
		}
	}
	}

	/**
	 * The same file choice as readArchitectureData. If the file is absent, or it has no version,
	 * the result falls back to "32".
	 */
	private String getArchitectureVersion() {
		String productname = this.getProductName();
		String version = null;
		String buildDataFile = null;
		if(productname.contains("AssetExplorer")){
			 buildDataFile = rootDir + File.separator +"conf" + File.separator + "aeArchitecture.xml";	
		}
		else{
			 buildDataFile = rootDir + File.separator +"conf" + File.separator + "sdpArchitecture.xml";
		}
		File architectureFile = new File(buildDataFile);
		if(architectureFile.exists()){
			version = (String)this.getArchitectureProperties("ARCHITECTURE").get("version");
		}
		if(version == null) {
			return "32";
		}
		return version;
	}
	
	/**
	 * Product names containing "AssetExplorer" read aeArchitecture.xml under ASSETEXPLORER_DATA,
	 * and all others read sdpArchitecture.xml under SERVICEDESK_DATA. A missing file leaves
	 * architectureData empty.
	 */
	private void readArchitectureData() {
		String productname = this.getProductName();
		String buildDataFile = null;
		if(productname.contains("AssetExplorer")){
			 buildDataFile = rootDir + File.separator +"conf" + File.separator + "aeArchitecture.xml";	
		}
		else{
			 buildDataFile = rootDir + File.separator +"conf" + File.separator + "sdpArchitecture.xml";
		}
		File architectureFile = new File(buildDataFile);
		if(architectureFile.exists()){
		if(productname.contains("AssetExplorer")){
		
			XMLNode root = CommonUtil.getNode("file:" + buildDataFile,"ASSETEXPLORER_DATA");
		CommonUtil.getNodeAsHash(root,architectureData);
	}else{
		XMLNode root = CommonUtil.getNode("file:" + buildDataFile,"SERVICEDESK_DATA");
		CommonUtil.getNodeAsHash(root,architectureData);
	}
		
	} 
	}

	public String getProductDisplayName() {
		return productDisplayName;
	}
	public String getConfDir() {
		return confDir;
	}
	public String getLogDir(){
		return logDir;
	}
	/**
	 * A missing file or any read error gives an empty, or partly loaded, Properties rather than an
	 * exception; errors are only logged.
	 */
	public static Properties getProperties(String confFileName){
		Properties props = new Properties();
		FileInputStream fis = null;
		try{
			File file = new File(confFileName);
			if(file.exists()){
				fis = new FileInputStream(confFileName);
				props.load(fis);
				fis.close();
			}
		}catch(Exception ex){
			logger.log(Level.WARNING, "getProperties() Exception : ",ex);
		}finally{
			// Closes the stream again when load threw before the close inside the try block was
			// reached.
			try{
				if(fis != null){
					fis.close();
				}
			}catch(Exception exp){
				
				logger.log(Level.WARNING, "getProperties() fis.close() Exception : ",exp);
			}
		}
		return props;
	}
	
	private static boolean showMetaInfo = false;
	/**
	 * When showMetaInfo is false, the result holds only ShowMetaInfo="false"; otherwise the file
	 * under the blog directory is loaded as well.
	 */
	public Properties getBuildMeta(){
		Properties metaProps = new Properties();
		if(showMetaInfo){
			String confFileName = rootDir + File.separator + "blog" + File.separator;
			String productName = this.getProductName();
			// A name matching neither branch leaves confFileName as the blog directory itself,
			// which getProperties is then asked to load.
			if(productName.contains("SupportCenter")){
				confFileName = confFileName + "supportcenterplus.txt";
			}else if(productName.contains("MSP")){
				confFileName = confFileName + "mspdesk.txt";
			}
			metaProps = getProperties(confFileName);
		}
		metaProps.put("ShowMetaInfo", ""+showMetaInfo);
		return metaProps;
	}
	/**
	 * Defaults to true until setKeyStoreValidationStatus is called.
	 */
	public static boolean getKeyStoreValidationStatus() {
		return keyStoreValidationStatus;
	}
	public static void setKeyStoreValidationStatus(boolean keyStoreValidationStatus) {
		SDDataManager.keyStoreValidationStatus = keyStoreValidationStatus;
	}
	
}

/*
 * Repeats the framework's post-migration data-dictionary and DO XML updates once per helpdesk
 * portal, after the base class has done its own pass. For dictionaries, it compares each
 * portal-specific dictionary and the common dictionary in the current conf tree against the copy
 * in the backup tree, and applies the DDL difference using temporary copies that carry the
 * portal's id. For DO XMLs, it first copies each portal's dynamic conf-files.xml into the backup
 * tree. It then regenerates each portal's dynamic configuration files from the backed-up sources,
 * parses configuration XMLs added by the upgrade, and finally applies DO diffs between the backup
 * and current dynamic_config_files folders. Each portal's work runs with its helpdesk id set in
 * MDHThreadLocal. The DO listener class name is assigned only in installPatch.
 */
package com.calvodex.servicedesk.updatemgr.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.DefaultPostProcessor;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.SDPDDChangeListener;
import com.adventnet.persistence.UpdateManagerUtil;
import com.adventnet.persistence.migration.DOXMLChangeListener;
import com.adventnet.persistence.migration.MigrationUtil;
import com.adventnet.persistence.xml.Do2XmlConverter;
import com.adventnet.persistence.xml.Xml2DoConverter;
import com.calvodex.mdh.MDHFactory;
import com.calvodex.mdh.MDHThreadLocal;
import com.zoho.framework.utils.FileUtils;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Hooks portal-aware steps into DefaultPostProcessor by overriding installPatch, updateDDs and
 * updateDOXmls, and calling the base version first in each.
 */
public class ESMPostProcessor extends DefaultPostProcessor {

    private static final Logger OUT = Logger.getLogger(ESMPostProcessor.class.getName());
    /**
     * Singleton helper that supplies the portal map, the working modules, allocated sequences and
     * the configuration-XML DataObject used by every step below.
     */
    private ESMPostProcessorUtil esmPostProcessorUtil = null;
    /**
     * Created once per processor and shared by all regeneration and parsing steps, so any state it
     * keeps persists across portals.
     */
    private MDHFactory mdhFactory = null;

    public ESMPostProcessor() throws Exception {
        OUT.log(Level.SEVERE,"Inside ESMPostProcessor()");
        esmPostProcessorUtil = ESMPostProcessorUtil.getInstance();
        mdhFactory = new MDHFactory();
    }

    /**
     * Class name of the DOXMLChangeListener instantiated reflectively in updateEsmDOXmls; it stays
     * null until installPatch assigns it.
     */
    private String doXMLChangeListenerClassName = null;

    public void installPatch(Properties prop) throws Exception {
        // When the property "doxml.listener" is absent, the listener defaults to the
        // SDPDOXMLChangeListener class name shown here.
        doXMLChangeListenerClassName = prop.getProperty("doxml.listener", "com.adventnet.servicedesk.updatemgr.util.SDPDOXMLChangeListener");
        super.installPatch(prop);
    }

    /**
     * The base dictionary update runs before the per-portal one, so the portal pass sees the
     * tables the base pass already changed.
     */
    public void updateDDs() throws Exception {
        super.updateDDs();
        updateESMDDS();
    }

    /**
     * For each portal, checks two file names, "mdh-<shortName>-data-dictionary.xml" and
     * "mdh-common-data-dictionary.xml", in every working module, and picks one of three cases.
     * Both files exist means a diff, only the new one means an add, and only the old one means a
     * delete; when neither exists nothing happens. Example: portal 5 with short name "hr" and
     * module "M" compares conf/M/mdh-hr-data-dictionary.xml with
     * <backUpDir>/conf/M/mdh-hr-data-dictionary.xml.
     */
    public void updateESMDDS() throws Exception {
            SDPDDChangeListener ddChangeListener = new SDPDDChangeListener();
            String separator = File.separator;
            String serverHome = System.getProperty("server.dir");
            String confFilePath = serverHome + separator + "conf";
            // The backup tree is the directory named by the system property backUpDir, under
            // server.dir, with the same conf/<module> layout as the live tree.
            String ppmConfFilePath = serverHome + separator + System.getProperty("backUpDir") + separator + "conf";
            // The cast requires the helper to return a HashMap, and its iteration order decides
            // the order in which portals are migrated.
            HashMap<Long, String> portalDetails = (HashMap<Long, String>) esmPostProcessorUtil.getAvailablePortalDetails();
            ArrayList<String> modules = esmPostProcessorUtil.getWorkingModules();
            File newDDFile = null;
            File oldDDFile = null;
            Long helpdeskid = null;
            String portalShortName = null;
            // Reused for every portal and cleared first, so each portal checks exactly its own
            // file plus the common file.
            ArrayList<String> fileNames = new ArrayList<String>();
            for (Map.Entry<Long, String> entry : portalDetails.entrySet()) {
                helpdeskid = entry.getKey();
                // Every DDL change applied for this portal runs with this helpdesk id in the
                // thread-local, and the id is removed once the portal's files are done.
                com.calvodex.mdh.MDHThreadLocal.setHelpdeskId(helpdeskid);
                portalShortName = entry.getValue();
                fileNames.clear();
                fileNames.add("mdh-" + portalShortName + "-data-dictionary.xml");
                // The common dictionary is diffed again for every portal, each time carrying that
                // portal's id, so a portal's schema changes come from both its own file and the
                // shared one.
                fileNames.add("mdh-common-data-dictionary.xml");
                for (String fileName : fileNames) {
                    for (String module : modules) {
                        newDDFile = new File(confFilePath + separator + module + separator + fileName);
                        oldDDFile = new File(ppmConfFilePath + separator + module + separator + fileName);
                        // Both files are copied to newdd.xml and olddd.xml in the live module
                        // folder, and only those copies are passed on, so the original
                        // dictionaries are never rewritten. Each iteration rebuilds both File
                        // objects from the paths, so reassigning them to the copies does not leak
                        // into the next module.
                        if (newDDFile.exists() && oldDDFile.exists()) { // Update newDD /OLD DD normal flow
                            FileUtils.copyFile(newDDFile, new File(confFilePath + separator + module + separator + "newdd.xml"));
                            newDDFile = new File(confFilePath + separator + module + separator + "newdd.xml");
                            FileUtils.copyFile(oldDDFile, new File(confFilePath + separator + module + separator + "olddd.xml"));
                            oldDDFile = new File(confFilePath + separator + module + separator + "olddd.xml");
                            // The helpdesk id goes into both copies, so old and new are compared
                            // under the same portal id.
                            esmPostProcessorUtil.updatePortalIdInDDs(newDDFile.getAbsolutePath(), helpdeskid);
                            esmPostProcessorUtil.updatePortalIdInDDs(oldDDFile.getAbsolutePath(), helpdeskid);
                            URL[] oldDDs = new URL[]{oldDDFile.toURI().toURL()};
                            URL[] newDDs = new URL[]{newDDFile.toURI().toURL()};
                            // One listener instance is shared by every applyDDLChanges call across
                            // all portals and modules.
                            MigrationUtil.applyDDLChanges(oldDDs, newDDs, ddChangeListener);
                            // The temporary copies are deleted after each apply, so the next
                            // module or portal can reuse the same newdd.xml and olddd.xml names.
                            oldDDFile.delete();
                            newDDFile.delete();
                        } else if (!oldDDFile.exists() && newDDFile.exists() && UpdateManagerUtil.isExistInPPM("conf/"+module+"/"+fileName)) { // Add newDD
                            OUT.log(Level.INFO, "Going to add new dd.xml modulename : " +module+" filename : "+fileName+" helpdeskid : "+helpdeskid);
                            FileUtils.copyFile(newDDFile, new File(confFilePath + separator + module + separator + "newdd.xml"));
                            newDDFile = new File(confFilePath + separator + module + separator + "newdd.xml");
                            esmPostProcessorUtil.updatePortalIdInDDs(newDDFile.getAbsolutePath(), helpdeskid);
                            // An empty old-dictionary array paired with the one new dictionary
                            // lets applyDDLChanges treat its contents as added.
                            URL[] oldDDs = new URL[]{};
                            URL[] newDDs = new URL[]{newDDFile.toURI().toURL()};
                            MigrationUtil.applyDDLChanges(oldDDs, newDDs, ddChangeListener);
                            newDDFile.delete();
                        } else if (oldDDFile.exists() && !newDDFile.exists()) { // Delete oldDD
                            OUT.log(Level.INFO, "Going to delete the dd.xml modulename : " +module+" filename : "+fileName+" helpdeskid : "+helpdeskid);
                            FileUtils.copyFile(oldDDFile, new File(confFilePath + separator + module + separator + "olddd.xml"));
                            oldDDFile = new File(confFilePath + separator + module + separator + "olddd.xml");
                            esmPostProcessorUtil.updatePortalIdInDDs(oldDDFile.getAbsolutePath(), helpdeskid);
                            URL[] oldDDs = new URL[]{oldDDFile.toURI().toURL()};
                            URL[] newDDs = new URL[]{};
                            MigrationUtil.applyDDLChanges(oldDDs, newDDs, ddChangeListener);
                            oldDDFile.delete();
                        }
                    }
                }
                // Clears the portal's id before the next portal sets its own, so no id carries
                // over between iterations.
                com.calvodex.mdh.MDHThreadLocal.remove();
            }
    }

    /**
     * Order matters: the base DO XML update runs first, then conf-files.xml repair for old builds,
     * then the per-portal regeneration and diff.
     */
    public void updateDOXmls() throws Exception {
        super.updateDOXmls();
        // The old build number is compared as an int; for example, 14250 runs the conf-files.xml
        // repair, while 14300 or higher skips it.
        if (Integer.valueOf(SDMigrationUtil.getInstance().getOldBuildNumber().intValue()) < 14300) {
            addMissingXmlEntryIntoConfFile();
        }
        updateEsmDOXmls();
    }

    /**
     * Regenerates each portal's dynamic configuration files from the sources kept in the backup
     * tree, adds files for newly introduced XMLs, and then diffs the backup dynamic folders
     * against the live ones. Nothing happens when there are no portals, or when the configuration
     * DataObject has no ConfFileToHelpdesk table.
     */
    private void updateEsmDOXmls() throws Exception {
        OUT.log(Level.INFO,"updateEsmDOXmls method is calling...");
        DataObject confFileDO = null;
        HashMap<Long, String> portalDetails = (HashMap<Long, String>) esmPostProcessorUtil.getAvailablePortalDetails();
        if (portalDetails.size() > 0) {
            String separator = File.separator;
            String serverHome = System.getProperty("server.dir");
            String confFilePath = serverHome + separator + "conf";
            String ppmConfFilePath = serverHome + separator + System.getProperty("backUpDir") + separator + "conf";

            // Maps each helpdesk id to a map keyed by allocated sequence; a portal's start
            // sequence is its smallest key. For example, keys {3000, 1000, 2000} sort to [1000,
            // 2000, 3000], giving 1000. An empty inner map makes get(0) throw
            // IndexOutOfBoundsException.
            Map<Long, Map<Long, Long>> allocatedSequenceDetails = esmPostProcessorUtil.getAllocatedSequenceDetails();
            Map<Long, Long> startSequences = new HashMap<Long, Long>();
            List<Long> sequences = null;
            for (Long helpdeskID : allocatedSequenceDetails.keySet()) {
                sequences = new ArrayList<Long>(allocatedSequenceDetails.get(helpdeskID).keySet());
                Collections.sort(sequences);
                // A portal missing from allocatedSequenceDetails gets a null start sequence when
                // startSequences is queried later.
                startSequences.put(helpdeskID, sequences.get(0));
            }
            // Holds the ConfFile, ConfFileToHelpdesk, ConfFileToModule and Module rows that the
            // loop below walks in memory, without querying the database again.
            confFileDO = esmPostProcessorUtil.getConfigurationXMLsDO();
            if (confFileDO.containsTable("ConfFileToHelpdesk")) {
                // First copy old files to backup location then execute.
                ArrayList<String> modules = esmPostProcessorUtil.getWorkingModules();
                String backUpConfigFilePath = null;
                String existingConfigFilePath = null;
                File existingConfigFile = null;
                // Copies each portal's live dynamic conf-files.xml into the matching backup folder
                // before anything is regenerated. The DO diff at the end reads these copies as its
                // old side.
                for (String module : modules) {
                    for (Long helpdeskID : portalDetails.keySet()) {
                        existingConfigFilePath = confFilePath + separator + module + separator + "dynamic_config_files"
                                + separator + helpdeskID + separator + "conf-files.xml";
                        existingConfigFile = new File(existingConfigFilePath);
                        if (existingConfigFile.exists()) {
                            backUpConfigFilePath = ppmConfFilePath + separator + module + separator + "dynamic_config_files"
                                    + separator + helpdeskID + separator + "conf-files.xml";
                            FileUtils.copyFile(existingConfigFile, new File(backUpConfigFilePath));
                        }
                    }
                }
                // End - copy old dynamic_config_files

                Row rowObj = null;
                Criteria cri = null;
                Long confFileID = null;
                String url = null;
                Long moduleID = null;
                String moduleName = null;
                File backUpFile = null;
                File backUpConfigFile = null;
                String filePathFromModule = null;
                String fileName = null;
                // For each portal, follows ConfFileToHelpdesk to ConfFile to ConfFileToModule to
                // Module by file id. A missing row at any step skips that file.
                for (Long helpdeskID : portalDetails.keySet()) {
                    OUT.log(Level.INFO," ###Inside updateEsmDOXmls Curent HelpdeskID :: " + helpdeskID + " :: Going to recreate Dynamic_Config_Files :: ");
                    cri = new Criteria(Column.getColumn("ConfFileToHelpdesk", "HELPDESKID"), helpdeskID, Criteria.EQUAL);
                    for (Iterator it = confFileDO.getRows("ConfFileToHelpdesk", cri); it.hasNext();) {
                        rowObj = (Row) it.next();
                        confFileID = (Long) rowObj.get("CONFFILEID");
                        rowObj = confFileDO.getRow("ConfFile", new Criteria(Column.getColumn("ConfFile", "FILEID"), confFileID, Criteria.EQUAL));
                        if (rowObj != null) {
                            url = (String) rowObj.get("URL");
                            rowObj = confFileDO.getRow("ConfFileToModule", new Criteria(Column.getColumn("ConfFileToModule", "FILEID"), confFileID, Criteria.EQUAL));
                            if (rowObj != null) {
                                moduleID = (Long) rowObj.get("MODULE_ID");
                                rowObj = confFileDO.getRow("Module", new Criteria(Column.getColumn("Module", "MODULE_ID"), moduleID, Criteria.EQUAL));
                                if (rowObj != null) {
                                    moduleName = (String) rowObj.get("MODULENAME");
                                    OUT.log(Level.INFO," ###Inside updateEsmDOXmls Curent HelpdeskID :: " + helpdeskID + " :: Going to recreate Dynamic_Config_Files for the module :: " + moduleName);
                                    // The id is set for each file here but cleared only once after
                                    // all portals, so it holds the last processed portal until the
                                    // removal below.
                                    com.calvodex.mdh.MDHThreadLocal.setHelpdeskId(helpdeskID);
                                    // The module-relative path starts at the first occurrence of
                                    // the module name in the URL. For example, URL
                                    // "conf/Req/dynamic_config_files/7/a.xml" with module "Req"
                                    // gives "Req/dynamic_config_files/7/a.xml" and file name
                                    // "a.xml". A URL without the module name makes indexOf return
                                    // -1, and substring then throws.
                                    filePathFromModule = url.substring(url.indexOf(moduleName), url.length());
                                    fileName = url.substring(url.lastIndexOf("/") + 1);
                                    // Regeneration happens only when the source file survives in
                                    // the backup tree and the generated file exists in the live
                                    // tree.
                                    backUpFile = new File(ppmConfFilePath + separator + moduleName + separator + fileName);
                                    if (backUpFile.exists()) {
                                        existingConfigFile = new File(confFilePath + separator + filePathFromModule);
                                        if (existingConfigFile.exists()) {
                                            // The live generated file is moved to the path
                                            // getDynamicConfigFile gives for this portal and
                                            // backup source.
                                            backUpConfigFile = mdhFactory.getDynamicConfigFile(helpdeskID, backUpFile);
                                            if (existingConfigFile.renameTo(backUpConfigFile)) {
                                                existingConfigFile.delete();
                                            }
                                            // If the source no longer exists in the live module
                                            // folder, the file's entry is dropped from the
                                            // conf-files.xml beside it. Otherwise the file is
                                            // regenerated from the live source using the portal's
                                            // start sequence.
                                            if (!new File(confFilePath + separator + moduleName + separator + fileName).exists()) {
                                                removeXMLEntryFromConfFile(existingConfigFile);
                                            } else {
                                                createOtherHelpdeskConfigFile(helpdeskID, moduleName, existingConfigFile, startSequences.get(helpdeskID));
                                                OUT.log(Level.INFO," ###Inside updateEsmDOXmls Curent HelpdeskID :: " + helpdeskID + " :: Curent processing module :: " + moduleName + " :: file processing get completed :: " + fileName);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                com.calvodex.mdh.MDHThreadLocal.remove();
                // Runs after regeneration and before the diff, so files for newly added XMLs
                // already sit in the live folders that applyDOChanges compares.
                handleForAddNewXmlFile();
                OUT.log(Level.INFO,"doXMLChangeListenerClassName = " + doXMLChangeListenerClassName);
                // Loaded through the thread's context class loader and created with newInstance,
                // so the named class needs an accessible no-argument constructor and must
                // implement DOXMLChangeListener or the cast fails.
                DOXMLChangeListener doXmlChangeListerner = (DOXMLChangeListener) ((Thread.currentThread()).getContextClassLoader().loadClass(doXMLChangeListenerClassName).newInstance());
                OUT.log(Level.INFO," ###ESM DOXML diff changes start's here....###");
                for (String module : modules) {
                    for (Long helpdeskID : portalDetails.keySet()) {
                        com.calvodex.mdh.MDHThreadLocal.setHelpdeskId(helpdeskID);
                        // The diff is per module and per portal, between whole folders: backup
                        // <module>/dynamic_config_files/<id> against the live folder with the same
                        // path.
                        backUpConfigFilePath = ppmConfFilePath + separator + module + separator + "dynamic_config_files" + separator + helpdeskID;
                        existingConfigFilePath = confFilePath + separator + module + separator + "dynamic_config_files" + separator + helpdeskID;
                        OUT.log(Level.INFO, "####POST MIGRATION : backUpConfigFilePath : " +backUpConfigFilePath);
                        OUT.log(Level.INFO, "####POST MIGRATION : existingConfigFilePath : " +existingConfigFilePath);
                        MigrationUtil.applyDOChanges(module, backUpConfigFilePath, existingConfigFilePath, doXmlChangeListerner);
                    }
                }
                com.calvodex.mdh.MDHThreadLocal.remove();
                OUT.log(Level.INFO," ###ESM DOXML diff changes end's here....###");
            }
        } else {
            OUT.log(Level.INFO, "POST MIGRATION : No helpdesks are created.");
        }
    }

    /**
     * This method is used to parse configuration XML file.
     */
    private void createOtherHelpdeskConfigFile(Long helpdeskID, String moduleName, File file, Long startSequence) throws Exception {
        OUT.log(Level.INFO,"createOtherHelpdeskConfigFile method is calling... --> helpdeskID : "+helpdeskID+", moduleName : "+moduleName+", file : "+file+", startSequence : "+startSequence);
        // All dynamic tables are reloaded before every single parse, so this cost repeats for each
        // regenerated or added file.
        mdhFactory.loadAllDynamicTables();
        // Passes the target file's bare name together with the file itself, plus the portal's
        // start sequence, to the factory's parser.
        mdhFactory.parseHelpdeskConfigurations(helpdeskID, moduleName, file.getName(), file, startSequence);
    }

    /**
     * This method to parse newly added xml files
     */
    private void handleForAddNewXmlFile() throws Exception {
        OUT.log(Level.INFO,"Inside of handleForAddNewXmlFile method..");
        String separator = File.separator;
        String serverHome = System.getProperty("server.dir");
        String confFilePath = serverHome + separator + "conf";

        // Portal map and start sequences are rebuilt here the same way as in updateEsmDOXmls, with
        // the smallest allocated sequence key as each portal's start.
        HashMap<Long, String> portalDetails = (HashMap<Long, String>) esmPostProcessorUtil.getAvailablePortalDetails();

        SelectQuery query = null;
        Criteria cri = null;
        Map<Long, Map<Long, Long>> allocatedSequenceDetails = esmPostProcessorUtil.getAllocatedSequenceDetails();
        Map<Long, Long> startSequences = new HashMap<Long, Long>();
        List<Long> sequences = null;
        for (Long helpdeskID : allocatedSequenceDetails.keySet()) {
            sequences = new ArrayList<Long>(allocatedSequenceDetails.get(helpdeskID).keySet());
            Collections.sort(sequences);
            startSequences.put(helpdeskID, sequences.get(0));
        }
        // Finding all the rows of configuration xml entry
        query = new SelectQueryImpl(Table.getTable("ConfFile"));
        // Selects columns from all three tables, so the result DataObject holds ConfFile,
        // ConfFileToModule and Module rows, which are matched up later by file id and module id.
        query.addSelectColumn(Column.getColumn("ConfFile", "FILEID"));
        query.addSelectColumn(Column.getColumn("ConfFile", "URL"));
        query.addSelectColumn(Column.getColumn("ConfFileToModule", "MODULE_ID"));
        query.addSelectColumn(Column.getColumn("ConfFileToModule", "FILEID"));
        query.addSelectColumn(Column.getColumn("Module", "MODULE_ID"));
        query.addSelectColumn(Column.getColumn("Module", "MODULENAME"));
        query.addJoin(new Join("ConfFile", "ConfFileToModule", new String[]{"FILEID"}, new String[]{"FILEID"}, Join.LEFT_JOIN)); //no i18n
        query.addJoin(new Join("ConfFileToModule", "Module", new String[]{"MODULE_ID"}, new String[]{"MODULE_ID"}, Join.LEFT_JOIN));
        // Restricts the result to modules the helper reports as working.
        cri = new Criteria(Column.getColumn("Module", "MODULENAME"), esmPostProcessorUtil.getWorkingModules().toArray(), Criteria.IN);

        // #Start - Modify the query to fetch only config-xml's which are not inserted in ConfFileToHelpdesk table
        SelectQuery subQuery = new SelectQueryImpl(Table.getTable("ConfFileToHelpdesk"));
        subQuery.addSelectColumn(Column.getColumn("ConfFileToHelpdesk", "CONFFILEID"));
        DerivedColumn derivedColumn = new DerivedColumn("CONFFILEID", subQuery);
        cri = cri.and(Column.getColumn("ConfFile", "FILEID"), derivedColumn, 9);
        // #End

        query.setCriteria(cri);
        // Files are handled in ascending FILEID order.
        query.addSortColumn(new SortColumn(Column.getColumn("ConfFile", "FILEID"), true));
        DataObject dObject = DataAccess.get(query);
        if (dObject.containsTable("ConfFile")) {
            Map<String, List<String>> ignoredXML = mdhFactory.getIgnoredConfigurationXMLs();
            Row rowObj = null;
            Long fileID = null;
            String url = null;
            String fileName = null;
            Long moduleID = null;
            String moduleName = null;
            File file = null;
            File dynamicConfigFile = null;
            DataObject dObj = null;
            String backUpFilePath = null;
            String shortName = null;
            String backUpConfFilePath = null;
            for (Iterator it = dObject.getRows("ConfFile"); it.hasNext();) {
                rowObj = (Row) it.next();
                fileID = rowObj.getLong("FILEID");
                url = (String) rowObj.get("URL");
                // The file name is the text after the last '/'; a URL without '/' yields the whole
                // URL.
                fileName = url.substring(url.lastIndexOf("/") + 1);
                // Files whose name starts with "mdh-it" are never parsed here.
                if (fileName.startsWith("mdh-it")) {
                    continue;
                }
                // Rows are skipped when the left joins found no module mapping or no module row
                // for the file.
                rowObj = dObject.getRow("ConfFileToModule", new Criteria(Column.getColumn("ConfFileToModule", "FILEID"), fileID, Criteria.EQUAL));
                if (rowObj == null) {
                    continue;
                }
                moduleID = (Long) rowObj.get("MODULE_ID");
                rowObj = dObject.getRow("Module", new Criteria(Column.getColumn("Module", "MODULE_ID"), moduleID, Criteria.EQUAL));
                if (rowObj == null) {
                    continue;
                }
                moduleName = (String) rowObj.get("MODULENAME");
                // Taken together, the two checks skip a file only when its module has an ignore
                // list that contains this file name; modules with no ignore entry are processed.
                if (ignoredXML.containsKey(moduleName)) {
                    if (!ignoredXML.containsKey(moduleName) || ignoredXML.get(moduleName).contains(fileName)) {
                        continue;
                    }
                }
                // Uses the module's conf-files.xml from the backup tree as the old file list; when
                // it is absent, this file is not handled for any portal.
                backUpConfFilePath = serverHome + separator + System.getProperty("backUpDir") + separator + "conf" + separator + moduleName + separator + "conf-files.xml";
                if (new File(backUpConfFilePath).exists()) {
                    dObj = Xml2DoConverter.transform(backUpConfFilePath);
                    for (Long helpdeskID : portalDetails.keySet()) {
                        shortName = portalDetails.get(helpdeskID);
                        // To check whether the published/common configuration-xml entry is exist in old conf-files.xml.
                        if (dObj.getRow("ConfFile", new Criteria(Column.getColumn("ConfFile", "URL"), fileName, Criteria.EQUAL)) == null) {
                            // A file name with no entry in the old conf-files.xml is treated as
                            // newly published and is parsed once for every portal.
                            file = new File(confFilePath + separator + moduleName + separator + fileName);
                            parseAddedXML(file, moduleName, startSequences.get(helpdeskID), helpdeskID);
                        }
                        // To check - is there any portalShortName related configuration-xml added.
                        backUpFilePath = serverHome + separator + System.getProperty("backUpDir") + separator + "conf" + separator + moduleName + separator + "mdh-" + shortName + "-" + fileName;
                        // Also looks for a portal-specific variant. For example, short name "hr"
                        // and file "a.xml" give "mdh-hr-a.xml", which is parsed only if it exists
                        // in the live tree but not in the backup tree.
                        file = new File(confFilePath + separator + moduleName + separator + "mdh-" + shortName + "-" + fileName);
                        if (file.exists()) {
                            if (!new File(backUpFilePath).exists()) {
                                parseAddedXML(file, moduleName, startSequences.get(helpdeskID), helpdeskID);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Parses only when the source exists and its generated per-portal file does not yet exist, so
     * a file already generated is not parsed twice. The generated path, not the source, is passed
     * on to createOtherHelpdeskConfigFile.
     */
    private void parseAddedXML(File file, String moduleName, Long startSequence, Long helpdeskID) throws Exception {
        if (file.exists()) {
            File dynamicConfigFile = mdhFactory.getDynamicConfigFile(helpdeskID, file);
            if (!(dynamicConfigFile.exists())) {
                // Saves the caller's helpdesk id, possibly null, and the finally block restores it
                // instead of removing it, so an id set by the caller survives this call.
                Long oldHelpdeskID = com.calvodex.mdh.MDHThreadLocal.getHelpdesk();
                try {
                    OUT.log(Level.INFO,"ADDED FILE ::: " + file);
                    com.calvodex.mdh.MDHThreadLocal.setHelpdeskId(helpdeskID);
                    OUT.log(Level.INFO,"#### parseAddedXML::: helpdeskID : " + helpdeskID + "; moduleName : " + moduleName + "; dynamicConfigFile : " + dynamicConfigFile + "; startSequence : " + startSequence);
                    createOtherHelpdeskConfigFile(helpdeskID, moduleName, dynamicConfigFile, startSequence);
                } catch (Exception e) {
                    throw e;
                } finally {
                    com.calvodex.mdh.MDHThreadLocal.setHelpdeskId(oldHelpdeskID);
                }
            }
        }
    }

    /**
     * Removes the entry of the given configuration file from the conf-files.xml in the same folder.
     */
    private void removeXMLEntryFromConfFile(File existingConfigFile) throws Exception {
        // The index file is the conf-files.xml in the same folder as the given file.
        File confFile = new File(existingConfigFile.getParent() + File.separator + "conf-files.xml");
        if (confFile.exists()) {
            DataObject dObject = Xml2DoConverter.transform(confFile.getAbsolutePath());
            Row rowObj = null;
            for (Iterator itr = dObject.getRows("ConfFile"); itr.hasNext();) {
                rowObj = (Row) itr.next();
                // FILEID is nulled on every row, including the rows that are kept, so the
                // rewritten file carries no FILEID values.
                rowObj.set("FILEID", null);
                // URLs in a dynamic conf-files.xml are compared against the bare file name, so
                // entries here are stored by name, not by path.
                if (existingConfigFile.getName().equals((String) rowObj.get("URL"))) {
                    itr.remove();
                }
            }
            // Overwrites the same conf-files.xml with the remaining rows.
            Do2XmlConverter.transform(dObject, confFile.getAbsolutePath(), true);
        }
    }

    /**
     * Adds entries to conf-files.xml for the files present in the dynamic_config_files folder
     * but missing from conf-files.xml.
     */
    private void addMissingXmlEntryIntoConfFile() throws Exception {
        String separator = File.separator;
        String serverHome = System.getProperty("server.dir");
        String confFilePath = serverHome + separator + "conf";
        String dynamicConfigFilePath = null;
        File confFile = null;
        DataObject dObject = null;
        Row rowObj = null;
        String[] configurationFileList = null;

        for (String module : esmPostProcessorUtil.getWorkingModules()) {
            for (Long helpdeskID : esmPostProcessorUtil.getAvailablePortalDetails().keySet()) {
                dynamicConfigFilePath = confFilePath + separator + module + separator + "dynamic_config_files" + separator + helpdeskID;
                confFile = new File(dynamicConfigFilePath + File.separator + "conf-files.xml");
                // File.list returns null when the folder is not a directory or cannot be read, and
                // such portals are skipped along with those lacking conf-files.xml.
                configurationFileList = new File(dynamicConfigFilePath).list();
                if ((configurationFileList != null) && confFile.exists()) {
                    ArrayList<String> configFileNames = new ArrayList<String>();

                    for (String configFileName : configurationFileList) {
                        // The index file is left out of its own entries.
                        if (!"conf-files.xml".equals(configFileName)) {
                            configFileNames.add(configFileName);
                        }
                    }
                    dObject = Xml2DoConverter.transform(confFile.getAbsolutePath());
                    for (Iterator it = dObject.getRows("ConfFile"); it.hasNext();) {
                        rowObj = (Row) it.next();
                        // Crossing listed names off the folder listing leaves only the unlisted
                        // files. For example, a folder holding a.xml, b.xml and conf-files.xml,
                        // with only a.xml listed, leaves b.xml to add. ArrayList.remove drops one
                        // occurrence per listed row.
                        configFileNames.remove((String) rowObj.get("URL"));
                        rowObj.set("FILEID", null);
                    }
                    for (String configFileName : configFileNames) {
                        // New entries set only URL, the bare file name, matching how existing rows
                        // are compared.
                        rowObj = new Row("ConfFile");
                        rowObj.set("URL", configFileName);
                        dObject.addRow(rowObj);
                    }
                    // Clear FILEID of every row, including the newly added ones, before writing back.
                    for (Iterator it1 = dObject.getRows("ConfFile"); it1.hasNext();) {
                        rowObj = (Row) it1.next();
                        rowObj.set("FILEID", null);
                    }
                    Do2XmlConverter.transform(dObject, confFile.getAbsolutePath(), true);
                }
            }
        }
    }

}

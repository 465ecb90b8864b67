/*
 * Adjusts each configuration XML's diff before the persistence framework applies it during
 * migration, then hands the diff to the default listener. preInvoke edits the notify object's
 * XMLDiffDO in place. It chooses its steps from the file path, the old build number and the
 * helpdesk bound to MDHThreadLocal, and the order of those edits decides what the superclass
 * finally sees. skipXML checks the SkipXml list before the default rule, and postInvoke only
 * delegates. The static helper is set by the constructor, so it stays null until some listener has
 * been built.
 */
package com.adventnet.servicedesk.updatemgr.util;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.migration.DefaultDOXMLChangeListener;
import com.adventnet.persistence.migration.XmlChangeNotifyObject;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.updatemgr.util.BaseMigrationUtil;
import com.calvodex.servicedesk.updatemgr.util.ESMPostProcessorUtil;
import com.calvodex.servicedesk.updatemgr.util.SDMigrationUtil;
import com.calvodex.servicedesk.updatemgr.util.SkipXml;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SDPDOXMLChangeListener extends DefaultDOXMLChangeListener {

    private static final String CLASS_NAME = SDPDOXMLChangeListener.class.getName();

    private static Logger logger = Logger.getLogger(CLASS_NAME);

    /**
     * Shared by all instances and reassigned by every constructor call; preInvoke dereferences it
     * without a null check.
     */
    private static SDMigrationUtil sdMigrationUtil=null;

    public SDPDOXMLChangeListener() throws Exception {
        sdMigrationUtil=SDMigrationUtil.getInstance();
    }

    @Override
    public boolean preInvoke(String configFileName, XmlChangeNotifyObject doXmlObject) throws Exception {
        logger.log(Level.INFO, "str preInvoke----->{0}", configFileName);
        logger.log(Level.INFO, "xmldiffDO----->{0}", doXmlObject.getXMLDiffDO());
        // Mapped to the matching SDP version on MSP or SCP installs and used by the 15140 gates
        // below; the two 15130 checks read the unmapped old build number instead.
        int buildNumber = sdMigrationUtil.getOldBuildNumber();
        if (SDMigrationUtil.isMSPOrSCP) {
            buildNumber = SDMigrationUtil.getRespectiveSDPVersion(buildNumber);
        }

        // A suffix match, so any install directory prefix in front of the path still matches.
        if(configFileName.endsWith("conf/Asset/servicedesk.xml")){
            sdMigrationUtil.skipGlobalConfigDeletion(doXmlObject, "LOGIN_FORM", "COLLAPSE_LOGIN_FORM");
        }

        logger.log(Level.INFO, "buildNumber : {0}", buildNumber);
        // Because of the else-if, at most one of the two library files is handled per call; each
        // passes Table:column:value keys whose action info is skipped.
        if (configFileName.endsWith("conf/Asset/mdh-it-CredentialsLibrary.xml") && sdMigrationUtil.getOldBuildNumber() < 15130) {
            logger.log(Level.INFO, "skipping protocol entry for O365 entries inmdh-it-CredentialsLibrary.xml");
            sdMigrationUtil.skipActionInfoForM365(doXmlObject, "mdh-it-CredentialsLibrary.xml", 3, Arrays.asList("Protocols:protocolid:9"));
            logger.log(Level.INFO, "Skipped the mdh-it-CredentialsLibrary.xml for build number less than 15130");
        } else if (configFileName.endsWith("conf/Asset/mdh-it-servicedesk.xml") && sdMigrationUtil.getOldBuildNumber() < 15130) {
            logger.log(Level.INFO, "skipping licensesku entry for O365 entries inmdh-it-servicedesk.xml");
            ArrayList<String> licenseSkuList = new ArrayList<>();
            // Builds the license SKU keys with ids 1 through 89, 89 entries in all.
            for (int i = 1; i <= 89; i++) {
                licenseSkuList.add("O365LicenseSKU:skuid:" + i);
            }
            sdMigrationUtil.skipActionInfoForM365(doXmlObject, "mdh-it-servicedesk.xml", 3, licenseSkuList);
            logger.log(Level.INFO, "Skipped the mdh-it-servicedesk.xml for build number less than 15130");
        }

        // Keeps the text after the last slash, e.g. conf/Asset/mdh-x.xml gives mdh-x.xml; with no
        // slash, lastIndexOf is -1 and the whole name is kept.
        String helpdeskConfigrationXmlName = configFileName.substring(configFileName.lastIndexOf("/") + 1, configFileName.length());
        if (MDHThreadLocal.getHelpdesk() != null && helpdeskConfigrationXmlName.startsWith("mdh-")) {
            logger.log(Level.INFO, "Going to update the helpdeskid for ConfigurationXML. HelpdeskId :: {0} ConfigurationXML :: {1}", new Object[]{MDHThreadLocal.getHelpdesk(), configFileName});
            ESMPostProcessorUtil.getInstance().updateHelpdeskIDForConfigrationXML(doXmlObject.getXMLDiffDO());
        }

        if (MDHThreadLocal.getHelpdesk() != null) {
            DataObject diffDO = doXmlObject.getXMLDiffDO();

            // Only the first ConfFile row's FILEID is linked to the current helpdesk, so a diff
            // holding several ConfFile rows gets a single link row.
            if (diffDO.containsTable("ConfFile") && diffDO.containsTable("ConfFileToModule")) {
                Row rowObj = new Row("ConfFileToHelpdesk");
                rowObj.set("CONFFILEID", (Long) diffDO.getFirstRow("ConfFile").get("FILEID"));
                rowObj.set("HELPDESKID", MDHThreadLocal.getHelpdesk());
                diffDO.addRow(rowObj);
            }
        }
        // Both transfers run after the helpdesk rows are added, so they see the augmented diff.
        sdMigrationUtil.transferXmlWithColumn(configFileName, doXmlObject);
        sdMigrationUtil.transferXmlWithPattern(configFileName, doXmlObject);
        // The null check keeps the dynamic path from being matched when no helpdesk is bound.
        if (buildNumber < 15140 && (configFileName.endsWith("conf/Helpdesk/servicedesk.xml") || ((MDHThreadLocal.getHelpdesk() != null) && configFileName.endsWith("conf/Helpdesk/dynamic_config_files/" + MDHThreadLocal.getHelpdesk() + "/servicedesk.xml")))) {
            sdMigrationUtil.skipZiaBotPropertiesUpdate(doXmlObject.getXMLDiffDO());
        }
        // Uses the same build gate for the facility, IT, blank and HR templates; the bare blank
        // template is included only on SCP installs.
        if (buildNumber < 15140 && (configFileName.endsWith("conf/Helpdesk/dynamic_config_files/" + MDHThreadLocal.getHelpdesk() + "/mdh-facility-servicedesk.xml") ||
                configFileName.endsWith("conf/Helpdesk/mdh-it-servicedesk.xml") || configFileName.endsWith("conf/Helpdesk/dynamic_config_files/" + MDHThreadLocal.getHelpdesk() + "/mdh-blank-servicedesk.xml") ||
                configFileName.endsWith("conf/Helpdesk/dynamic_config_files/" + MDHThreadLocal.getHelpdesk() + "/mdh-hr-servicedesk.xml") ||
                (BaseMigrationUtil.isSCP && configFileName.endsWith("conf/Helpdesk/mdh-blank-servicedesk.xml")))) {
            sdMigrationUtil.skipaimoduleDeletion(doXmlObject.getXMLDiffDO());
        }
        return super.preInvoke(configFileName, doXmlObject);
    }

    @Override
    public void postInvoke(String configFileName, DataObject dObject) throws Exception {
        super.postInvoke(configFileName, dObject);
    }

    @Override
    public boolean skipXML(String fileToBeUpdated) throws Exception {

        // Listed files are skipped by a contains lookup on the name as given; all others fall
        // through to the default decision.
        if ((SkipXml.getList()).contains(fileToBeUpdated)) {
            logger.log(Level.INFO, "fileToBeUpdated : {0} ##### Skipped.", fileToBeUpdated);
            return true;
        } else {
            return super.skipXML(fileToBeUpdated);
        }
    }
}

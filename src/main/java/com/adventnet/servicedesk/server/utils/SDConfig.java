/*
 * Loads sdconfig.xml from the root directory's conf folder once into a static table of per-node
 * properties and exposes the solution_link value from it. getInstance is synchronized and builds
 * the single instance. Its constructor parses the file and caches the link, and later calls reuse
 * both.
 */
package com.adventnet.servicedesk.server.utils;

import com.adventnet.nms.util.XMLNode;

import java.io.File;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class is used to provide the netutils configuration.
 */
public class SDConfig
{ 
    private static Logger logger = Logger.getLogger(SDConfig.class.getName());
    
    private static SDConfig dataManager = null;
    private static String solutionLink=null;
    
    String rootDir = SDDataManager.getInstance().getRootDir();
    private final String netutilsDataFile =SDDataManager.getInstance().getRootDir()+"conf"+File.separator+"sdconfig.xml";
    /**
     * Maps each node name to a Hashtable of that node's properties, as readSolutionLink reads it.
     */
    private static Hashtable netutilsData;

    private SDConfig()
    {
        logger.log(Level.INFO,"rootDir :: {0}",rootDir);
        // The table must exist before readNetUtilsData fills it, and the solution link can only be
        // read after that.
        netutilsData = new Hashtable(); 
        readNetUtilsData();    
        logger.log(Level.INFO,"netutilsData :: {0}",netutilsData);
        solutionLink=readSolutionLink();
    }

    public static synchronized SDConfig getInstance()
    {
        if(dataManager == null)
        {
            dataManager = new SDConfig();
        }
        return dataManager;
    }
    private void readNetUtilsData() 
    {
        XMLNode root = CommonUtil.getNode("file:" + netutilsDataFile, "sd_configuration");
        CommonUtil.getNodeAsHash(root, netutilsData);
    }
    private Hashtable getPropertiesOfNode(String nodeName)
    {
        return (Hashtable) netutilsData.get(nodeName);
    }
    private String readSolutionLink()
    {
        Hashtable node=getPropertiesOfNode("solution_link");
        // A missing node or a missing value gives an empty string, so getSolutionLink returns ""
        // rather than null.
        String link=(node==null) ? null : (String)node.get("value");
        if(link==null){
            return "";
        }
        return link;
    }
    public String getSolutionLink()
    {
        return solutionLink;
    }
    public String getRootDir()
    {
        // Builds the doctool path under the extracted war rather than returning SDDataManager's
        // root directory itself.
        return SDDataManager.getInstance().getRootDir()+"/applications/extracted/AdventNetServiceDesk.eear/AdventNetServiceDeskWC.ear/AdventNetServiceDesk.war/doctool";
    }
}

// Stand-in for the persistence framework's post-processor: only the members this code calls.
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.migration.DOXMLChangeListener;
import com.adventnet.persistence.migration.DefaultDDChangeListener;
import com.adventnet.persistence.migration.MigrationUtil;
import com.adventnet.tools.update.PrePostProcessInterface;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The framework's step after a patch's files are in place: for each module of the product (the
 * Module table) that has a conf folder, it applies the changes of the module's data dictionary (conf/(module)/data-dictionary.xml against the copy kept in the backup
 * folder, backUpDir) through the listener of the setting ddchange.listener, then the changes of the
 * module's conf XMLs through the listener of doxml.listener. Revert goes through preRevert.
 */
public class DefaultPostProcessor implements PrePostProcessInterface {
    private static final Logger LOGGER = Logger.getLogger(DefaultPostProcessor.class.getName());
    private Properties props = new Properties();

    public int install(Properties props) {
        try {
            installPatch(props);
            return 1;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Post-processing failed", e);
            return 9;
        }
    }

    public void installPatch(Properties props) throws Exception {
        this.props = props;
        UpdateManagerUtil.initializeForInstall(props);
        updateDDs();
        updateDOXmls();
    }

    private static String home() {
        return UpdateManagerUtil.getServerDir();
    }

    /** The conf folders of the product's modules (the Module table) that the home has. */
    private static List<File> modules(String folder) throws Exception {
        List<File> modules = new ArrayList<>();
        Iterator rows = DataAccess.get("Module", (Criteria) null).getRows("Module");
        while (rows.hasNext()) {
            File module = new File(folder, ((Row) rows.next()).getString("MODULENAME"));
            if (module.isDirectory()) {
                modules.add(module);
            }
        }
        return modules;
    }

    private Object listener(String setting, String defaultClass) throws Exception {
        return Class.forName(props.getProperty(setting, defaultClass)).getDeclaredConstructor().newInstance();
    }

    public void updateDDs() throws Exception {
        DefaultDDChangeListener listener = (DefaultDDChangeListener) listener("ddchange.listener", DefaultDDChangeListener.class.getName());
        String backup = home() + File.separator + System.getProperty("backUpDir") + File.separator + "conf";
        for (File module : modules(home() + File.separator + "conf")) {
            File newDD = new File(module, "data-dictionary.xml");
            File oldDD = new File(backup + File.separator + module.getName(), "data-dictionary.xml");
            boolean added = !oldDD.isFile() && newDD.isFile() && UpdateManagerUtil.isExistInPPM("conf/" + module.getName() + "/data-dictionary.xml");
            if ((oldDD.isFile() || added) && newDD.isFile()) {
                MigrationUtil.applyDDLChanges(added ? new URL[0] : new URL[]{oldDD.toURI().toURL()}, new URL[]{newDD.toURI().toURL()}, listener);
            }
        }
    }

    public void updateDOXmls() throws Exception {
        DOXMLChangeListener listener = (DOXMLChangeListener) listener("doxml.listener", "com.adventnet.persistence.migration.DefaultDOXMLChangeListener");
        String backup = home() + File.separator + System.getProperty("backUpDir") + File.separator + "conf";
        for (File module : modules(home() + File.separator + "conf")) {
            MigrationUtil.applyDOChanges(module.getName(), backup + File.separator + module.getName(), module.getPath(), listener);
        }
    }

    public int revert(Properties props) {
        return preRevert(props);
    }

    public int preRevert(Properties props) {
        return 1;
    }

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

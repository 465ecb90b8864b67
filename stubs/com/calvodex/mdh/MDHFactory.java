// Stand-in for the help desk platform's per-help-desk conf generation (MDHFactory): only the members this code calls.
package com.calvodex.mdh;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.ActionInfo;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.xml.Do2XmlConverter;
import com.adventnet.persistence.xml.Xml2DoConverter;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Each help desk other than the default one keeps its own copy of a module's conf XMLs in
 * conf/(module)/dynamic_config_files/(id)/, listed in conf-files.xml there. A copy holds the rows of
 * the module's conf XML, those of tables that keep rows per help desk (HELPDESKID) marked with the
 * help desk.
 */
public class MDHFactory {
    private static final Logger LOGGER = Logger.getLogger(MDHFactory.class.getName());
    private final List<String> dynamicTables = new ArrayList<>();

    private static String home() {
        return System.getProperty("server.dir", System.getProperty("user.dir"));
    }

    /** The help desk's copy of a module's conf XML: in dynamic_config_files/(id) of the file's folder. */
    public File getDynamicConfigFile(Long helpdeskId, File file) {
        return new File(file.getParentFile(), "dynamic_config_files" + File.separator + helpdeskId + File.separator + file.getName());
    }

    /** Reads the tables made for help desks (HelpdeskDynamicTables). */
    public void loadAllDynamicTables() throws Exception {
        dynamicTables.clear();
        Iterator rows = DataAccess.get("HelpdeskDynamicTables", (Criteria) null).getRows("HelpdeskDynamicTables");
        while (rows.hasNext()) {
            dynamicTables.add(((Row) rows.next()).getString("TABLENAME"));
        }
    }

    /**
     * Makes the help desk's copy (file) of the module's conf XML (name): its rows, with HELPDESKID
     * set where the table keeps rows per help desk, and its entry in the folder's conf-files.xml.
     */
    public void parseHelpdeskConfigurations(Long helpdeskId, String moduleName, String name, File file, Long startSequence) throws Exception {
        File source = new File(home(), "conf" + File.separator + moduleName + File.separator + name);
        DataObject rows = Xml2DoConverter.transform(source.getPath());
        for (Object table : rows.getTableNames()) {
            if (MDHSettings.getInstance().isDirectMDHTable((String) table)) {
                Iterator it = rows.getRows((String) table);
                while (it.hasNext()) {
                    ((Row) it.next()).set("HELPDESKID", helpdeskId);
                }
            }
        }
        file.getParentFile().mkdirs();
        Do2XmlConverter.transform(rows, file.getPath(), true);
        File confFiles = new File(file.getParentFile(), "conf-files.xml");
        DataObject list = confFiles.isFile() ? Xml2DoConverter.transform(confFiles.getPath()) : new WritableDataObject();
        if (list.getRow("ConfFile", new Criteria(com.adventnet.ds.query.Column.getColumn("ConfFile", "URL"), name, Criteria.EQUAL)) == null) {
            Row entry = new Row("ConfFile");
            entry.set("URL", name);
            ((WritableDataObject) list).addRow(entry, ActionInfo.INSERT);
            Do2XmlConverter.transform(list, confFiles.getPath(), true);
        }
        LOGGER.log(Level.INFO, "Made {0} for help desk {1} (values from {2}; dynamic tables {3})", new Object[]{file, helpdeskId, startSequence, dynamicTables});
    }

    /** The conf XMLs of each module that no help desk gets a copy of: its data dictionaries. */
    public Map<String, List<String>> getIgnoredConfigurationXMLs() {
        Map<String, List<String>> ignored = new HashMap<>();
        File[] modules = new File(home(), "conf").listFiles(File::isDirectory);
        for (File module : (modules == null) ? new File[0] : modules) {
            String[] dds = module.list((dir, file) -> file.endsWith("data-dictionary.xml"));
            if (dds != null && dds.length > 0) {
                ignored.put(module.getName(), java.util.Arrays.asList(dds));
            }
        }
        return ignored;
    }
}

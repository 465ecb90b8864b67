// Stand-in for the help desk platform's SDArchiveConfigUtil: only the members this code calls.
package com.adventnet.servicedesk.archive.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The request archive settings, GlobalConfig rows of the category DataArchive: ENABLE_ARCHIVE,
 * ENABLE_DELETE and ENABLE_SCHEDULE ("true"/"false"), ARCHIVE_OLDER_THAN_DAYS (the archive rule:
 * requests created that many days ago or earlier) and LAST_ARCHIVE_TIME. The util of the key
 * SD_ARCHIVECONFIG_Util (conf/util-classes.conf) replaces this class where one is named.
 */
public class SDArchiveConfigUtil {
    protected static Logger logger = Logger.getLogger(SDArchiveConfigUtil.class.getName());
    /** The rule type of the requests an archive run takes. */
    public static String archiveExceptionType = "ArchiveException";
    static final String CATEGORY = "DataArchive";
    private static SDArchiveConfigUtil instance = null;

    protected SDArchiveConfigUtil() throws Exception {
    }

    public static synchronized SDArchiveConfigUtil getInstance() {
        if (instance == null) {
            try {
                instance = (SDArchiveConfigUtil) ServiceDeskUtil.getUtilClassInstance("SD_ARCHIVECONFIG_Util", null);
                if (instance == null) {
                    instance = new SDArchiveConfigUtil();
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Unable to instantiate the archive config util", e);
            }
        }
        return instance;
    }

    static boolean isSet(String parameter) throws Exception {
        return "true".equalsIgnoreCase(GlobalConfigUtil.getInstance().getGlobalConfigValue(parameter, CATEGORY));
    }

    /** Whether the help desk's own archive schedule is on. */
    public boolean isDataArchiveScheduleEnabled() throws Exception {
        return isSet("ENABLE_SCHEDULE");
    }

    public void saveLastArchiveTime(long timeInMilliSeconds) throws Exception {
        GlobalConfigUtil.getInstance().updateGlobalConfigValue("LAST_ARCHIVE_TIME", CATEGORY, String.valueOf(timeInMilliSeconds));
    }

    /** The rule of the type: "criteria" holds the condition on WorkOrder; empty when no rule is set. */
    public Hashtable getArchiveRuleCriteriaTable(String type, Boolean isArchiveDelete) throws Exception {
        Hashtable rule = new Hashtable();
        String days = GlobalConfigUtil.getInstance().getGlobalConfigValue("ARCHIVE_OLDER_THAN_DAYS", CATEGORY);
        if (days != null) {
            long before = System.currentTimeMillis() - Long.parseLong(days) * 24L * 3600L * 1000L;
            rule.put("criteria", new Criteria(Column.getColumn("WorkOrder", "CREATEDTIME"), before, Criteria.LESS_EQUAL));
        }
        return rule;
    }
}

// Stand-in for the help desk platform's ReportDataUtil: only the members this code calls.
package com.calvodex.servicedesk.reports.data;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The data of the reports module: the report folders to hide (none in the base), the
 * technicians whose data a user's technician reports hold (all technicians in the base), and the
 * API name of an additional field (udf_fields.<name>).
 */
public class ReportDataUtil {

    protected ReportDataUtil() {
    }

    /** The names of the report folders to hide (a list the caller may add to). */
    public List hideReportFoldersBasedOnModules() throws Exception {
        return new ArrayList();
    }

    public ArrayList getAllAssociatedTechnicians(Long userID, String module) throws Exception {
        return new ArrayList(ServiceDeskUtil.getInstance().getAllTechnician().keySet());
    }

    public String getAPINameForUDF(String apiName, String tablename, String moduleName) {
        return "udf_fields." + apiName;
    }
}

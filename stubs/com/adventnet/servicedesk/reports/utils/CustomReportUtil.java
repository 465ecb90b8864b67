// Stand-in for the help desk platform's CustomReportUtil: only the members this code calls.
package com.adventnet.servicedesk.reports.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The rules of the report lists: a report in a folder (ReportFolder) is seen only when the folder
 * is shared or belongs to the user of the call; a report of a module that is off (GlobalConfig
 * Modules) is not seen.
 */
public class CustomReportUtil {
    private static CustomReportUtil instance = null;

    public static synchronized CustomReportUtil getInstance() {
        if (instance == null) {
            instance = new CustomReportUtil();
        }
        return instance;
    }

    public Criteria modifyCriteriaforReportFolders(Criteria criteria) throws Exception {
        SelectQuery folders = new SelectQueryImpl(Table.getTable("ReportFolder"));
        folders.addSelectColumn(Column.getColumn("ReportFolder", "FOLDERID"));
        folders.setCriteria(new Criteria(Column.getColumn("ReportFolder", "IS_SHARED"), Boolean.TRUE, Criteria.EQUAL)
                .or(new Criteria(Column.getColumn("ReportFolder", "OWNERID"), ServiceDeskUtil.getInstance().getUserIdFromAPIContext(), Criteria.EQUAL)));
        Criteria folderRule = new Criteria(Column.getColumn("CustomReports", "FOLDERID"), null, Criteria.EQUAL)
                .or(new Criteria(Column.getColumn("CustomReports", "FOLDERID"), new DerivedColumn("FOLDERID", folders), Criteria.IN));
        return (criteria == null) ? folderRule : criteria.and(folderRule);
    }

    public Criteria getRestrictedModulesCriteria(Criteria criteria) throws Exception {
        List<Object> off = new ArrayList<>();
        Iterator rows = DataAccess.get("GlobalConfig", new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "Modules", Criteria.EQUAL)
                .and(new Criteria(Column.getColumn("GlobalConfig", "PARAMVALUE"), "false", Criteria.EQUAL))).getRows("GlobalConfig");
        while (rows.hasNext()) {
            off.add(((Row) rows.next()).get("PARAMETER"));
        }
        if (off.isEmpty()) {
            return criteria;
        }
        Criteria moduleRule = new Criteria(Column.getColumn("CustomReports", "MODULE"), off.toArray(), Criteria.NOT_IN)
                .or(new Criteria(Column.getColumn("CustomReports", "MODULE"), null, Criteria.EQUAL));
        return (criteria == null) ? moduleRule : criteria.and(moduleRule);
    }
}

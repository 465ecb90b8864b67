// Stand-in for the help desk platform's SDArchiveQueryUtil: only the members this code calls.
package com.adventnet.servicedesk.archive.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

/**
 * Queries over archived requests (Arc_WorkOrder) and the rule query of an archive run. The util of
 * the key SD_ARCHIVEQUERY_Util (conf/util-classes.conf) replaces this class where one is named.
 */
public class SDArchiveQueryUtil {
    private static SDArchiveQueryUtil instance = null;

    protected SDArchiveQueryUtil() throws Exception {
    }

    public static synchronized SDArchiveQueryUtil getInstance() throws Exception {
        if (instance == null) {
            instance = (SDArchiveQueryUtil) ServiceDeskUtil.getUtilClassInstance("SD_ARCHIVEQUERY_Util", null);
            if (instance == null) {
                instance = new SDArchiveQueryUtil();
            }
        }
        return instance;
    }

    /** The archived requests of a list view. */
    protected SelectQuery getListViewQuery(boolean isExportOperation) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("Arc_WorkOrder"));
        query.addSelectColumn(Column.getColumn("Arc_WorkOrder", "*"));
        return query;
    }

    /** One archived request. */
    public SelectQuery getDetailViewQuery(Long id, String serviceDynamicTable) throws Exception {
        SelectQuery query = getListViewQuery(false);
        query.setCriteria(new Criteria(Column.getColumn("Arc_WorkOrder", "WORKORDERID"), id, Criteria.EQUAL));
        return query;
    }

    /** A filter view of a requester: the requests they raised, with the status criteria. */
    protected Criteria getFilterViewRequesterCriteria(Long userId, String filterViewName, Criteria statusCriteria) throws Exception {
        Criteria own = new Criteria(Column.getColumn("Arc_WorkOrder", "REQUESTERID"), userId, Criteria.EQUAL);
        return (statusCriteria == null) ? own : own.and(statusCriteria);
    }

    /** What a requester may see: the requests they raised. */
    protected Criteria getRequsterScopeCriteria(Long requesterId) throws Exception {
        return new Criteria(Column.getColumn("Arc_WorkOrder", "REQUESTERID"), requesterId, Criteria.EQUAL);
    }

    /** A manager role widens the scope; the platform's roles add nothing here. */
    protected Criteria modifyScopeCriteriaForManagerRole(Criteria requesterScopeCriteria, Long requesterId, Integer managerRole) throws Exception {
        return requesterScopeCriteria;
    }

    /** The requests a rule of the type takes: the query with the rule's condition (none when no rule is set). */
    public SelectQuery getArchiveRuleSelectQuery(SelectQuery doNotArchiveQuery, String type, Boolean isArchiveDelete) throws Exception {
        java.util.Hashtable rule = SDArchiveConfigUtil.getInstance().getArchiveRuleCriteriaTable(type, isArchiveDelete);
        doNotArchiveQuery.setCriteria((rule == null) ? null : (Criteria) rule.get("criteria"));
        return doNotArchiveQuery;
    }
}

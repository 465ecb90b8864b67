// Stand-in for the help desk platform's SolutionDetailsUtil: only the members this code calls.
package com.adventnet.servicedesk.kbase.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.calvodex.mdh.MDHThreadLocal;

/** Who may read a solution: without a login, only a public solution of the thread's help desk. */
public class SolutionDetailsUtil {
    private static SolutionDetailsUtil instance = null;

    public static synchronized SolutionDetailsUtil getInstance() {
        if (instance == null) {
            instance = new SolutionDetailsUtil();
        }
        return instance;
    }

    public boolean isSolutionAuthorizedForNonLogin(Long solutionId) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("Solution", "SOLUTIONID"), solutionId, Criteria.EQUAL)
                .and(new Criteria(Column.getColumn("Solution", "HELPDESKID"), MDHThreadLocal.getHelpdesk(), Criteria.EQUAL));
        Row row = DataAccess.get("Solution", criteria).getRow("Solution");
        return row != null && Boolean.TRUE.equals(row.get("IS_PUBLIC"));
    }

    /** The id of a solution status by its name (SolutionStatus), or null. */
    public Long getSolutionStatusId(String statusName) throws Exception {
        Row row = DataAccess.get("SolutionStatus", new Criteria(Column.getColumn("SolutionStatus", "STATUSNAME"), statusName, Criteria.EQUAL)).getRow("SolutionStatus");
        return (row == null) ? null : row.getLong("STATUSID");
    }
}

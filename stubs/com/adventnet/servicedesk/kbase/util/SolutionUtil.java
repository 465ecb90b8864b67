// Stand-in for the help desk platform's SolutionUtil: only the members this code calls.
package com.adventnet.servicedesk.kbase.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.kbase.form.SolutionForm;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.SDPAPIException;

import org.json.JSONObject;

/**
 * Solutions (the Solution table): a solution's form built through getSolutionForm, the requesters'
 * access (the Solutions module on), a solution's summary, and its status (StatusDefinition of
 * solutions: Approved, Unapproved).
 */
public class SolutionUtil {

    /** The solution's rows read, and its form filled from them (getSolutionDetails(DataObject, SolutionForm, Long)). */
    public SolutionForm getSolutionDetails(Long solutionID) throws Exception {
        DataObject kbDO = DataAccess.get("Solution", new Criteria(Column.getColumn("Solution", "SOLUTIONID"), solutionID, Criteria.EQUAL));
        return getSolutionDetails(kbDO, getSolutionForm(), solutionID);
    }

    /** Fills the form from the solution's rows. */
    protected SolutionForm getSolutionDetails(DataObject kbDO, SolutionForm solForm, Long solutionID) throws Exception {
        return fill(kbDO, solForm, solutionID);
    }

    private static SolutionForm fill(DataObject kbDO, SolutionForm solForm, Long solutionID) throws Exception {
        Row row = kbDO.getRow("Solution");
        if (row == null) {
            throw new Exception("No solution " + solutionID);
        }
        solForm.setSolutionID(solutionID);
        solForm.setTitle(row.getString("TITLE"));
        solForm.setDescription(row.getString("DESCRIPTION"));
        return solForm;
    }

    protected SolutionForm getSolutionForm() throws Exception {
        return new SolutionForm();
    }

    /** Requesters may read solutions unless GlobalConfig (Solution, RequesterAccess) says "false". */
    public boolean checkRequesterCanAccessSolution() throws Exception {
        return !"false".equals(com.adventnet.servicedesk.utils.GlobalConfigUtil.getInstance().getGlobalConfigValue("RequesterAccess", "Solution"));
    }

    /** The summary of the call's solution: its id, title and status. */
    public JSONObject getSummaryJson(APIRequest apiRequest) throws Exception {
        Row row = DataAccess.get("Solution", new Criteria(Column.getColumn("Solution", "SOLUTIONID"), apiRequest.entityId, Criteria.EQUAL)).getRow("Solution");
        if (row == null) {
            throw new SDPAPIException(4007);
        }
        return new JSONObject().put("id", String.valueOf(apiRequest.entityId)).put("title", row.get("TITLE")).put("status", row.get("STATUSID"));
    }

    /** An approved solution that may no longer be shown goes back to Unapproved. */
    public void updateSolutionStatus(Long solutionID) throws Exception {
        UpdateQuery query = new UpdateQueryImpl("Solution");
        query.setCriteria(new Criteria(Column.getColumn("Solution", "SOLUTIONID"), solutionID, Criteria.EQUAL));
        query.setUpdateColumn("STATUSID", SolutionDetailsUtil.getInstance().getSolutionStatusId("Unapproved"));
        DataAccess.update(query);
    }
}

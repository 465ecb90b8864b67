// Stand-in for the help desk platform's ServiceSLAAction: only the members this code calls.
package com.calvodex.servicedesk.setup.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;

/** Service SLAs: an SLADefinition with its rules (SLA_SelectQuery) and escalations (SLAEscalation, EscalateToMediator, EscalateToN). */
public class ServiceSLAAction {

    /** The SLA with its rules and escalations. */
    public SelectQueryImpl createSLASelectQuery(Long slaId) throws Exception {
        SelectQueryImpl query = new SelectQueryImpl(Table.getTable("SLADefinition"));
        query.addJoin(new Join("SLADefinition", "SLA_SelectQuery", new String[]{"SLAID"}, new String[]{"SLAID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("SLADefinition", "SLAEscalation", new String[]{"SLAID"}, new String[]{"SLAID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("SLAEscalation", "EscalateToMediator", new String[]{"ESCALATETOID"}, new String[]{"ESCALATETOID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("EscalateToMediator", "EscalateToN", new String[]{"ESCALATETOID"}, new String[]{"ESCALATETOID"}, Join.LEFT_JOIN));
        query.setCriteria(new Criteria(Column.getColumn("SLADefinition", "SLAID"), slaId, Criteria.EQUAL));
        return query;
    }
}

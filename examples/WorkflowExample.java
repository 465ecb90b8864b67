import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.action.ActionDetail;
import com.calvodex.sdpod.v3api.workflow.action.MSPRequestFieldUpdateActionDispatcher;

import org.json.JSONObject;

/**
 * Does the part of the platform's workflow engine that runs an "update request field" action with
 * the MSP build's dispatcher (MSPRequestFieldUpdateActionDispatcher), as the given user: the
 * request's account contract set by name (the active contract of that name of the request's
 * account), when the action overrides or the request has none.
 * Run from server/bin: java -cp ... -Dserver.home=.. WorkflowExample <userId> <requestId> <contractName> <override true|false>
 */
public class WorkflowExample {
    public static void main(String[] args) throws Exception {
        MDHThreadLocal.setUserId(Long.valueOf(args[0]));
        Long requestId = Long.valueOf(args[1]);
        System.out.println("contract before: " + contract(requestId));
        new MSPRequestFieldUpdateActionDispatcher(new WorkFlowExecutionIO(Entity.getByName("request"), requestId),
                new ActionDetail(new JSONObject().put("accountcontract", new JSONObject().put("name", args[2])), Boolean.parseBoolean(args[3]))).dispatch();
        System.out.println("contract after: " + contract(requestId));
        System.exit(0);
    }

    private static Object contract(Long requestId) throws Exception {
        return DataAccess.get("WorkorderToContract", new Criteria(Column.getColumn("WorkorderToContract", "WORKORDERID"), requestId, Criteria.EQUAL))
                .getFirstValue("WorkorderToContract", "CONTRACTID");
    }
}

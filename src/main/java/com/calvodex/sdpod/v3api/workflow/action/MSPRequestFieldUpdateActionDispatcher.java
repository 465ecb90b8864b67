/*
 * Fills in the account contract id when a workflow field update names a contract, then hands over
 * to the inherited field processing. For the accountcontract field, the contract name in the
 * update is matched against the request's account. The result is written into the update bean
 * before the parent validates and merges it.
 */
package com.calvodex.sdpod.v3api.workflow.action;

import com.adventnet.mspdesk.util.MSPBillingUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.MSPWorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;

import org.json.JSONException;
import org.json.JSONObject;

public class MSPRequestFieldUpdateActionDispatcher extends RequestFieldUpdateActionDispatcher {

	public MSPRequestFieldUpdateActionDispatcher(WorkFlowExecutionIO workFlowExecutionIO, ActionDetail actionDetail) {
		super(workFlowExecutionIO, actionDetail);
	}

	public MSPRequestFieldUpdateActionDispatcher(WorkFlowExecutionIO workFlowExecutionIO, String module, JSONObject inputJSONFromScript) throws JSONException {
		super(workFlowExecutionIO, module, inputJSONFromScript);
	}

	protected EntityBeanObject validateAndPreProcessJSONForField(EntityDOHolder entityDOHolder, Entity entityOfUpdateField, Field field, EntityBeanObject updateJSONForField, EntityBeanObject finalEntityJSONToUpdate, EntityBeanObject existingEntityBeanObjectClone) throws Exception {
		// Only the accountcontract field gets extra handling. Every other field, and a null field,
		// goes straight to the parent call at the end.
		if(field != null && "accountcontract".equals(field.getName())) {
			Long oldContractId = ((MSPWorkOrder) existingEntityBeanObjectClone).getAccountcontractID();
			if (!updateJSONForField.isNull("accountcontract")) {
				JSONObject contractJSON = updateJSONForField.getJSONObject("accountcontract");
				if (!contractJSON.isNull("name")) {
					String contractName = contractJSON.getString("name");
					Long accountId = ((MSPWorkOrder) existingEntityBeanObjectClone).getAccountID();
					if (accountId != null) {
						// The lookup needs both the account id of the existing request and the
						// contract name. If either is missing, the update goes on without a
						// resolved id.
						Long contractId = MSPBillingUtil.getInstance().getActiveContractId(accountId, contractName);
						// The id is set only when a contract was found, it differs from the
						// current one, and either override is on or the request has no contract
						// yet. For example, old 5, resolved 7 and override off leaves the update
						// unchanged. Old null and resolved 7 sets 7.
						if(contractId != null && !contractId.equals(oldContractId) && (fieldUpdateActionDetail.isOverride || oldContractId == null)) {
							((MSPWorkOrder) updateJSONForField).setAccountcontractID(contractId);
						}
					}
				}
			}
		}
		return super.validateAndPreProcessJSONForField(entityDOHolder, entityOfUpdateField, field, updateJSONForField, finalEntityJSONToUpdate, existingEntityBeanObjectClone);
	}
}

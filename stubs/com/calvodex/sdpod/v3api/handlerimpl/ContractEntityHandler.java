// Stand-in for the help desk platform's V3 contract handler: only the members this code calls.
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.SelectQuery;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.entity.Entity;

/** Maintenance contracts (MaintenanceContract): every list is scoped through applyScopingRulesForSelectQuery. */
public class ContractEntityHandler extends DefaultEntityHandler {

    public ContractEntityHandler(Entity entity) {
        super(entity);
    }

    public void applyEntityScope(SelectQuery query) {
        try {
            applyScopingRulesForSelectQuery(query, APIContext.getAPIRequest());
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Narrows a list of contracts; nothing in the base. */
    public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
    }
}

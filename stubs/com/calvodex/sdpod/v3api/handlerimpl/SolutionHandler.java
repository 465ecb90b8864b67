// Stand-in for the help desk platform's V3 handler of solutions (handlerimpl): only the members this code calls.
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import org.json.JSONObject;

/**
 * The solution handler the MSP solution handler extends: the platform's solution work
 * (servicedesk.v3api.handler.SolutionHandler), made with its entity; the bean of a solution by id
 * (get), and the hooks of collection fields, list scoping and history with no rule of their own.
 */
public class SolutionHandler extends com.calvodex.servicedesk.v3api.handler.SolutionHandler {
    protected final Entity entity;

    public SolutionHandler(Entity entity) {
        this.entity = entity;
    }

    /** The solution's bean, as a read answers it before the transformer. */
    public JSONObject get(Long id) throws Exception {
        return convertToJSON(new APIRequest(entity, id, EntityOperation.GET, null, null, null), readRows(entity, id));
    }

    /** The query of a collection field's rows: none of its own (the entity's mapping tables answer). */
    protected SelectQuery getSelectQueryForCollectionField(Field field, Long id) throws Exception {
        return null;
    }

    /** No scoping of the list query beyond the entity's. */
    public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
    }

    /** The column a field of another entity refers to: none of its own. */
    public String getReferringColumnName(Field refField) throws Exception {
        return null;
    }

    /** The criteria of the history list: none of its own. */
    public Criteria getHistoryFilterCriteria(ListInfo input, Long entityId, NavigationInfo navigationInfo) throws Exception {
        return null;
    }
}

// Stand-in for the help desk platform's V3 handler of asset modules (product types): only what this code calls.
package com.calvodex.sdpod.v3api.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.servicedesk.utils.CustomModuleCategoryUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A product type is a custom module of the asset category (EntityDefinition) with its ComponentType
 * row (asset_category, asset_type); its icon is the input icon's id. An update's fields [{name}]
 * gives the module the asset fields of those names (EntityFieldMapping).
 */
public class AssetModuleHandler extends DefaultEntityHandler {

    protected void beforeDBAddOperations(DataObject dataObject, APIRequest request) throws Exception {
        JSONObject input = request.inputData.getInputJSON().getJSONObject(request.entity.getName());
        Row module = dataObject.getFirstRow("EntityDefinition");
        module.set("CATEGORY_NAME", "asset");
        module.set("ICON_ID", (input.optJSONObject("icon") == null) ? null : input.getJSONObject("icon").getLong("id"));
        Row type = new Row("ComponentType");
        type.set("COMPONENTTYPEID", module.get("ENTITY_ID"));
        type.set("RESOURCECATEGORYID", (input.optJSONObject("asset_category") == null) ? null : input.getJSONObject("asset_category").getLong("id"));
        type.set("RESOURCETYPEID", (input.optJSONObject("asset_type") == null) ? null : input.getJSONObject("asset_type").getLong("id"));
        dataObject.addRow(type);
    }

    protected void beforeDBUpdateOperations(DataObject dataObject, APIRequest request) throws Exception {
        JSONArray fields = request.inputData.getInputJSON().getJSONObject(request.entity.getName()).optJSONArray("fields");
        Long categoryId = CustomModuleCategoryUtil.getEntityCategoryID("asset");
        for (int i = 0; fields != null && i < fields.length(); i++) {
            Criteria byName = new Criteria(Column.getColumn("ColumnAliases", "API_NAME"), fields.getJSONObject(i).getString("name"), Criteria.EQUAL)
                    .and(new Criteria(Column.getColumn("ColumnAliases", "CATEGORY_ID"), categoryId, Criteria.EQUAL));
            Row alias = DataAccess.get("ColumnAliases", byName).getRow("ColumnAliases");
            Criteria mapped = new Criteria(Column.getColumn("EntityFieldMapping", "ENTITY_ID"), request.entityId, Criteria.EQUAL)
                    .and(new Criteria(Column.getColumn("EntityFieldMapping", "FIELD_ID"), (alias == null) ? null : alias.get("COLUMNALIASESID"), Criteria.EQUAL));
            if (alias != null && DataAccess.get("EntityFieldMapping", mapped).isEmpty()) {
                Row row = new Row("EntityFieldMapping");
                row.set("ENTITY_ID", request.entityId);
                row.set("FIELD_ID", alias.get("COLUMNALIASESID"));
                dataObject.addRow(row);
            }
        }
    }
}

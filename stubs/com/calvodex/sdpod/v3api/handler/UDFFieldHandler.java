// Stand-in for the help desk platform's V3 handler of user-defined fields: only what this code calls.
package com.calvodex.sdpod.v3api.handler;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.utils.CustomModuleCategoryUtil;

import java.sql.Connection;
import java.sql.Statement;

import org.json.JSONObject;

/**
 * User-defined fields (ColumnAliases rows) of a category (the input's category or module name):
 * lists show those of the category; a new field is a text column of the category's table (user:
 * SDUser, asset: Resources, cmdb: CI), named after its api name (udf_<type>_<id> when none is given).
 */
public class UDFFieldHandler extends DefaultEntityHandler {

    public Criteria getCriteriaForGetList(SelectQuery query, ListInfo listInfo, NavigationInfo navigationInfo, Criteria criteria, Entity entity) throws SDPAPIException {
        try {
            String category = categoryName(com.calvodex.sdpod.v3api.APIContext.getAPIRequest());
            Long categoryId = (category == null) ? null : CustomModuleCategoryUtil.getEntityCategoryID(category);
            // A category without an EntityCategories row: the fields of its table.
            Criteria byCategory = (categoryId != null) ? new Criteria(Column.getColumn("ColumnAliases", "CATEGORY_ID"), categoryId, Criteria.EQUAL)
                    : new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), tableOf(category), Criteria.EQUAL);
            return (category == null) ? criteria : (criteria == null) ? byCategory : criteria.and(byCategory);
        } catch (Exception e) {
            throw new SDPAPIException(4001, e.getMessage());
        }
    }

    protected void beforeDBAddOperations(DataObject dataObject, APIRequest request) throws Exception {
        Row alias = dataObject.getFirstRow("ColumnAliases");
        String category = categoryName(request);
        Long categoryId = (category == null) ? null : CustomModuleCategoryUtil.getEntityCategoryID(category);
        if (categoryId == null) {
            throw new SDPAPIException(4012, "A user-defined field needs a category");
        }
        if (alias.get("API_NAME") == null) {
            alias.set("API_NAME", "udf_" + String.valueOf(alias.get("FIELD_TYPE")).toLowerCase().replaceAll("[^a-z]", "") + "_" + alias.get("COLUMNALIASESID"));
        }
        String table = tableOf(category);
        alias.set("CATEGORY_ID", categoryId);
        alias.set("TABLENAME", table);
        alias.set("COLUMNNAME", RelationalAPI.checkName(alias.getString("API_NAME")).toUpperCase());
        try (Connection conn = RelationalAPI.getInstance().getConnection(); Statement stmt = conn.createStatement()) {
            stmt.executeUpdate("ALTER TABLE " + table + " ADD COLUMN IF NOT EXISTS " + alias.getString("COLUMNNAME") + " VARCHAR(2500)");
        }
        RelationalAPI.getInstance().forgetTable(table);
    }

    /** The name of the input's category (category or module: {name}), or null. */
    private static String categoryName(APIRequest request) {
        JSONObject input = request.inputData.getInputJSON();
        JSONObject own = input.optJSONObject(request.entity.getName());
        JSONObject category = (own != null && own.optJSONObject("category") != null) ? own.getJSONObject("category")
                : (own != null && own.optJSONObject("module") != null) ? own.getJSONObject("module")
                : (input.optJSONObject("category") != null) ? input.getJSONObject("category") : input.optJSONObject("module");
        return (category == null) ? null : category.getString("name");
    }

    /** The table whose columns hold the category's fields. */
    private static String tableOf(String category) {
        return "user".equals(category) ? "SDUser" : "asset".equals(category) ? "Resources" : "CI";
    }
}

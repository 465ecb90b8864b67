// Stand-in for the help desk platform's CustomModuleUtil: only the members this code calls.
package com.calvodex.servicedesk.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.calvodex.common.util.SDModuleDetail;

import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.Predicate;

/** The custom modules (CI types, product types, ...): EntityDefinition rows, in id order; categories are EntityCategories rows. */
public class CustomModuleUtil {

    public static List<SDModuleDetail> getAllModuleListByPredicate(Predicate<SDModuleDetail> predicate) throws Exception {
        List<Row> rows = new ArrayList<>();
        Iterator it = DataAccess.get("EntityDefinition", (Criteria) null).getRows("EntityDefinition");
        while (it.hasNext()) {
            rows.add((Row) it.next());
        }
        rows.sort((a, b) -> a.getLong("ENTITY_ID").compareTo(b.getLong("ENTITY_ID")));
        List<SDModuleDetail> modules = new ArrayList<>();
        for (Row row : rows) {
            SDModuleDetail module = new SDModuleDetail(row);
            if (predicate.test(module)) {
                modules.add(module);
            }
        }
        return modules;
    }

    public static SDModuleDetail getModuleDetails(Long moduleId) throws Exception {
        return module("ENTITY_ID", moduleId);
    }

    public static SDModuleDetail getModuleDetails(String moduleName) throws Exception {
        return module("NAME", moduleName);
    }

    public static String getEntityName(Long moduleId) throws Exception {
        SDModuleDetail module = getModuleDetails(moduleId);
        return (module == null) ? null : module.getName();
    }

    public static Long getEntityID(String moduleName) throws Exception {
        SDModuleDetail module = getModuleDetails(moduleName);
        return (module == null) ? null : module.getId();
    }

    /** The id of the module category of the name. */
    public static Long getCategoryId(String categoryName) throws Exception {
        return CustomModuleCategoryUtil.getEntityCategoryID(categoryName);
    }

    /** Adds an index on the column (named table_column_idx), unless there is one already. */
    public static void addIndexColumn(String tableName, String columnName) throws Exception {
        String index = RelationalAPI.checkName(tableName + "_" + columnName + "_idx");
        try (Connection conn = RelationalAPI.getInstance().getConnection(); Statement stmt = conn.createStatement()) {
            stmt.executeUpdate("CREATE INDEX IF NOT EXISTS " + index + " ON " + RelationalAPI.checkName(tableName) + " (" + RelationalAPI.checkName(columnName) + ")");
        }
    }

    private static SDModuleDetail module(String column, Object value) throws Exception {
        Row row = DataAccess.get("EntityDefinition", new Criteria(Column.getColumn("EntityDefinition", column), value, Criteria.EQUAL)).getRow("EntityDefinition");
        return (row == null) ? null : new SDModuleDetail(row);
    }
}

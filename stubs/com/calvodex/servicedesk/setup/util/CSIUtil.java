// Stand-in for the help desk platform's CSIUtil (category lists): only the members this code calls.
package com.calvodex.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The categories to pick from (CategoryDefinition), cached: getCategories reads them by the query
 * of getModifiedQueryForCSI, caches the list under getCacheKey with the tables of
 * getModifiedTableNameForCSI (dropped when one of them is written), and makes each category's
 * JSON ({id, name}) through getModifiedCategoryObj. A build changes the hooks;
 * getInstance() answers the class registered under CSI_UTIL.
 */
public class CSIUtil {

    public static CSIUtil getInstance() throws Exception {
        CSIUtil util = (CSIUtil) ServiceDeskUtil.getUtilClassInstance("CSI_UTIL", null);
        return (util == null) ? new CSIUtil() : util;
    }

    public JSONArray getCategories() throws Exception {
        String key = getCacheKey();
        JSONArray categories = (JSONArray) CacheUtil.getFromCache(key);
        if (categories == null) {
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("CategoryDefinition"));
            sql.addSelectColumn(Column.getColumn("CategoryDefinition", "*"));
            sql.setCriteria(new com.adventnet.ds.query.Criteria(Column.getColumn("CategoryDefinition", "ISDELETED"), Boolean.TRUE, com.adventnet.ds.query.Criteria.NOT_EQUAL)
                    .or(new com.adventnet.ds.query.Criteria(Column.getColumn("CategoryDefinition", "ISDELETED"), null, com.adventnet.ds.query.Criteria.EQUAL)));
            sql.addSortColumn(new SortColumn(Column.getColumn("CategoryDefinition", "CATEGORYNAME"), true));
            sql = getModifiedQueryForCSI(sql);
            categories = new JSONArray();
            List<Object> seen = new ArrayList<>();
            Iterator rows = DataAccess.get(sql).getRows("CategoryDefinition");
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                if (!seen.contains(row.get("CATEGORYID"))) {
                    seen.add(row.get("CATEGORYID"));
                    categories.put(getModifiedCategoryObj(new JSONObject().put("id", String.valueOf(row.get("CATEGORYID"))).put("name", row.get("CATEGORYNAME"))));
                }
            }
            List<String> tables = new ArrayList<>();
            tables.add("CategoryDefinition");
            CacheUtil.addToCache(key, categories, getModifiedTableNameForCSI(tables));
        }
        return categories;
    }

    protected SelectQueryImpl getModifiedQueryForCSI(SelectQueryImpl sql) throws Exception {
        return sql;
    }

    protected List getModifiedTableNameForCSI(List tableNames) throws Exception {
        return tableNames;
    }

    protected String getCacheKey() throws Exception {
        return "CSI_CATEGORIES";
    }

    protected JSONObject getModifiedCategoryObj(JSONObject categoryobj) throws Exception {
        return categoryobj;
    }
}

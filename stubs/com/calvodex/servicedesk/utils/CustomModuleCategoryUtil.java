// Stand-in for the help desk platform's CustomModuleCategoryUtil: only the members this code calls.
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;

public class CustomModuleCategoryUtil {
    /** The EntityCategories id of the category (cmdb, asset, user, ...), or null. */
    public static Long getEntityCategoryID(String categoryName) throws Exception {
        Row row = DataAccess.get("EntityCategories", new Criteria(Column.getColumn("EntityCategories", "NAME"), categoryName, Criteria.EQUAL)).getRow("EntityCategories");
        return (row == null) ? null : row.getLong("CATEGORY_ID");
    }
}

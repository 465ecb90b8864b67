// Stand-in for the help desk platform's AssetUtil: only the members this code calls.
package com.adventnet.servicedesk.asset.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;

public class AssetUtil {
    private static AssetUtil instance = null;

    public static synchronized AssetUtil getInstance() {
        if (instance == null) {
            instance = new AssetUtil();
        }
        return instance;
    }

    /** The site of a department (DepartmentDefinition.SITEID), or null. */
    public Long getSiteDepartment(Long deptId) throws Exception {
        Row row = DataAccess.get("DepartmentDefinition", new Criteria(Column.getColumn("DepartmentDefinition", "DEPTID"), deptId, Criteria.EQUAL)).getRow("DepartmentDefinition");
        return (row == null) ? null : (Long) row.get("SITEID");
    }
}

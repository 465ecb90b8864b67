// Stand-in for the help desk platform's V3 API DepartmentApiUtil: only the members this code calls.
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;

public class DepartmentApiUtil {
    private static DepartmentApiUtil instance = null;

    public static synchronized DepartmentApiUtil getInstance() {
        if (instance == null) {
            instance = new DepartmentApiUtil();
        }
        return instance;
    }

    /** The site of the department (DepartmentDefinition.SITEID), or null. */
    public Long getSite(Long deptId) throws Exception {
        Row row = DataAccess.get("DepartmentDefinition", new Criteria(Column.getColumn("DepartmentDefinition", "DEPTID"), deptId, Criteria.EQUAL)).getRow("DepartmentDefinition");
        return (row == null) ? null : row.getLong("SITEID");
    }
}

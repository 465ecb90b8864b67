// Stand-in for the help desk platform's CMDBUtil: only the members this code calls.
package com.adventnet.servicedesk.cmdb.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;

/**
 * Configuration items: CI types are the rows of CIType (TYPENAME as shown now, DEFAULTNAME the name
 * the product gave it); a user's CI is SDUser.CIID, a CI's type CI.CITYPEID.
 */
public class CMDBUtil {
    private static CMDBUtil instance = null;

    public static synchronized CMDBUtil getInstance() {
        if (instance == null) {
            instance = new CMDBUtil();
        }
        return instance;
    }

    /** The present name of the CI type the product named so; the name itself when no type has that default name. */
    public String getEditedCIType(String defaultName) throws Exception {
        Row row = DataAccess.get("CIType", new Criteria(Column.getColumn("CIType", "DEFAULTNAME"), defaultName, Criteria.EQUAL)).getRow("CIType");
        return (row == null) ? defaultName : (String) row.get("TYPENAME");
    }

    /** The id of the CI type of that name, or null. */
    public Long getCITypeId(String typeName) throws Exception {
        Row row = DataAccess.get("CIType", new Criteria(Column.getColumn("CIType", "TYPENAME"), typeName, Criteria.EQUAL)).getRow("CIType");
        return (row == null) ? null : (Long) row.get("CITYPEID");
    }

    public Long getCIIDForUser(Long userId) throws Exception {
        Row row = DataAccess.get("SDUser", new Criteria(Column.getColumn("SDUser", "USERID"), userId, Criteria.EQUAL)).getRow("SDUser");
        return (row == null) ? null : row.getLong("CIID");
    }

    public Long getCITypeId(Long ciId) throws Exception {
        Row row = DataAccess.get("CI", new Criteria(Column.getColumn("CI", "CIID"), ciId, Criteria.EQUAL)).getRow("CI");
        return (row == null) ? null : row.getLong("CITYPEID");
    }
}

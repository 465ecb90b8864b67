// Stand-in for the help desk platform's CMDBUtil: only the members this code calls.
package com.adventnet.servicedesk.cmdb.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;

import java.util.Arrays;

/**
 * The CMDB's metadata and relationships: CI types (CIType: TYPENAME as shown now, DEFAULTNAME the
 * name the product gave it), their attributes (Attributes:
 * ATTRIBUTEID, ATTRIBUTE, COLUMNNAME, DATATYPEID, TYPEOFFIELD) and data types
 * (AttributeDataType), the CI of a user (SDUser.CIID), a CI's type (CI.CITYPEID) and of a department
 * (DepartmentDefinition.CIID), and the relationships between CIs (CIRelationships).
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

    /** The type of the CI (CI.CITYPEID), or null. */
    public Long getCITypeId(Long ciId) throws Exception {
        Row row = DataAccess.get("CI", new Criteria(Column.getColumn("CI", "CIID"), ciId, Criteria.EQUAL)).getRow("CI");
        return (row == null) ? null : row.getLong("CITYPEID");
    }

    /** The Attributes rows of a CI type, kept until Attributes changes. */
    public DataObject getCITypeAttrDOFromCache(Long ciTypeId) throws Exception {
        String key = "CITypeAttributes_" + ciTypeId;
        DataObject attributes = (DataObject) CacheUtil.getFromCache(key);
        if (attributes == null) {
            attributes = DataAccess.get("Attributes", new Criteria(Column.getColumn("Attributes", "CITYPEID"), ciTypeId, Criteria.EQUAL));
            CacheUtil.addToCache(key, attributes, Arrays.asList("Attributes"));
        }
        return attributes;
    }

    public String getDataType(Integer dataTypeId) throws Exception {
        Row row = DataAccess.get("AttributeDataType", new Criteria(Column.getColumn("AttributeDataType", "DATATYPEID"), dataTypeId, Criteria.EQUAL)).getRow("AttributeDataType");
        return (row == null) ? null : (String) row.get("DATATYPE");
    }

    /** The data type of the attribute stored in the column, or "" for none. */
    public String getDataTypeIdFromAttributes(String columnName) throws Exception {
        Row row = DataAccess.get("Attributes", new Criteria(Column.getColumn("Attributes", "COLUMNNAME"), columnName, Criteria.EQUAL, false)).getRow("Attributes");
        String type = (row == null) ? null : getDataType((Integer) row.get("DATATYPEID"));
        return (type == null) ? "" : type;
    }

    public Long getCIIDForUser(Long userId) throws Exception {
        Row row = DataAccess.get("SDUser", new Criteria(Column.getColumn("SDUser", "USERID"), userId, Criteria.EQUAL)).getRow("SDUser");
        return (row == null) ? null : (Long) row.get("CIID");
    }

    /** Adds to the DataObject the relationship of the user's CI to the department's CI, where both have one. */
    public DataObject addUserDeptRelationships(DataObject dataObject, Long deptId, Long userCIId) throws Exception {
        Row dept = DataAccess.get("DepartmentDefinition", new Criteria(Column.getColumn("DepartmentDefinition", "DEPTID"), deptId, Criteria.EQUAL)).getRow("DepartmentDefinition");
        Object deptCIId = (dept == null) ? null : dept.get("CIID");
        if (userCIId != null && deptCIId != null) {
            Row relation = new Row("CIRelationships");
            relation.set("CIID", userCIId);
            relation.set("OBJECTCIID", deptCIId);
            relation.set("RELATIONSHIP", "Department");
            dataObject.addRow(relation);
        }
        return dataObject;
    }
}

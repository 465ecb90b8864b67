// Stand-in for the help desk platform's V3 CMDBApiUtil: only the members this code calls.
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.Iterator;

import org.json.JSONObject;

/**
 * CI attributes in V3 beans: the values (CIAttributeValues) of the CI of a bean (the CIID of
 * its PortalAccounts row for an account) go under "ci_<type>ci_fields", each keyed
 * udf_<kind>_<attribute id> (kind: date, pick, mline, long or sline, from the data type and
 * field type).
 */
public class CMDBApiUtil {
    private static CMDBApiUtil instance = null;

    public static synchronized CMDBApiUtil getInstance() {
        if (instance == null) {
            instance = new CMDBApiUtil();
        }
        return instance;
    }

    public void getCIAttributesData(EntityBeanObject eob, Long ciTypeId, Entity entity) throws Exception {
        Row portal = DataAccess.get("PortalAccounts", new Criteria(Column.getColumn("PortalAccounts", "ACCOUNTID"), eob.getId(), Criteria.EQUAL)).getRow("PortalAccounts");
        Object ciId = (portal == null) ? null : portal.get("CIID");
        if (ciId == null || ciTypeId == null) {
            return;
        }
        JSONObject fields = new JSONObject();
        DataObject attributes = CMDBUtil.getInstance().getCITypeAttrDOFromCache(ciTypeId);
        Iterator rows = attributes.getRows("Attributes");
        while (rows.hasNext()) {
            Row attribute = (Row) rows.next();
            Row value = DataAccess.get("CIAttributeValues", new Criteria(Column.getColumn("CIAttributeValues", "CIID"), ciId, Criteria.EQUAL)
                    .and(new Criteria(Column.getColumn("CIAttributeValues", "ATTRIBUTEID"), attribute.get("ATTRIBUTEID"), Criteria.EQUAL))).getRow("CIAttributeValues");
            String kind = kind(CMDBUtil.getInstance().getDataType((Integer) attribute.get("DATATYPEID")), String.valueOf(attribute.get("TYPEOFFIELD")));
            if (kind != null) {
                fields.put("udf_" + kind + "_" + attribute.get("ATTRIBUTEID"), (value == null || value.get("VALUE") == null) ? JSONObject.NULL : value.get("VALUE"));
            }
        }
        eob.put("ci_" + entity.getName() + "ci_fields", fields);
    }

    private static String kind(String dataType, String typeOfField) {
        if ("DateTime".equals(dataType)) {
            return "date";
        }
        if ("Long".equals(dataType)) {
            return "long";
        }
        return "pick-list".equals(typeOfField) ? "pick" : "multi-line".equals(typeOfField) ? "mline" : "sline";
    }
}

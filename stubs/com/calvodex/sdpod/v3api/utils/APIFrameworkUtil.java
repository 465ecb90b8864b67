// Stand-in for the help desk platform's V3 API APIFrameworkUtil: only the members this code calls.
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Criteria;

/** Criteria joined where either may be missing. */
public class APIFrameworkUtil {

    public static Criteria mergeCriteria(Criteria first, Criteria second) {
        return mergeCriteria(first, second, true);
    }

    /** first AND second (isAnd) or first OR second; a missing one gives the other. */
    public static Criteria mergeCriteria(Criteria first, Criteria second, boolean isAnd) {
        if (first == null) {
            return second;
        }
        if (second == null) {
            return first;
        }
        return isAnd ? first.and(second) : first.or(second);
    }

    /**
     * The id of the value a bean gives a field that refers to another entity: its "id", else the
     * referred row whose name is the bean's "name"; 4001 when there is none.
     */
    public static Long checkAllowedValueAndGetId(com.calvodex.sdpod.v3api.entity.Entity entity, com.calvodex.sdpod.v3api.entity.Field field, Long entityId,
            org.json.JSONObject value, Object currentValue) throws Exception {
        if (value.has("id") && !value.isNull("id")) {
            return Long.valueOf(value.get("id").toString());
        }
        com.calvodex.sdpod.v3api.entity.Entity referred = field.getRefEntity();
        com.calvodex.sdpod.v3api.entity.Field name = referred.getField("name");
        com.adventnet.persistence.Row row = (name == null) ? null : com.adventnet.persistence.DataAccess.get(name.getTableName(),
                new Criteria(com.adventnet.ds.query.Column.getColumn(name.getTableName(), name.getColumnName()), value.optString("name"), Criteria.EQUAL)).getRow(name.getTableName());
        if (row == null) {
            throw new com.calvodex.sdpod.v3api.SDPAPIException("sdp.api.v3.validation.invalidvalue", 4001, field.getName());
        }
        return row.getLong(referred.getIdColumn());
    }

    /** The parent of a V3 path /{parent plural}/{id}/.../{plural}/{id}: the entity and id before the last pair (none for a top-level path). */
    public static com.calvodex.sdpod.v3api.handler.NavigationInfo getNavigationInfo(String url) {
        String[] parts = url.replaceAll("^/+|/+$", "").split("/");
        if (parts.length < 4) {
            return new com.calvodex.sdpod.v3api.handler.NavigationInfo(null, null);
        }
        String plural = parts[parts.length - 4];
        com.calvodex.sdpod.v3api.entity.Entity parent = com.calvodex.sdpod.v3api.entity.Entity.getByName(plural.endsWith("s") ? plural.substring(0, plural.length() - 1) : plural);
        return new com.calvodex.sdpod.v3api.handler.NavigationInfo(parent, Long.valueOf(parts[parts.length - 3]));
    }
}

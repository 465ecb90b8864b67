// Stand-in for the help desk platform's WOTemplateUtil: only the members this code calls.
package com.adventnet.servicedesk.utils;

import com.calvodex.servicedesk.utils.ServiceCatalogUtil;

/** Request templates: a service (catalog) template or an incident template. */
public class WOTemplateUtil {
    private static WOTemplateUtil instance = null;

    public static synchronized WOTemplateUtil getInstance() {
        if (instance == null) {
            instance = new WOTemplateUtil();
        }
        return instance;
    }

    public Boolean isCatalogTemplate(Long templateId) throws Exception {
        return ServiceCatalogUtil.getInstance().isCatalogTemplate(templateId);
    }

    /**
     * The fields of the request's form: each column of its WorkOrder row, then of its
     * WorkOrderStates row, in column order (the primary key hidden, position -1; a name met twice
     * once), its display name the key sdp.requests.field.<column>, its type the name in lower case; the form names the requester
     * REQUESTERDETAILS, the group GROUPID and the technician TECHNICIANID; a status or priority
     * field offers the StatusDefinition or PriorityDefinition names.
     */
    public java.util.ArrayList getWOFieldDetails(Object form, String woId, String mode) throws Exception {
        java.util.ArrayList fields = new java.util.ArrayList();
        java.util.List<com.adventnet.persistence.Row> formRows = new java.util.ArrayList<>();
        for (String table : new String[]{"WorkOrder", "WorkOrderStates"}) {
            com.adventnet.persistence.Row row = com.adventnet.persistence.DataAccess.get(table, new com.adventnet.ds.query.Criteria(com.adventnet.ds.query.Column.getColumn(table, "WORKORDERID"), Long.valueOf(woId), com.adventnet.ds.query.Criteria.EQUAL)).getRow(table);
            if (row == null && formRows.isEmpty()) {
                return fields;
            } else if (row != null) {
                formRows.add(row);
            }
        }
        java.util.Map<String, String> formNames = java.util.Map.of("REQUESTERID", "REQUESTERDETAILS", "QUEUEID", "GROUPID", "OWNERID", "TECHNICIANID");
        java.util.Set<String> names = new java.util.HashSet<>();
        int position = 0;
        for (com.adventnet.persistence.Row row : formRows) for (Object column : row.getColumns()) {
            String name = formNames.getOrDefault(((String) column).toUpperCase(java.util.Locale.ROOT), ((String) column).toUpperCase(java.util.Locale.ROOT));
            if (!names.add(name)) {
                continue;
            }
            Object value = row.get((String) column);
            com.adventnet.servicedesk.common.FieldDetail field = new com.adventnet.servicedesk.common.FieldDetail(name, value, (value instanceof Number) ? "Long" : "String",
                    "sdp.requests.field." + name.toLowerCase(java.util.Locale.ROOT), "WORKORDERID".equals(name) ? -1 : position++);
            field.setType(name.toLowerCase(java.util.Locale.ROOT));
            String optionTable = "STATUSID".equals(name) ? "StatusDefinition" : "PRIORITYID".equals(name) ? "PriorityDefinition" : null;
            if (optionTable != null) {
                java.util.ArrayList options = new java.util.ArrayList();
                java.util.Iterator rows = com.adventnet.persistence.DataAccess.get(optionTable, (com.adventnet.ds.query.Criteria) null).getRows(optionTable);
                while (rows.hasNext()) {
                    com.adventnet.persistence.Row option = (com.adventnet.persistence.Row) rows.next();
                    options.add(new com.adventnet.servicedesk.helpdesk.CommonListForm(String.valueOf(option.get(name)), (String) option.get("STATUSID".equals(name) ? "STATUSNAME" : "PRIORITYNAME")));
                }
                field.setAllowedValues(options);
            }
            fields.add(field);
        }
        return fields;
    }
}

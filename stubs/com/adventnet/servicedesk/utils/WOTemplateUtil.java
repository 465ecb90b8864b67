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
     * The fields of the request's form: each column of its WorkOrder row, in column order (the
     * primary key hidden, position -1), its display name the key sdp.requests.field.<column>; a
     * status or priority field offers the StatusDefinition or PriorityDefinition names.
     */
    public java.util.ArrayList getWOFieldDetails(Object form, String woId, String mode) throws Exception {
        java.util.ArrayList fields = new java.util.ArrayList();
        com.adventnet.persistence.Row row = com.adventnet.persistence.DataAccess.get("WorkOrder", new com.adventnet.ds.query.Criteria(com.adventnet.ds.query.Column.getColumn("WorkOrder", "WORKORDERID"), Long.valueOf(woId), com.adventnet.ds.query.Criteria.EQUAL)).getRow("WorkOrder");
        if (row == null) {
            return fields;
        }
        int position = 0;
        for (Object column : row.getColumns()) {
            String name = ((String) column).toUpperCase(java.util.Locale.ROOT);
            Object value = row.get((String) column);
            com.adventnet.servicedesk.common.FieldDetail field = new com.adventnet.servicedesk.common.FieldDetail(name, value, (value instanceof Number) ? "Long" : "String",
                    "sdp.requests.field." + name.toLowerCase(java.util.Locale.ROOT), "WORKORDERID".equals(name) ? -1 : position++);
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

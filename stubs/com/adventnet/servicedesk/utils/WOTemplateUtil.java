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

    /** The default request template (RequestTemplate_List "Default Request"), or null. */
    public Long getDefaultTemplateID() throws Exception {
        com.adventnet.persistence.Row row = com.adventnet.persistence.DataAccess.get("RequestTemplate_List", new com.adventnet.ds.query.Criteria(com.adventnet.ds.query.Column.getColumn("RequestTemplate_List", "TEMPLATENAME"), "Default Request", com.adventnet.ds.query.Criteria.EQUAL)).getRow("RequestTemplate_List");
        return (row == null) ? null : (Long) row.get("TEMPLATEID");
    }

    /**
     * The fields of the template's form (RequestTemplateFields): FIELDOBJECT field name to
     * column, REVFIELDOBJECT column to field name.
     */
    public org.json.JSONObject getFieldJSON(String module, Long templateId, javax.servlet.http.HttpServletRequest request) throws Exception {
        org.json.JSONObject fields = new org.json.JSONObject();
        org.json.JSONObject reverse = new org.json.JSONObject();
        java.util.Iterator rows = com.adventnet.persistence.DataAccess.get("RequestTemplateFields", new com.adventnet.ds.query.Criteria(com.adventnet.ds.query.Column.getColumn("RequestTemplateFields", "TEMPLATEID"), templateId, com.adventnet.ds.query.Criteria.EQUAL)).getRows("RequestTemplateFields");
        while (rows.hasNext()) {
            com.adventnet.persistence.Row row = (com.adventnet.persistence.Row) rows.next();
            fields.put((String) row.get("FIELDNAME"), row.get("COLUMNNAME"));
            reverse.put((String) row.get("COLUMNNAME"), row.get("FIELDNAME"));
        }
        return new org.json.JSONObject().put("FIELDOBJECT", fields).put("REVFIELDOBJECT", reverse);
    }

    /**
     * The form rules of the template (TemplateRules) for the user type and operation (a rule of
     * none: for all) that apply to the account the MSP layer put on the thread
     * (MSPCustomThreadLocal "ruleAccountID"; a rule of no ACCOUNTID applies to all): {rules: [{ruleId, ruleName}]}.
     */
    public org.json.JSONObject getTemplateRules(long templateId, String module, String userType, String operation) throws Exception {
        Object account = com.adventnet.mspdesk.servlet.MSPCustomThreadLocal.get("ruleAccountID");
        org.json.JSONArray rules = new org.json.JSONArray();
        java.util.Iterator rows = com.adventnet.persistence.DataAccess.get("TemplateRules", new com.adventnet.ds.query.Criteria(com.adventnet.ds.query.Column.getColumn("TemplateRules", "TEMPLATEID"), templateId, com.adventnet.ds.query.Criteria.EQUAL)).getRows("TemplateRules");
        while (rows.hasNext()) {
            com.adventnet.persistence.Row row = (com.adventnet.persistence.Row) rows.next();
            boolean forAccount = row.get("ACCOUNTID") == null || String.valueOf(row.get("ACCOUNTID")).equals(String.valueOf(account));
            if (forAccount && matches(row.get("USERTYPE"), userType) && matches(row.get("OPERATION"), operation)) {
                rules.put(new org.json.JSONObject().put("ruleId", row.get("RULEID")).put("ruleName", row.get("RULENAME")));
            }
        }
        return new org.json.JSONObject().put("rules", rules);
    }

    private static boolean matches(Object ruleValue, String asked) {
        return ruleValue == null || asked == null || ruleValue.toString().equalsIgnoreCase(asked);
    }
}

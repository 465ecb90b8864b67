// Stand-in for the help desk platform's custom report builder: only the members this code calls.
package com.adventnet.servicedesk.reports.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.Locale;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

/**
 * A custom report being built for a user: its module (Report_Modules), its properties (title,
 * account_id, site_id...) and the hooks that scope its SQL. Request reports are scoped by site
 * through addSiteCriteriaForRequestReport.
 */
public class CustomReportDesigner {
    private Long userId;
    private Long moduleId;
    private Properties properties;

    /** A new designer (one per report) of the class conf/util-classes.conf names under CUSTOM_REPORT_DESIGNER, else of this class. */
    public static CustomReportDesigner newInstance() throws Exception {
        Object configured = com.adventnet.servicedesk.utils.ServiceDeskUtil.getUtilClassInstance("CUSTOM_REPORT_DESIGNER", null);
        return (configured == null) ? new CustomReportDesigner() : (CustomReportDesigner) configured.getClass().getDeclaredConstructor().newInstance();
    }

    /** The report of the module (Report_Modules MODULE_ID) that the user builds with the properties. */
    public void setReportDetails(Long userId, Long moduleId, Properties properties) {
        this.userId = userId;
        this.moduleId = moduleId;
        this.properties = properties;
    }

    public Properties getProperties() {
        return properties;
    }

    public Long getUserId() {
        return userId;
    }

    public Object getModuleID() {
        return moduleId;
    }

    /** The module's name (MODULE_NAME, a resource key such as sdp.header.requests). */
    public String getSelectedModuleName() {
        try {
            Row row = DataAccess.get("Report_Modules", new Criteria(Column.getColumn("Report_Modules", "MODULE_ID"), moduleId, Criteria.EQUAL)).getRow("Report_Modules");
            return (row == null) ? null : row.getString("MODULE_NAME");
        } catch (Exception e) {
            return null;
        }
    }

    /** The report's title (property title). */
    public String getReportTitle(boolean forSavingReport) {
        return (properties == null) ? null : properties.getProperty("title");
    }

    /** The report's SQL as the user may see it: request reports are scoped by site. */
    public SelectQueryImpl alterCustomReportSQL(SelectQueryImpl sql, Long ownerId) throws Exception {
        if (workOrderTableAliasName(sql) != null) {
            addSiteCriteriaForRequestReport(sql, ownerId, null);
        }
        return sql;
    }

    /** The alias of WorkOrder in the query, or null. */
    public String workOrderTableAliasName(SelectQueryImpl sql) {
        for (Table table : sql.getTableList()) {
            if ("WorkOrder".equalsIgnoreCase(table.getTableName())) {
                return table.getTableAlias();
            }
        }
        return null;
    }

    protected void addSiteCriteriaForRequestReport(SelectQueryImpl sql, Long userId, Criteria shareCriteria) throws Exception {
    }

    public void addSiteCriteria(SelectQueryImpl sql, Criteria customcriteria, Long userId, String tableName, String table, boolean joinWithORoperator) throws Exception {
    }

    /** Adds the columns of the report's module to its plain and chart queries; none in the base. */
    public void addMSPAggrigateColumn(SelectQueryImpl sql, SelectQueryImpl sqlChart) throws Exception {
    }

    /** The sub-report of the id (its SubReportDisplayItems row) that the report shows. */
    public DataObject getSubReport(Long subReportId) throws Exception {
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("SubReportDisplayItems"));
        sql.addSelectColumn(Column.getColumn("SubReportDisplayItems", "*"));
        sql.setCriteria(new Criteria(Column.getColumn("SubReportDisplayItems", "SUBREPORT_ID"), subReportId, Criteria.EQUAL));
        return fetchSubReportsFromSQL(sql);
    }

    /** The sub-reports the query reads. */
    protected DataObject fetchSubReportsFromSQL(SelectQueryImpl sql) throws Exception {
        return DataAccess.get(sql);
    }

    public Locale getLocale(HttpServletRequest req) throws Exception {
        return Locale.getDefault();
    }

    /** The report in the format (HTML, ...): the renderer is not here, so a page of the report's user and properties. */
    public java.io.ByteArrayOutputStream export(String format) throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        StringBuilder page = new StringBuilder("<html><body><p>Report of user ").append(userId).append(" (").append(format).append(")</p><ul>");
        if (properties != null) {
            for (String name : new java.util.TreeSet<>(properties.stringPropertyNames())) {
                page.append("<li>").append(name).append(": ").append(properties.getProperty(name)).append("</li>");
            }
        }
        out.write(page.append("</ul></body></html>").toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
        return out;
    }
}

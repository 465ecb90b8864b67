// Stand-in for the help desk platform's ReportUtil: only the members this code calls.
package com.adventnet.servicedesk.reports.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

/** The per-user properties of reports (UserReportProperties: PROPKEY, PROPVALUE). */
public class ReportUtil {
    private static ReportUtil instance = null;

    public static synchronized ReportUtil getInstance() {
        if (instance == null) {
            instance = new ReportUtil();
        }
        return instance;
    }

    public void setUserReportProperties(String key, String value) throws Exception {
        DataObject stored = DataAccess.get("UserReportProperties", new Criteria(Column.getColumn("UserReportProperties", "PROPKEY"), key, Criteria.EQUAL));
        Row row = stored.getRow("UserReportProperties");
        if (row == null) {
            row = new Row("UserReportProperties");
            row.set("PROPKEY", key);
            stored.addRow(row);
        }
        row.set("PROPVALUE", value);
        DataAccess.update(stored);
    }

    /** A report value with the entities stored for &, <, >, " and ' turned back into the characters. */
    public String revertSpecialCharacters(String text) {
        return (text == null) ? null : text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&");
    }

    /** The property's value, or null. */
    public String getUserReportProperty(String key) throws Exception {
        Row row = DataAccess.get("UserReportProperties", new Criteria(Column.getColumn("UserReportProperties", "PROPKEY"), key, Criteria.EQUAL)).getRow("UserReportProperties");
        return (row == null) ? null : (String) row.get("PROPVALUE");
    }

    // ---- members of 009_com ----

    public Object getUserReportProperties(String key) throws Exception {
        return getUserReportProperty(key);
    }

    /** Forgets the report properties of the user (the keys that begin with the user id and _). */
    public void clearUserProperties(Long userId) throws Exception {
        DataAccess.delete(new Criteria(Column.getColumn("UserReportProperties", "PROPKEY"), userId + "_*", Criteria.LIKE));
    }

    /** The reports of the module (CustomReports whose MODULE is the Report_Modules name of the id): report id to name. */
    public java.util.HashMap getSummarySubReports(Long moduleId) throws Exception {
        Row module = DataAccess.get("Report_Modules", new Criteria(Column.getColumn("Report_Modules", "MODULE_ID"), moduleId, Criteria.EQUAL)).getRow("Report_Modules");
        java.util.HashMap reports = new java.util.LinkedHashMap();
        if (module != null) {
            java.util.Iterator rows = DataAccess.get("CustomReports", new Criteria(Column.getColumn("CustomReports", "MODULE"), module.get("MODULE_NAME"), Criteria.EQUAL)).getRows("CustomReports");
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                reports.put(row.get("REPORTID"), row.get("REPORTNAME"));
            }
        }
        return reports;
    }

    /** The designer of the report the user has open (the renderer is not here: the designer exports what it was given). */
    public CustomReportDesigner getDesignerObject(Long userId, javax.servlet.http.HttpServletRequest request) throws Exception {
        CustomReportDesigner designer = CustomReportDesigner.newInstance();
        java.util.Properties properties = new java.util.Properties();
        for (java.util.Map.Entry<String, String[]> parameter : request.getParameterMap().entrySet()) {
            properties.setProperty(parameter.getKey(), String.join(",", parameter.getValue()));
        }
        designer.setReportDetails(userId, null, properties);
        return designer;
    }

    /** Writes the stream's bytes as the file, making its folder first. */
    public void writeStreamToFile(java.io.ByteArrayOutputStream stream, String path) throws Exception {
        java.io.File file = new java.io.File(path);
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        java.nio.file.Files.write(file.toPath(), stream.toByteArray());
    }
}

// Stand-in for the help desk platform's ErrorLogUtil: only the members this code calls.
package com.adventnet.servicedesk.utils;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/** The system log: a SystemLog row per entry, its attached files as SystemLogAttachment rows mapped to the entry. */
public class ErrorLogUtil {
    private static ErrorLogUtil instance = null;

    public static synchronized ErrorLogUtil getInstance() {
        if (instance == null) {
            instance = new ErrorLogUtil();
        }
        return instance;
    }

    public void populateCommonSystemLog(String module, String subModule, String message, String details, int severity, int type) throws Exception {
        populateSystemLogRetID(module, subModule, message, details, severity, type, null);
    }

    public Long populateCommonSystemLogRetID(String module, String subModule, String message, String details, int severity, int type) throws Exception {
        return populateSystemLogRetID(module, subModule, message, details, severity, type, null);
    }

    public Long populateSystemLogRetID(String module, String subModule, String message, String details, int severity, int type) throws Exception {
        return populateSystemLogRetID(module, subModule, message, details, severity, type, null);
    }

    /** Writes the entry (for the user, when one is given) and answers its LOGID. */
    public Long populateSystemLogRetID(String module, String subModule, String message, String details, int severity, int type, Long userId) throws Exception {
        Row row = new Row("SystemLog");
        row.set("MODULE", module);
        row.set("SUBMODULE", subModule);
        row.set("MESSAGE", message);
        row.set("DETAILS", details);
        row.set("SEVERITY", severity);
        row.set("LOGTYPE", type);
        row.set("USERID", userId);
        DataObject dataObject = DataAccess.constructDataObject();
        dataObject.addRow(row);
        DataAccess.add(dataObject);
        return row.getLong("LOGID");
    }

    /** Stores the files of details.get("attDetails") (file name to path) as attachments; answers their ids, or null when there are none. */
    public ArrayList addAndRetAttachmentIdCommon(Long errorId, HashMap details) throws Exception {
        Map<?, ?> files = (Map<?, ?>) details.get("attDetails");
        if (files == null || files.isEmpty()) {
            return null;
        }
        ArrayList<Row> rows = new ArrayList<>();
        DataObject dataObject = DataAccess.constructDataObject();
        for (Map.Entry<?, ?> file : files.entrySet()) {
            Row row = new Row("SystemLogAttachment");
            row.set("FILENAME", String.valueOf(file.getKey()));
            row.set("FILEPATH", new File(String.valueOf(file.getValue())).getPath());
            dataObject.addRow(row);
            rows.add(row);
        }
        DataAccess.add(dataObject);
        ArrayList<Long> ids = new ArrayList<>();
        for (Row row : rows) {
            ids.add(row.getLong("ATTACHMENTID"));
        }
        return ids;
    }

    public void addErroidAttachmentMapping(Long errorId, ArrayList attachmentIds) throws Exception {
        DataObject dataObject = DataAccess.constructDataObject();
        for (Object id : attachmentIds) {
            Row row = new Row("ErrorLogAttachmentMapping");
            row.set("LOGID", errorId);
            row.set("ATTACHMENTID", id);
            dataObject.addRow(row);
        }
        DataAccess.add(dataObject);
    }
}

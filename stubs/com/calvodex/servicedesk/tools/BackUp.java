// Stand-in for the help desk platform's BackUp tool: only the members this code calls.
package com.calvodex.servicedesk.tools;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipOutputStream;

/** The backup tool is not part of this program; a file backup here is an empty archive of the given name. */
public class BackUp {
    private static BackUp instance = null;

    public static synchronized BackUp getInstance() {
        if (instance == null) {
            instance = new BackUp();
        }
        return instance;
    }

    public void dbMigrationFileBackup(String folder, String fileName) throws Exception {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(folder, fileName)))) {
            zip.setComment("file backup for DB migration");
        }
    }
}

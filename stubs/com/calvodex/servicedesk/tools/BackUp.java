// Stand-in for the help desk platform's BackUp tool: only the members this code calls.
package com.calvodex.servicedesk.tools;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The backup tool is not part of this program; a file backup here is an empty archive of the given
 * name, and the backup before an upgrade archives the conf folder of the home into backup/.
 */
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

    /** Archives conf/ of the home into backup/conf_backup_(time).zip. */
    public void backupDuringUpgrade() throws Exception {
        File home = new File(System.getProperty("server.dir", System.getProperty("user.dir")));
        File folder = new File(home, "backup");
        folder.mkdirs();
        Path conf = new File(home, "conf").toPath();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(folder, "conf_backup_" + System.currentTimeMillis() + ".zip")));
             Stream<Path> files = Files.walk(conf)) {
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                zip.putNextEntry(new ZipEntry("conf/" + conf.relativize(file).toString().replace(File.separatorChar, '/')));
                Files.copy(file, zip);
                zip.closeEntry();
            }
        }
    }
}

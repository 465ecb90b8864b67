// Stand-in for the help desk platform's DetailedMSPSupportZipUtil: only the members this code calls.
package com.adventnet.servicedesk.helpdesk.action;

import com.adventnet.db.api.RelationalAPI;
import com.zoho.conf.Configuration;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The support file: a zip of the server home's logs (logs/) written to support/&lt;name&gt; of the
 * server home; the table data logged for a performance analysis is each table's row count.
 */
public class DetailedMSPSupportZipUtil {
    private static final Logger LOGGER = Logger.getLogger(DetailedMSPSupportZipUtil.class.getName());

    /** A new file name: DetailedMSPSupportFile_&lt;epoch milliseconds&gt;.zip. */
    public static String getFileName() {
        return "DetailedMSPSupportFile_" + System.currentTimeMillis() + ".zip";
    }

    public static void createSupportZip(String fileName) throws Exception {
        Path home = Path.of(Configuration.getString("server.home"));
        Path logs = home.resolve("logs");
        File zip = home.resolve("support").resolve(fileName).toFile();
        zip.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            if (Files.isDirectory(logs)) {
                try (Stream<Path> files = Files.walk(logs)) {
                    for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                        out.putNextEntry(new ZipEntry("logs/" + logs.relativize(file).toString().replace(File.separatorChar, '/')));
                        Files.copy(file, out);
                        out.closeEntry();
                    }
                }
            }
        }
        LOGGER.log(Level.INFO, "Support file {0} written", zip);
    }

    public static void logTableData() throws Exception {
        try (Connection conn = RelationalAPI.getInstance().getConnection(); Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery("SELECT relname, n_live_tup FROM pg_stat_user_tables ORDER BY relname")) {
            while (rs.next()) {
                LOGGER.log(Level.INFO, "Table {0}: {1} rows", new Object[]{rs.getString(1), rs.getLong(2)});
            }
        }
    }
}

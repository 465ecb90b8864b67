// Stand-in for the HA framework's DataBaseHAUtil: only the members this code calls.
package com.zoho.mickey.ha.db;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.zoho.mickey.ha.HAUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

/** Database HA state: a status per node (DBHAStatus) and the replication entry of the local PostgreSQL. */
public class DataBaseHAUtil {

    /** Sets the status key of the node; a null value clears it. */
    public static void updateStatus(String key, String ip, String value) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("DBHAStatus", "IP"), ip, Criteria.EQUAL)
                .and(new Criteria(Column.getColumn("DBHAStatus", "STATUS_KEY"), key, Criteria.EQUAL));
        DataObject status = DataAccess.get("DBHAStatus", criteria);
        Row row = status.getRow("DBHAStatus");
        if (row == null) {
            row = new Row("DBHAStatus");
            row.set("IP", ip);
            row.set("STATUS_KEY", key);
            status.addRow(row);
        }
        row.set("STATUS_VALUE", value);
        DataAccess.update(status);
    }

    /** Lets the peer replicate from the local PostgreSQL: its pg_hba.conf (under db.home/data) gets a replication line for the peer. */
    public static void addPGConfigurations() throws Exception {
        String dbHome = System.getProperty("db.home", System.getProperty("server.home") + File.separator + "pgsql");
        Path hba = Paths.get(dbHome, "data", "pg_hba.conf");
        String line = "host replication all " + HAUtil.getHAConfig().getPeerIP() + "/32 scram-sha-256";
        String current = Files.exists(hba) ? Files.readString(hba) : "";
        if (!current.contains(line)) {
            Files.createDirectories(hba.getParent());
            Files.writeString(hba, line + System.lineSeparator(), StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        }
    }
}

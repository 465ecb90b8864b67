// Stand-in for the help desk platform's check of generated-value sequences: only the members this code calls.
package com.calvodex.mdh;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A sequence of generated values (SeqGenState, SEQNAME "Table.COLUMN") is incorrect when the
 * table already holds a value of that column beyond the sequence's batch end: new rows would
 * get values in use.
 */
public class IncorrectUVHValuesChecker {
    private static final Logger LOGGER = Logger.getLogger(IncorrectUVHValuesChecker.class.getName());

    /** True when a sequence is incorrect; with change, such a sequence is moved past the highest value (by 300). */
    public static boolean incorrectSeqValuesChanger(Boolean change) throws Exception {
        boolean incorrect = false;
        try (Connection conn = RelationalAPI.getInstance().getConnection()) {
            Map<String, Long> sequences = new LinkedHashMap<>();
            try (Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery("SELECT SEQNAME, CURRENTBATCHEND FROM SeqGenState")) {
                while (rs.next()) {
                    sequences.put(rs.getString(1), rs.getLong(2));
                }
            }
            for (Map.Entry<String, Long> sequence : sequences.entrySet()) {
                String[] name = sequence.getKey().split("\\.");
                if (name.length != 2 || !hasColumn(conn, name[0], name[1])) {
                    continue;
                }
                long max;
                try (Statement stmt = conn.createStatement();
                     ResultSet rs = stmt.executeQuery("SELECT MAX(" + RelationalAPI.checkName(name[1]) + ") FROM " + RelationalAPI.checkName(name[0]))) {
                    rs.next();
                    max = rs.getLong(1);
                }
                if (max > sequence.getValue()) {
                    incorrect = true;
                    LOGGER.log(Level.WARNING, "Sequence {0} ends at {1} below the value {2} in use", new Object[]{sequence.getKey(), sequence.getValue(), max});
                    if (Boolean.TRUE.equals(change)) {
                        try (PreparedStatement ps = conn.prepareStatement("UPDATE SeqGenState SET CURRENTBATCHEND = ? WHERE SEQNAME = ?")) {
                            ps.setLong(1, max + 300);
                            ps.setString(2, sequence.getKey());
                            ps.executeUpdate();
                        }
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Cannot check the sequences: {0}", e.getMessage());
        }
        return incorrect;
    }

    /** A sequence of a table no longer (or not yet) there is left alone. */
    private static boolean hasColumn(Connection conn, String table, String column) {
        try {
            return RelationalAPI.getInstance().getColumnNames(conn, table).contains(column.toUpperCase());
        } catch (Exception e) {
            return false;
        }
    }
}

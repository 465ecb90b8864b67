// Stand-in for the persistence framework's PersistenceUtil: only the members this code calls.
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.zoho.framework.utils.crypto.CryptoUtil;
import com.zoho.mickey.tools.ChangePassword;

import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public class PersistenceUtil {
    private static final String CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789";

    public static String generateRandomPassword() {
        SecureRandom random = new SecureRandom();
        StringBuilder password = new StringBuilder();
        for (int i = 0; i < 16; i++) {
            password.append(CHARS.charAt(random.nextInt(CHARS.length())));
        }
        return password.toString();
    }

    /** Gives the user a new random password; ChangePassword stores it, encrypted, in conf/database_params.conf. */
    public static void updatePasswordInDBConf(String user) throws Exception {
        ChangePassword.changePassword(RelationalAPI.getInstance().getDBAdapter(), user, null, generateRandomPassword());
        RelationalAPI.reset();
    }

    /** Decrypts the passwords the database confs keep. */
    public static class PasswordProvider {
        public String getPassword(String encrypted) throws Exception {
            return CryptoUtil.decrypt(encrypted);
        }
    }

    public static PasswordProvider getDBPasswordProvider(String dbType) {
        return new PasswordProvider();
    }

    /** The tables in an order where each comes after the tables its foreign keys refer to. */
    public static List<String> sortTables(List<String> tableNames) throws MetaDataException {
        List<String> sorted = new ArrayList<>();
        List<String> left = new ArrayList<>(tableNames);
        while (!left.isEmpty()) {
            int before = sorted.size();
            for (String table : new ArrayList<>(left)) {
                boolean ready = true;
                for (Object fk : MetaDataUtil.getTableDefinitionByName(table).getForeignKeyList()) {
                    String master = ((ForeignKeyDefinition) fk).getMasterTableName();
                    ready &= master.equalsIgnoreCase(table) || !contains(left, master);
                }
                if (ready) {
                    sorted.add(table);
                    left.remove(table);
                }
            }
            if (sorted.size() == before) {
                throw new IllegalStateException("Foreign keys form a cycle among " + left);
            }
        }
        return sorted;
    }

    private static boolean contains(List<String> names, String name) {
        return names.stream().anyMatch(name::equalsIgnoreCase);
    }

    /** Deletes the rows of the slave table whose key refers to no row of the master table; returns how many. */
    public static int removeOrphanRows(ForeignKeyDefinition fk) throws Exception {
        String child = RelationalAPI.checkName(fk.getSlaveTableName());
        String parent = RelationalAPI.checkName(fk.getMasterTableName());
        StringBuilder match = new StringBuilder();
        for (int i = 0; i < fk.getSlaveColumns().length; i++) {
            match.append(i == 0 ? "" : " AND ").append(parent).append(".").append(RelationalAPI.checkName(fk.getMasterColumns()[i]))
                 .append(" = ").append(child).append(".").append(RelationalAPI.checkName(fk.getSlaveColumns()[i]));
        }
        String sql = "DELETE FROM " + child + " WHERE " + child + "." + RelationalAPI.checkName(fk.getSlaveColumns()[0])
                + " IS NOT NULL AND NOT EXISTS (SELECT 1 FROM " + parent + " WHERE " + match + ")";
        try (Connection conn = RelationalAPI.getInstance().getConnection(); Statement stmt = conn.createStatement()) {
            return stmt.executeUpdate(sql);
        }
    }
}

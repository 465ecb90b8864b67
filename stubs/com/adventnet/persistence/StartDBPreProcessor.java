// Stand-in for the persistence framework's step that starts the database before a patch: only the members this code calls.
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.tools.update.PrePostProcessInterface;

import java.sql.Connection;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The database of this install is the machine's PostgreSQL, which runs on its own: the step waits
 * until it answers, trying once a second up to DBStartupRetries times.
 */
public class StartDBPreProcessor implements PrePostProcessInterface {
    private static final Logger LOGGER = Logger.getLogger(StartDBPreProcessor.class.getName());
    private String error = null;

    public int install(Properties props) {
        int retries = Integer.getInteger("DBStartupRetries", 1);
        for (int i = 1; i <= retries; i++) {
            RelationalAPI.reset();
            try (Connection conn = RelationalAPI.getInstance().getConnection()) {
                return 1;
            } catch (Exception e) {
                error = "The database does not answer: " + e.getMessage();
                LOGGER.log(Level.INFO, "Try {0} of {1}: {2}", new Object[]{i, retries, error});
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        return 9;
    }

    public int revert(Properties props) {
        return 1;
    }

    public String getErrorMsg() {
        return error;
    }

    public Object[] getFilesToModify() {
        return null;
    }

    public boolean isFilesToBeBackedUp() {
        return false;
    }
}

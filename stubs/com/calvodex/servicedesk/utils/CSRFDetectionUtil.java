// Stand-in for the help desk platform's CSRFDetectionUtil: only the members this code calls.
package com.calvodex.servicedesk.utils;

import com.adventnet.persistence.interceptor.PersistenceRequest;
import com.adventnet.servicedesk.utils.MSPThreadLocal;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/** A database write made while a GET request runs (MSPThreadLocal "15") is a CSRF violation; each recorded one is logged. */
public class CSRFDetectionUtil {
    private static final Logger LOGGER = Logger.getLogger(CSRFDetectionUtil.class.getName());
    private static CSRFDetectionUtil instance = null;

    public static synchronized CSRFDetectionUtil getInstance() {
        if (instance == null) {
            instance = new CSRFDetectionUtil();
        }
        return instance;
    }

    public boolean checkForViolation(PersistenceRequest request) {
        Object current = MSPThreadLocal.get().get("15");
        return current instanceof HttpServletRequest && "GET".equalsIgnoreCase(((HttpServletRequest) current).getMethod());
    }

    public void recordDBModification(List tableNames, int operationType, boolean violation) {
        LOGGER.log(Level.WARNING, "Database modification {0} of {1} (CSRF violation: {2})", new Object[]{operationType, tableNames, violation});
    }

    /** The number of times the CSRF tables were (re)loaded. */
    public static int tablesLoaded = 0;

    /** Reloads the tables checked for CSRF: the check reads no table here, so it only counts the reload. */
    public static synchronized void loadTables() {
        tablesLoaded++;
        LOGGER.log(Level.INFO, "CSRF tables reloaded ({0})", tablesLoaded);
    }
}

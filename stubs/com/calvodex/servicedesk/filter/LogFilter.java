// Stand-in for the help desk platform's LogFilter (log level per user): only the members this code calls.
package com.calvodex.servicedesk.filter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

/** The log level of each user's requests and the global one, kept in memory. */
public class LogFilter {
    private static final Map<Long, Level> USER_LEVELS = new ConcurrentHashMap<>();
    private static volatile Level globalLevel = null;

    public static void setUserLevel(Level level, Long userId) {
        USER_LEVELS.put(userId, level);
    }

    public static void resetUserLevel(Long userId) {
        if (userId != null) {
            USER_LEVELS.remove(userId);
        }
    }

    public static void setGlobalLevel(Level level) {
        globalLevel = level;
    }

    /** The user's level, or null. */
    public static Level getUserLevel(Long userId) {
        return (userId == null) ? null : USER_LEVELS.get(userId);
    }

    public static Level getGlobalLevel() {
        return globalLevel;
    }
}

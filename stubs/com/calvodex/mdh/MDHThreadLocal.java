// Stand-in for the help desk platform's MDHThreadLocal (multiple help desks): only the members this code calls.
package com.calvodex.mdh;

/**
 * The help desk (portal), the acting user, the skip-validation flag and additional values (such
 * as "isSchedule" for a scheduled run) of the current thread.
 * The sign-in stand-in (SignInFilter) sets them for each request and clears them after it.
 */
public class MDHThreadLocal {
    private static final ThreadLocal<Long> HELPDESK = new ThreadLocal<>();
    private static final ThreadLocal<Long> USER = new ThreadLocal<>();
    private static final ThreadLocal<Boolean> SKIP_USER_VALIDATION = new ThreadLocal<>();
    private static final ThreadLocal<java.util.Map<String, Object>> ADDITIONAL_INFO = new ThreadLocal<>();
    private static final ThreadLocal<Boolean> ORG_ADMIN_OPERATION = new ThreadLocal<>();

    public static Object getAdditionalInfo(String key) {
        java.util.Map<String, Object> info = ADDITIONAL_INFO.get();
        return (info == null) ? null : info.get(key);
    }

    public static void setAdditionalInfo(String key, Object value) {
        if (ADDITIONAL_INFO.get() == null) {
            ADDITIONAL_INFO.set(new java.util.HashMap<>());
        }
        ADDITIONAL_INFO.get().put(key, value);
    }

    public static Long getHelpdesk() {
        return HELPDESK.get();
    }

    public static void setHelpdeskId(Long helpdeskId) {
        HELPDESK.set(helpdeskId);
    }

    public static Long getUserId() {
        return USER.get();
    }

    public static void setUserId(Long userId) {
        USER.set(userId);
    }

    public static Boolean skipUserValidation() {
        return SKIP_USER_VALIDATION.get();
    }

    public static void setUserSkipValidation(Boolean skip) {
        SKIP_USER_VALIDATION.set(skip);
    }

    /** The thread works in the organization's directory (all help desks): an organization-admin operation. */
    public static boolean isESMDirectory() {
        return Boolean.TRUE.equals(ORG_ADMIN_OPERATION.get());
    }

    public static void setOrgAdminOperation(Boolean orgAdminOperation) {
        ORG_ADMIN_OPERATION.set(orgAdminOperation);
    }

    /** Makes the help desk the thread's one (its details are the HelpDeskDetails row). */
    public static void loadHelpdeskDetails(Long helpdeskId) {
        setHelpdeskId(helpdeskId);
    }

    /** Forgets the help desk of the current thread and its additional values. */
    public static void remove() {
        HELPDESK.remove();
        ADDITIONAL_INFO.remove();
    }

    public static void removeAdditionalInfo(String key) {
        if (ADDITIONAL_INFO.get() != null) {
            ADDITIONAL_INFO.get().remove(key);
        }
    }

    /** Makes the thread run in the help desk as the user. */
    public static void setThreadLocal(Long helpdeskId, Long userId) {
        setHelpdeskId(helpdeskId);
        setUserId(userId);
    }

    /** Forgets the values of the current thread. */
    public static void clear() {
        HELPDESK.remove();
        USER.remove();
        SKIP_USER_VALIDATION.remove();
        ADDITIONAL_INFO.remove();
        ORG_ADMIN_OPERATION.remove();
    }
}

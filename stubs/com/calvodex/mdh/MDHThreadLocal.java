// Stand-in for the help desk platform's MDHThreadLocal (multiple help desks): only the members this code calls.
package com.calvodex.mdh;

/** The help desk (portal) the current thread works in. */
public class MDHThreadLocal {
    private static final ThreadLocal<Long> HELPDESK = new ThreadLocal<>();

    public static Long getHelpdesk() {
        return HELPDESK.get();
    }

    public static void setHelpdeskId(Long helpdeskId) {
        HELPDESK.set(helpdeskId);
    }

    /** Forgets the help desk of the current thread. */
    public static void remove() {
        HELPDESK.remove();
    }
}

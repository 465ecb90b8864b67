// Stand-in for the help desk platform's MDHUsers: only the members this code calls.
package com.calvodex.mdh;

/** The users of the help desks: the acting user is the one of the current thread. */
public class MDHUsers {
    private static MDHUsers instance = null;

    public static synchronized MDHUsers getInstance() {
        if (instance == null) {
            instance = new MDHUsers();
        }
        return instance;
    }

    public Long getUserId() {
        return MDHThreadLocal.getUserId();
    }
}

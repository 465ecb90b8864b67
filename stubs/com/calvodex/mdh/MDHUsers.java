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

    public boolean isUserContainsRole(String role) throws Exception {
        return com.adventnet.servicedesk.utils.ServiceDeskUtil.getInstance().isUserContainsRole(role);
    }

    /** The user is a technician of the thread's help desk (PortalTechnicians through PortalUsers). */
    public boolean isPortalTechnician(Long userId) throws Exception {
        java.util.ArrayList<String> ids = new java.util.ArrayList<>();
        ids.add(String.valueOf(userId));
        return !com.adventnet.servicedesk.setup.util.UserAdminUtil.getInstance().isTechList(ids).isEmpty();
    }
}

// Stand-in for the help desk platform's V3 API APIContext: only the members this code calls.
package com.calvodex.sdpod.v3api;

import com.calvodex.mdh.MDHThreadLocal;

/** The V3 call that the current thread is running. */
public class APIContext {
    private static final ThreadLocal<APIRequest> CURRENT = new ThreadLocal<>();

    public static APIRequest getAPIRequest() {
        return CURRENT.get();
    }

    public static void setAPIRequest(APIRequest request) {
        CURRENT.set(request);
    }

    /** The user the current call runs as, else the thread's user. */
    public static Long getLoggedInUserId() {
        APIRequest request = CURRENT.get();
        return (request != null && request.userId != null) ? request.userId : MDHThreadLocal.getUserId();
    }
}

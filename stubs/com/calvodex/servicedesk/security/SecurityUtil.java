// Stand-in for the help desk platform's security SecurityUtil: only the members this code calls.
package com.calvodex.servicedesk.security;

public class SecurityUtil {
    private static SecurityUtil instance = null;

    public static synchronized SecurityUtil getInstance() {
        if (instance == null) {
            instance = new SecurityUtil();
        }
        return instance;
    }

    /** The text without "..", "/" and "\", so that it cannot leave the folder it is put in. */
    public String removeDirectoryTraversalChars(String value) {
        return (value == null) ? null : value.replace("..", "").replace("/", "").replace("\\", "");
    }
}

// Stand-in for the help desk platform's V3 UserAPIUtil: only the members this code calls.
package com.calvodex.sdpod.v3api.utils;

import java.util.List;

import org.json.JSONArray;

public class UserAPIUtil {
    private static UserAPIUtil instance = null;

    public static synchronized UserAPIUtil getInstance() {
        if (instance == null) {
            instance = new UserAPIUtil();
        }
        return instance;
    }

    /** The values of the array (none for null). */
    public List<Object> convertJSONArrayToList(JSONArray array) {
        return (array == null) ? new java.util.ArrayList<>() : array.toList();
    }
}

// Stand-in for the framework's FileUtils: only the members this code calls.
package com.zoho.framework.utils;

import java.io.File;

public class FileUtils {
    /** Deletes the folder and everything in it. */
    public static boolean deleteDir(String path) {
        return deleteDir(new File(path));
    }

    private static boolean deleteDir(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteDir(child);
            }
        }
        return file.delete();
    }
}

// Stand-in for the persistence framework's update-manager helper: only the members this code calls.
package com.adventnet.persistence;

import java.io.File;
import java.io.IOException;
import java.util.Properties;
import java.util.zip.ZipFile;

/**
 * What a processor asks about the patch being installed and the install it goes into. The update
 * manager names the patch with setPatch: its file (a zip whose entries lie under the context's
 * folder), its version and context.
 */
public class UpdateManagerUtil {
    private static File ppmFile = null;
    private static String patchVersion = null;
    private static String patchContext = null;

    public static void setPatch(File ppm, String version, String context) {
        ppmFile = ppm;
        patchVersion = version;
        patchContext = context;
    }

    /** The product's home: server.dir, or the working directory of the update manager. */
    public static String getServerDir() {
        return System.getProperty("server.dir", System.getProperty("user.dir"));
    }

    public static String getPatchVersion() {
        return patchVersion;
    }

    public static String getPatchContext() {
        return patchContext;
    }

    /** Whether the patch brings the file, given by its path under the product's home. */
    public static boolean isExistInPPM(String path) throws IOException {
        if (ppmFile == null) {
            return false;
        }
        try (ZipFile zip = new ZipFile(ppmFile)) {
            return zip.getEntry(patchContext + "/" + path.replace(File.separatorChar, '/')) != null;
        }
    }

    /** Loads the persistence conf and connects to the product database for the install. */
    public static void initializeForInstall(Properties props) throws Exception {
        PersistenceInitializer.initializeDBAndPers(getServerDir() + File.separator + "conf");
    }

    public static void stopDB() {
        PersistenceInitializer.stopDB();
    }
}

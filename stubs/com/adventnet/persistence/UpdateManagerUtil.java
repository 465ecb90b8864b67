// Stand-in for the persistence framework's update-manager helper: only the members this code calls.
package com.adventnet.persistence;

import com.adventnet.persistence.internal.AppResources;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipFile;

/**
 * What a processor asks about the patch being installed and the install it goes into. The update
 * manager names the patch with setPatch: its file (a zip whose entries lie under the context's
 * folder), its version and context; or a processor's properties name them (patchversion, context,
 * and home, the product's home). The backup folder is the system property backUpDir, under the
 * home. A run that called initializeForInstall is an install; its reverts undo a failed install.
 * The status a processor reports is recorded.
 */
public class UpdateManagerUtil {
    private static final Logger LOGGER = Logger.getLogger(UpdateManagerUtil.class.getName());
    private static File ppmFile = null;
    private static String patchVersion = null;
    private static String patchContext = null;
    private static boolean install;
    private static int status;

    public static void setPatch(File ppm, String version, String context) {
        ppmFile = ppm;
        patchVersion = version;
        patchContext = context;
    }

    /** Takes the patch's properties: its version, context and the product's home. */
    public static void init(Properties props) {
        patchVersion = props.getProperty("patchversion", patchVersion);
        patchContext = props.getProperty("context", patchContext);
        if (props.getProperty("home") != null) {
            String home = new File(props.getProperty("home")).getAbsolutePath();
            System.setProperty("server.dir", home);
            System.setProperty("server.home", home);
            AppResources.SERVER_HOME = home;
        }
    }

    /** The product's home: server.dir, or the working directory of the update manager. */
    public static String getServerDir() {
        return System.getProperty("server.dir", System.getProperty("user.dir"));
    }

    public static String getBackUpDir() {
        return Paths.get(getServerDir(), System.getProperty("backUpDir", "")).toString();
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

    /** Loads the persistence conf and connects to the product database. */
    public static void initializeMicKey() throws Exception {
        PersistenceInitializer.initializeDBAndPers(getServerDir() + File.separator + "conf");
    }

    /** Loads the persistence conf and connects to the product database for the install. */
    public static void initializeForInstall(Properties props) throws Exception {
        install = true;
        init(props);
        initializeMicKey();
    }

    public static void initializeForRevert(Properties props) throws Exception {
        init(props);
        initializeMicKey();
    }

    public static boolean isInstall() {
        return install;
    }

    public static void stopDB() {
        PersistenceInitializer.stopDB();
    }

    /** Records the status the processor reports to the update manager. */
    public static void updateStatus(int value) {
        status = value;
        LOGGER.log(Level.INFO, "Update status {0}", value);
    }

    public static int getStatus() {
        return status;
    }

    /** Stops the update: the processor fails (9). */
    public static int halt() {
        updateStatus(9);
        return 9;
    }

    public static boolean isWindows() {
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("windows");
    }

    /** Starts the command in the folder (when it exists), its error output merged into its output. */
    public static Process executeCommand(List<String> command, Object environment, File dir) throws IOException {
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
        if (dir != null && dir.isDirectory()) {
            builder.directory(dir);
        }
        return builder.start();
    }

    /** Logs the output of the process until it ends. */
    public static void dump(Process process, Logger logger) throws IOException {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                logger.info(line);
            }
        }
    }
}

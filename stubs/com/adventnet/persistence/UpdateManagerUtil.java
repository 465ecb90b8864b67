// Stand-in for the persistence framework's update-manager helper: only the members this code calls.
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.internal.AppResources;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * What a processor learns from the update manager and how it starts the framework: the
 * properties of the patch being applied (home, patchversion, context), the backup folder
 * (system property backUpDir, under the server home), the database, and the status the processor
 * reports. A run that called initializeForInstall is an install; its reverts undo a failed install.
 */
public class UpdateManagerUtil {
    private static final Logger LOGGER = Logger.getLogger(UpdateManagerUtil.class.getName());
    private static Properties props = new Properties();
    private static boolean install;
    private static int status;

    /** Takes the patch's properties; their home is the server home. */
    public static void init(Properties properties) {
        props = properties;
        if (properties.getProperty("home") != null) {
            System.setProperty("server.home", properties.getProperty("home"));
            AppResources.SERVER_HOME = new File(properties.getProperty("home")).getAbsolutePath();
        }
    }

    /** Starts the framework: the persistence conf and database access. */
    public static void initializeMicKey() throws Exception {
        PersistenceInitializer.loadPersistenceConfigurations();
        RelationalAPI.reset();
        RelationalAPI.getInstance().getConnection().close();
    }

    public static void initializeForInstall(Properties properties) throws Exception {
        install = true;
        init(properties);
        initializeMicKey();
    }

    public static void initializeForRevert(Properties properties) throws Exception {
        init(properties);
        initializeMicKey();
    }

    public static boolean isInstall() {
        return install;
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

    public static String getServerDir() {
        return props.getProperty("home", System.getProperty("server.home"));
    }

    public static String getBackUpDir() {
        return Paths.get(getServerDir(), System.getProperty("backUpDir", "")).toString();
    }

    public static String getPatchVersion() {
        return props.getProperty("patchversion");
    }

    public static String getPatchContext() {
        return props.getProperty("context");
    }

    public static boolean isWindows() {
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("windows");
    }

    /** Starts the command in the folder (when it exists), its error output merged into its output. */
    public static Process executeCommand(List<String> command, Object environment, File dir) throws java.io.IOException {
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
        if (dir != null && dir.isDirectory()) {
            builder.directory(dir);
        }
        return builder.start();
    }

    /** Logs the output of the process until it ends. */
    public static void dump(Process process, Logger logger) throws java.io.IOException {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                logger.info(line);
            }
        }
    }
}

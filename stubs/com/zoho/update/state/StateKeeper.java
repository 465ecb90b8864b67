// Stand-in for the update manager's StateKeeper: only the members this code calls.
package com.zoho.update.state;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

/**
 * Upgrade state that lasts across restarts of the update manager: name/value pairs kept in
 * Patch/state.properties of the product home (server.dir, or the update manager's working directory).
 */
public class StateKeeper {
    private static File file() {
        return new File(System.getProperty("server.dir", System.getProperty("user.dir")), "Patch" + File.separator + "state.properties");
    }

    private static Properties load() {
        Properties state = new Properties();
        File file = file();
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                state.load(in);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return state;
    }

    public static boolean isSet(String name) {
        return load().containsKey(name);
    }

    public static String getStateValue(String name) {
        return load().getProperty(name);
    }

    /** Records that the step of this name is done. */
    public static void set(String name) {
        set(name, "true");
    }

    public static synchronized void set(String name, String value) {
        Properties state = load();
        state.setProperty(name, value);
        File file = file();
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            state.store(out, "Upgrade state");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}

// Stand-in for the update framework's StateKeeper: only the members this code calls.
package com.zoho.update.state;

import com.zoho.conf.Configuration;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

/** Upgrade-state flags that outlive a run, kept in conf/update_state.properties of the server home. */
public class StateKeeper {

    public static synchronized void set(String key) {
        try {
            Properties state = load();
            state.setProperty(key, "true");
            try (OutputStream out = new FileOutputStream(file())) {
                state.store(out, null);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static synchronized boolean isSet(String key) throws IOException {
        return load().containsKey(key);
    }

    private static File file() {
        return new File(Configuration.getString("server.home"), "conf" + File.separator + "update_state.properties");
    }

    private static Properties load() throws IOException {
        Properties state = new Properties();
        if (file().isFile()) {
            try (InputStream in = new FileInputStream(file())) {
                state.load(in);
            }
        }
        return state;
    }
}

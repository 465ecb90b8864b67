// Stand-in for the persistence framework's AppResources: only the members this code calls.
package com.adventnet.persistence.internal;

import com.zoho.conf.Configuration;

import java.io.File;

/** The server home the framework was started with (set again when the update manager starts it). */
public class AppResources {
    public static String SERVER_HOME = new File(Configuration.getString("server.home")).getAbsolutePath();
}

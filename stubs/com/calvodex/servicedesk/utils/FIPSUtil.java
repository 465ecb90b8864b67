// Stand-in for the help desk platform's FIPSUtil: only the members this code calls.
package com.calvodex.servicedesk.utils;

import com.adventnet.persistence.PersistenceInitializer;

import java.util.Properties;

/** FIPS mode is on when the persistence conf (customer-config.xml) has configuration FIPSMode = true. */
public class FIPSUtil {
    public static boolean isFIPSModeEnabled() throws Exception {
        PersistenceInitializer.loadPersistenceConfigurations();
        Properties props = PersistenceInitializer.getConfigurationProps("FIPSMode");
        return props != null && "true".equals(props.getProperty("value"));
    }
}

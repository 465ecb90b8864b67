// Stand-in for the HA-DR framework's DR runtime: only the members this code calls.
package com.zoho.mickey.ha.dr;

public class DisasterRecovery {
    private DRConfig config;

    public void initialize() throws Exception {
        config = new DRConfig();
        config.initialize();
    }

    public DRConfig getConfig() {
        return config;
    }
}

// Stand-in for the help desk platform's MDHLicense: only the members this code calls.
package com.calvodex.mdh;

/** The licence checks stay in force: no licence is installed, so no licensed feature is supported. */
public class MDHLicense {
    private static MDHLicense instance = null;

    public static synchronized MDHLicense getInstance() {
        if (instance == null) {
            instance = new MDHLicense();
        }
        return instance;
    }

    public boolean isLocalizationSupported() {
        return false;
    }
}

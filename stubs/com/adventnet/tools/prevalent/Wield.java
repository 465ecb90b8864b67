// Stand-in for the platform's licence and activation check (Wield): only the members this code calls.
package com.adventnet.tools.prevalent;

/**
 * The licence check stays in force: this stand-in holds no licence and refuses every
 * validation, so no product name is ever known.
 */
public class Wield {
    private static Wield instance = null;
    private String language;
    private String country;
    private String bundleName;
    private String searchPath;

    public static synchronized Wield getInstance() {
        if (instance == null) {
            instance = new Wield();
        }
        return instance;
    }

    public void setLocale(String language, String country) {
        this.language = language;
        this.country = country;
    }

    public void setBundleName(String bundleName) {
        this.bundleName = bundleName;
    }

    public void setSearchPath(String searchPath) {
        this.searchPath = searchPath;
    }

    public void validateInvoke(String title, String homeDir, boolean showDialog, String licenseDir, boolean exitOnFailure) {
        throw new IllegalStateException("Licence validation refused: no valid licence under " + homeDir);
    }

    public String getProductName() {
        return null;
    }
}

// Stand-in for the file-sync toolkit's RsyncConfig (Linux copy settings): only the members this code calls.
package com.zoho.toolkit.filesync.rsync;

/** Settings of an rsync copy to the peer: the ssh user, and the PEM key when credentials are used. */
public class RsyncConfig {
    private String username;
    private boolean useCredentials;
    private String pemFilePath;

    public static Builder builder() {
        return new Builder();
    }

    public String getUsername() {
        return username;
    }

    public boolean isUseCredentials() {
        return useCredentials;
    }

    public String getPemFilePath() {
        return pemFilePath;
    }

    public static class Builder {
        private final RsyncConfig config = new RsyncConfig();

        public Builder username(String username) {
            config.username = username;
            return this;
        }

        public Builder useCredentials(boolean useCredentials) {
            config.useCredentials = useCredentials;
            return this;
        }

        public Builder pemFilePath(String pemFilePath) {
            config.pemFilePath = pemFilePath;
            return this;
        }

        public RsyncConfig build() {
            return config;
        }
    }
}

// Stand-in for the file-sync toolkit's RobocopyConfig (Windows copy settings): only the members this code calls.
package com.zoho.toolkit.filesync.robocopy;

/** Settings of a copy to a Windows share of the peer; the builder keeps each value set on it. */
public class RobocopyConfig {
    private String username;
    private char[] password;
    private String shareName;
    private boolean useCredentials;
    private String powershellScriptPath;
    private RobocopyLog robocopyLog;
    private int multiThreadCount = 32;

    public static Builder builder() {
        return new Builder();
    }

    public String getShareName() {
        return shareName;
    }

    public static class Builder {
        private final RobocopyConfig config = new RobocopyConfig();

        public Builder username(String username) {
            config.username = username;
            return this;
        }

        public Builder password(char[] password) {
            config.password = password;
            return this;
        }

        public Builder shareName(String shareName) {
            config.shareName = shareName;
            return this;
        }

        public Builder useCredentials(boolean useCredentials) {
            config.useCredentials = useCredentials;
            return this;
        }

        public Builder powershellScriptPath(String path) {
            config.powershellScriptPath = path;
            return this;
        }

        public Builder requiresRobocopyLogging(RobocopyLog log) {
            config.robocopyLog = log;
            return this;
        }

        public Builder multiThreadCount(int count) {
            config.multiThreadCount = count;
            return this;
        }

        public RobocopyConfig build() {
            return config;
        }
    }
}

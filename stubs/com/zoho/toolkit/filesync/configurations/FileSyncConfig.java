// Stand-in for the file-sync toolkit's FileSyncConfig: only the members this code calls.
package com.zoho.toolkit.filesync.configurations;

/** Sync settings: the peer machine, the copy tool's settings (RsyncConfig or RobocopyConfig) and logging. */
public class FileSyncConfig {
    private String machineName;
    private Object config;
    private boolean requiresLogParsing;
    private boolean requiresLogging;

    public static Builder builder() {
        return new Builder();
    }

    public String getMachineName() {
        return machineName;
    }

    public Object getConfig() {
        return config;
    }

    public static class Builder {
        private final FileSyncConfig fileSyncConfig = new FileSyncConfig();

        public Builder machineName(String machineName) {
            fileSyncConfig.machineName = machineName;
            return this;
        }

        public Builder requiresLogParsing(boolean requiresLogParsing) {
            fileSyncConfig.requiresLogParsing = requiresLogParsing;
            return this;
        }

        public Builder config(Object config) {
            fileSyncConfig.config = config;
            return this;
        }

        public Builder requiresLogging(boolean requiresLogging) {
            fileSyncConfig.requiresLogging = requiresLogging;
            return this;
        }

        public FileSyncConfig build() {
            return fileSyncConfig;
        }
    }
}

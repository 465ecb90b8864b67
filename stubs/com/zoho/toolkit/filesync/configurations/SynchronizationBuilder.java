// Stand-in for the file-sync toolkit's SynchronizationBuilder: only the members this code calls.
package com.zoho.toolkit.filesync.configurations;

import com.zoho.toolkit.filesync.SyncAction;

/** One sync job: settings, source folder, destination folder on the peer, what to sync and the direction. */
public class SynchronizationBuilder {
    private FileSyncConfig fileSyncConfig;
    private String sourcePath;
    private String destinationPath;
    private SyncEntities entities;
    private SyncAction syncAction;

    public static Builder builder() {
        return new Builder();
    }

    public FileSyncConfig getFileSyncConfig() {
        return fileSyncConfig;
    }

    public String getSourcePath() {
        return sourcePath;
    }

    public String getDestinationPath() {
        return destinationPath;
    }

    public SyncEntities getEntities() {
        return entities;
    }

    public SyncAction getSyncAction() {
        return syncAction;
    }

    public static class Builder {
        private final SynchronizationBuilder job = new SynchronizationBuilder();

        public Builder fileSyncConfig(FileSyncConfig config) {
            job.fileSyncConfig = config;
            return this;
        }

        public Builder sourcePath(String path) {
            job.sourcePath = path;
            return this;
        }

        public Builder destinationPath(String path) {
            job.destinationPath = path;
            return this;
        }

        public Builder addEntities(SyncEntities entities) {
            job.entities = entities;
            return this;
        }

        public Builder syncAction(SyncAction action) {
            job.syncAction = action;
            return this;
        }

        public SynchronizationBuilder build() {
            return job;
        }
    }
}

// Stand-in for the file-sync toolkit's SyncDirectory: only the members this code calls.
package com.zoho.toolkit.filesync.configurations;

/** A directory to sync (relative to the source, "" for the source itself) with the directories and files left out. */
public class SyncDirectory {
    private String name;
    private String[] excludeDirList = new String[0];
    private String[] excludeFileList = new String[0];

    public static Builder builder() {
        return new Builder();
    }

    public String getName() {
        return name;
    }

    public String[] getExcludeDirList() {
        return excludeDirList;
    }

    public String[] getExcludeFileList() {
        return excludeFileList;
    }

    public String toString() {
        return "SyncDirectory[" + name + "]";
    }

    public static class Builder {
        private final SyncDirectory dir = new SyncDirectory();

        public Builder name(String name) {
            dir.name = name;
            return this;
        }

        public Builder excludeDirList(String[] list) {
            dir.excludeDirList = list;
            return this;
        }

        public Builder excludeFileList(String[] list) {
            dir.excludeFileList = list;
            return this;
        }

        public SyncDirectory build() {
            return dir;
        }
    }
}

// Stand-in for the file-sync toolkit's SyncEntities: only the members this code calls.
package com.zoho.toolkit.filesync.configurations;

import java.util.ArrayList;
import java.util.List;

/** What a sync copies: single files (paths relative to the source) and directories to mirror. */
public class SyncEntities {
    private final List<String> files = new ArrayList<>();
    private final List<SyncDirectory> mirrorDirs = new ArrayList<>();

    public void addFile(String path) {
        files.add(path);
    }

    public void addDirectory(SyncDirectory dir, SyncOperation operation) {
        mirrorDirs.add(dir);
    }

    public void mirrorDir(String name) {
        mirrorDirs.add(SyncDirectory.builder().name(name).build());
    }

    public void mirrorDir(SyncDirectory dir) {
        mirrorDirs.add(dir);
    }

    public List<SyncDirectory> getMirrorDir() {
        return mirrorDirs;
    }

    public List<String> getFiles() {
        return files;
    }
}

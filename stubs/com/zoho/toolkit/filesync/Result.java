// Stand-in for the file-sync toolkit's Result: only the members this code calls.
package com.zoho.toolkit.filesync;

import java.util.LinkedHashMap;
import java.util.Map;

/** The failures of a sync: per directory (SyncDirectory) and per single file (its path); empty maps mean all was copied. */
public class Result {
    private final Map<Object, SyncFailResult> dirResultMap = new LinkedHashMap<>();
    private final Map<Object, SyncFailResult> fileResultMap = new LinkedHashMap<>();

    public Map<Object, SyncFailResult> getDirResultMap() {
        return dirResultMap;
    }

    public Map<Object, SyncFailResult> getFileResultMap() {
        return fileResultMap;
    }
}

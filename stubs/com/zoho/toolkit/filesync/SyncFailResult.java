// Stand-in for the file-sync toolkit's SyncFailResult: only the members this code calls.
package com.zoho.toolkit.filesync;

import java.util.Collection;

/** A failed part of a sync: the exit value (rsync's 23, partial transfer) and the files it could not copy. */
public class SyncFailResult {
    private final int exitValue;
    private final Collection<String> filesNotCopied;

    public SyncFailResult(int exitValue, Collection<String> filesNotCopied) {
        this.exitValue = exitValue;
        this.filesNotCopied = filesNotCopied;
    }

    public int getExitValue() {
        return exitValue;
    }

    public Collection<String> getFilesNotCopied() {
        return filesNotCopied;
    }

    public String toString() {
        return "exit " + exitValue + ", not copied " + filesNotCopied;
    }
}

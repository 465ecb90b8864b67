// Stand-in for the file-sync toolkit's SyncOperation: only the members this code calls.
package com.zoho.toolkit.filesync.configurations;

/** MIRROR: the destination directory is made equal to the source (extra files deleted). */
public enum SyncOperation {
    MIRROR
}

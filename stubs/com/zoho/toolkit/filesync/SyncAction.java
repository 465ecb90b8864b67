// Stand-in for the file-sync toolkit's SyncAction: only the members this code calls.
package com.zoho.toolkit.filesync;

/** The direction of a sync: PUSH copies from this node to the peer. */
public enum SyncAction {
    PUSH
}

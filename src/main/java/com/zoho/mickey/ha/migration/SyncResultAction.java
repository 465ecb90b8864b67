/*
 * Outcomes a SyncFailureHandler returns after a failed file sync.
 */
package com.zoho.mickey.ha.migration;

public enum SyncResultAction {
	CONTINUE_WITH_RETRY, CONTINUE_WITHOUT_RETRY, DISCONTINUE
}

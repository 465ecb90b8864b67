package com.zoho.mickey.ha.migration;

import com.zoho.toolkit.filesync.SyncFailResult;

import java.util.function.BiFunction;

/**
 * Functional interface to handle sync failures during the migration process.
 * 
 */
public interface SyncFailureHandler
		extends BiFunction<HAMigrationUtil.MigrationType, SyncFailResult, SyncResultAction> {

}

// Stand-in for the file-sync toolkit's FileSynchronizer: only the members this code calls.
package com.zoho.toolkit.filesync.internal;

import com.zoho.toolkit.filesync.Result;
import com.zoho.toolkit.filesync.configurations.SynchronizationBuilder;

public interface FileSynchronizer {
    Result sync(SynchronizationBuilder synchronization) throws Exception;
}

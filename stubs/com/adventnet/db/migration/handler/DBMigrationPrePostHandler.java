// Stand-in for the framework's DB migration hook interface: only the members this code calls.
package com.adventnet.db.migration.handler;

public interface DBMigrationPrePostHandler {
    void preHandle() throws Exception;

    void postHandle() throws Exception;
}

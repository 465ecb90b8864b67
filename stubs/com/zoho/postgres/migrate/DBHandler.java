// Stand-in for the bundled-PostgreSQL migration tool's database hook: only the members this code calls.
package com.zoho.postgres.migrate;

/** A hook on the old or the new database of a migration, named by its class in the patch's settings. */
public interface DBHandler {
}

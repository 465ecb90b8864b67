// Stand-in for the bundled-PostgreSQL migration tool's direction: only the members this code calls.
package com.zoho.postgres.migrate;

public enum MigrationType {
    UPGRADE, DOWNGRADE
}

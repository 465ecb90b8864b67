// Stand-in for the HA-DR framework's migration attributes: only the members this code calls.
package com.zoho.mickey.ha.dr.migration;

/** Keys of HADRNodeProperties that tell a DR node to take over an upgrade. */
public enum MigrationAttributes {
    IS_MIGRATION_NEEDED, MIGRATION_PROPERTIES
}

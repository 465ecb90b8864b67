// Stand-in for the persistence framework's AlterTableQuery: only the members this code calls.
package com.adventnet.ds.query;

/** A schema change; no folder in the build creates one yet, so it carries no members. */
public interface AlterTableQuery extends Query {
}

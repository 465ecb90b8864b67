// Stand-in for the framework's PrimaryKeyDefinition: only the members this code calls.
package com.adventnet.db.persistence.metadata;

import java.util.List;

/** The primary key of a table: its columns, in order. */
public class PrimaryKeyDefinition {
    private final List<String> columns;

    public PrimaryKeyDefinition(List<String> columns) {
        this.columns = columns;
    }

    public List<String> getColumnList() {
        return columns;
    }
}

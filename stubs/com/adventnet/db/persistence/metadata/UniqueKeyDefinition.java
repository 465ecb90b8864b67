// Stand-in for the framework's UniqueKeyDefinition: only the members this code calls.
package com.adventnet.db.persistence.metadata;

import java.util.List;

/** A unique key: its name and its columns, in order. */
public class UniqueKeyDefinition {
    private final String name;
    private final List<String> columns;

    public UniqueKeyDefinition(String name, List<String> columns) {
        this.name = name;
        this.columns = columns;
    }

    public String getName() {
        return name;
    }

    public List<String> getColumns() {
        return columns;
    }

    public String toString() {
        return name + columns;
    }
}

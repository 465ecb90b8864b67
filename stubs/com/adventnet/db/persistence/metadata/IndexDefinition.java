// Stand-in for the framework's IndexDefinition: only the members this code calls.
package com.adventnet.db.persistence.metadata;

import java.util.List;

/** An index (not a key): its name and columns. */
public class IndexDefinition {
    private final String name;
    private final List<String> columns;

    public IndexDefinition(String name, List<String> columns) {
        this.name = name;
        this.columns = columns;
    }

    public String getName() {
        return name;
    }

    public List<String> getColumns() {
        return columns;
    }
}

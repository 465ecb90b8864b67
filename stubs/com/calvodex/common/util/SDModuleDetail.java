// Stand-in for the help desk platform's SDModuleDetail: only the members this code calls.
package com.calvodex.common.util;

import com.adventnet.persistence.Row;

/** A custom module: its EntityDefinition row. */
public class SDModuleDetail {
    private final Row row;

    public SDModuleDetail(Row row) {
        this.row = row;
    }

    public Long getId() {
        return row.getLong("ENTITY_ID");
    }

    public Long getParentId() {
        return row.getLong("PARENT_ID");
    }

    public String getName() {
        return row.getString("NAME");
    }

    public String getCategoryName() {
        return row.getString("CATEGORY_NAME");
    }

    public String getDisplaySingularName() {
        return row.getString("DISPLAY_NAME");
    }

    public String getDisplayPluralName() {
        return row.getString("DISPLAY_PLURAL_NAME");
    }

    public String getApiPluralName() {
        return row.getString("API_PLURAL_NAME");
    }

    public Long getIcon() {
        return row.getLong("ICON_ID");
    }
}
